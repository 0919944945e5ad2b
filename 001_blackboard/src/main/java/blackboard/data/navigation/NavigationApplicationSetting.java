package blackboard.data.navigation;

import blackboard.data.navigation.ToolSettings.Availability;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;

/**
 * One setting of a navigation application (tool) as a node of the institutional hierarchy holds
 * it: whether the tool is enabled, or allows guests, or allows observers, in the courses or in the
 * organizations under the node.
 */
public class NavigationApplicationSetting implements NodeAffiliate
{
  private static final String SEPARATOR = "::";

  /** The settings a tool has at a node. */
  public enum SettingType
  {
    /** Whether the tool is enabled. */
    TOOL,
    /** Whether guests may use the tool. */
    GUEST,
    /** Whether observers may use the tool. */
    OBSERVER
  }

  private final String _application;
  private final SettingType _settingType;
  private final boolean _isCourse;
  /**
   * This is the only mutable field. The affiliate identifier does not depend on it, so changing
   * the value keeps the identifier.
   */
  private Availability _enabled;

  /**
   * @param application the tool's application handle
   * @param settingType which setting
   * @param enabled the setting's value
   * @param isCourse true for courses, false for organizations
   */
  public NavigationApplicationSetting(String application, SettingType settingType, Availability enabled,
                                      boolean isCourse)
  {
    _application = application;
    _settingType = settingType;
    _enabled = enabled;
    _isCourse = isCourse;
  }

  /**
   * @return the affiliate identifier of a tool's setting: the application handle and the setting
   *         type, separated by "::"
   */
  public static String generateAffiliateIdentifier(String application, SettingType settingType)
  {
    // For example, "blogs" with GUEST gives "blogs::GUEST". A null setting type throws a
    // NullPointerException.
    return application + SEPARATOR + settingType.name();
  }

  /**
   * Reads a tool setting back from its stored form.
   *
   * @param affiliateIdentifier an identifier made by {@link #generateAffiliateIdentifier}
   * @param enabled the setting's value
   * @param isCourse true for courses, false for organizations
   * @return the setting
   * @throws IllegalArgumentException when the identifier is not of that form
   */
  public static NavigationApplicationSetting fromAffiliateIdentifier(String affiliateIdentifier, Availability enabled,
                                                                     boolean isCourse)
  {
    // Splitting at the last separator keeps handles that contain "::" intact: "a::b::TOOL" gives
    // application "a::b" and type TOOL.
    int at = (affiliateIdentifier == null) ? -1 : affiliateIdentifier.lastIndexOf(SEPARATOR);
    // A result of -1 means a null identifier or no separator, and 0 means an empty handle; both
    // are rejected.
    if (at <= 0)
    {
      throw new IllegalArgumentException("Not a tool setting identifier: " + affiliateIdentifier);
    }
    // valueOf throws IllegalArgumentException for an unknown or empty suffix such as "blogs::",
    // which keeps the documented exception.
    SettingType type = SettingType.valueOf(affiliateIdentifier.substring(at + SEPARATOR.length()));
    return new NavigationApplicationSetting(affiliateIdentifier.substring(0, at), type, enabled, isCourse);
  }

  public String getApplication()
  {
    return _application;
  }

  public SettingType getSettingType()
  {
    return _settingType;
  }

  public boolean isCourse()
  {
    return _isCourse;
  }

  public Availability getEnabled()
  {
    return _enabled;
  }

  public void setEnabled(Availability enabled)
  {
    _enabled = enabled;
  }

  @Override
  public String getAffiliateIdentifier()
  {
    return generateAffiliateIdentifier(_application, _settingType);
  }

  @Override
  public AssociatedObjectType getApplicableNodeObjectType()
  {
    // The course flag alone decides which kind of hierarchy node the setting applies to.
    return _isCourse ? AssociatedObjectType.Course : AssociatedObjectType.Organization;
  }

  @Override
  public String toString()
  {
    return getAffiliateIdentifier() + "=" + _enabled + (_isCourse ? " (courses)" : " (organizations)");
  }
}
