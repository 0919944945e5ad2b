package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;

import java.util.function.Function;

/**
 * A general notification setting: an attribute (the e-mail or SMS setting, the sender address) set
 * at a level (administrator, course, user) to a value, and whether users may change it.
 */
public class NotificationGeneralSetting
{
  /**
   * The attributes an administrator sets.
   */
  public enum AdminAttribute
  {
    /** value: an {@link EmailSettingValue} mapping key */
    EMAIL_SETTING,
    /** value: the sender address of notification e-mails */
    EMAIL_ADDRESS,
    /** value: an {@link SmsSettingValue} mapping key */
    SMS_SETTING
  }

  /**
   * Where a setting is made.
   */
  public enum GeneralSettingLevel
  {
    ADMIN, COURSE, USER
  }

  /**
   * How notification e-mails go out.
   */
  public enum EmailSettingValue
  {
    /**
     * The mapping keys are the stored form of the setting, so renaming a key stops stored values
     * from being found.
     */
    NONE("N"), INDIVIDUAL("I"), DIGEST("D");

    private final String _mappingKey;

    EmailSettingValue(String mappingKey)
    {
      _mappingKey = mappingKey;
    }

    public String getMappingKey()
    {
      return _mappingKey;
    }

    /**
     * @return the value stored under the key, or null for an unknown key
     */
    public static EmailSettingValue getSettingValueByMappingKey(String key)
    {
      return byMappingKey(values(), EmailSettingValue::getMappingKey, key);
    }
  }

  /**
   * Whether SMS notifications are offered.
   */
  public enum SmsSettingValue
  {
    /**
     * As with EmailSettingValue, the keys are the stored form and must stay unchanged.
     */
    NOT_AVAILABLE("N"), AVAILABLE("Y");

    private final String _mappingKey;

    SmsSettingValue(String mappingKey)
    {
      _mappingKey = mappingKey;
    }

    public String getMappingKey()
    {
      return _mappingKey;
    }

    /**
     * @return the value stored under the key, or null for an unknown key
     */
    public static SmsSettingValue getSettingValueByMappingKey(String key)
    {
      return byMappingKey(values(), SmsSettingValue::getMappingKey, key);
    }
  }

  /** The value of the enum stored under the key, or null. */
  private static <E extends Enum<E>> E byMappingKey(E[] values, Function<E, String> mappingKey, String key)
  {
    // The first constant with the key is returned, so keys must be unique within an enum.
    for (E v : values)
    {
      // equals is case-sensitive and a null key matches nothing: "D" gives DIGEST, while "d" and
      // null both give null.
      if (mappingKey.apply(v).equals(key))
      {
        return v;
      }
    }
    return null;
  }

  private final AdminAttribute _attribute;
  private final GeneralSettingLevel _level;
  private final Id _courseId;
  private final Id _userId;
  private final String _attributeValue;
  private final boolean _canUserChange;

  /**
   * @param courseId the course of a course-level setting, else null
   * @param userId the user of a user-level setting, else null
   */
  public NotificationGeneralSetting(AdminAttribute attribute, GeneralSettingLevel level, Id courseId, Id userId,
                                    String attributeValue, boolean canUserChange)
  {
    _attribute = attribute;
    _level = level;
    _courseId = courseId;
    _userId = userId;
    _attributeValue = attributeValue;
    _canUserChange = canUserChange;
  }

  public AdminAttribute getAttribute()
  {
    return _attribute;
  }

  public GeneralSettingLevel getLevel()
  {
    return _level;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public String getAttributeValue()
  {
    return _attributeValue;
  }

  /**
   * @return true when users may change the setting for themselves
   */
  public boolean getCanUserChange()
  {
    return _canUserChange;
  }
}
