package blackboard.platform.telephony;

import java.util.Calendar;

/**
 * The settings of the synchronization of users with Connect (the telephony service that delivers
 * the SMS notifications), kept in the system registry: the Connect account, the institution's code,
 * which user field is the mapping key, which user fields hold the SMS and text-to-voice numbers, and
 * when the last full synchronization ran.
 */
public class ConnectSynchronizationData
{
  /**
   * Every key of these settings in the system registry starts with this prefix; e.g.
   * getSmsPhoneFieldKey() gives "connect.sync.sms_phone_field".
   */
  private static final String KEY_PREFIX = "connect.sync.";

  private String _connectUserName;
  /** Not stored: given for each synchronization, which sends it to Connect's importer. */
  private String _connectUserPassword;
  /**
   * The remaining fields, unlike the password, each have a registry key below.
   */
  private String _institutionSisCode;
  private String _mappingKeyField;
  private String _smsPhoneField;
  private String _t2vPhoneField;
  private Calendar _lastSynchronzationDate;

  /** @return the system registry key of the Connect account name */
  public static String getConnectUserNameKey()
  {
    return KEY_PREFIX + "connect_user_name";
  }

  /** @return the system registry key of the institution's code */
  public static String getInstitutionSisCodeKey()
  {
    return KEY_PREFIX + "institution_sis_code";
  }

  /** @return the system registry key of the mapping key field */
  public static String getMappingKeyFieldKey()
  {
    return KEY_PREFIX + "mapping_key_field";
  }

  /** @return the system registry key of the SMS number field */
  public static String getSmsPhoneFieldKey()
  {
    return KEY_PREFIX + "sms_phone_field";
  }

  /** @return the system registry key of the text-to-voice number field */
  public static String getT2vPhoneFieldKey()
  {
    return KEY_PREFIX + "t2v_phone_field";
  }

  /** @return the system registry key of the date of the last full synchronization */
  public static String getLastSynchronzationDateKey()
  {
    return KEY_PREFIX + "last_synchronization_date";
  }

  /**
   * The plain accessors keep and return the objects as given, with no validation.
   */
  public String getConnectUserName()
  {
    return _connectUserName;
  }

  public void setConnectUserName(String connectUserName)
  {
    _connectUserName = connectUserName;
  }

  public String getConnectUserPassword()
  {
    return _connectUserPassword;
  }

  public void setConnectUserPassword(String connectUserPassword)
  {
    _connectUserPassword = connectUserPassword;
  }

  public String getInstitutionSisCode()
  {
    return _institutionSisCode;
  }

  public void setInstitutionSisCode(String institutionSisCode)
  {
    _institutionSisCode = institutionSisCode;
  }

  public String getMappingKeyField()
  {
    return _mappingKeyField;
  }

  public void setMappingKeyField(String mappingKeyField)
  {
    _mappingKeyField = mappingKeyField;
  }

  /** @return the user field holding the numbers SMS messages go to (e.g. mobilePhone) */
  public String getSmsPhoneField()
  {
    return _smsPhoneField;
  }

  public void setSmsPhoneField(String smsPhoneField)
  {
    _smsPhoneField = smsPhoneField;
  }

  public String getT2vPhoneField()
  {
    return _t2vPhoneField;
  }

  public void setT2vPhoneField(String t2vPhoneField)
  {
    _t2vPhoneField = t2vPhoneField;
  }

  public Calendar getLastSynchronzationDate()
  {
    // Returns the held Calendar itself, so a caller that changes it changes these settings.
    return _lastSynchronzationDate;
  }

  public void setLastSynchronzationDate(Calendar lastSynchronzationDate)
  {
    _lastSynchronzationDate = lastSynchronzationDate;
  }
}
