/*
 * Defines the kinds of authentication log events, stored as the integers 0 to 10 per the mapping
 * annotation, along with static classifiers and localized labels for them. The classifiers group
 * each legacy kind with its current counterpart, so logins, logouts and expirations are filtered
 * and labelled the same either way. getEventTypeFromOrdinal turns a stored integer back into a
 * constant.
 */
package blackboard.platform.authentication;

import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * Possible events that can be logged. The values should be treated as read only.
 * 
 */
@EnumValueMapping(values = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" }, integer = true)
@PublicAPI
public enum EventType
{
  // Declaration order fixes each constant's ordinal, which getEventTypeFromOrdinal matches against
  // stored integers, so inserting or reordering constants would change what existing stored values
  // mean.
  Login,
  FailedLogin_Username,
  FailedLogin_Password,
  Logout,
  SessionExpire,
  Error,
  Info,
  LoginCreated,
  LegacyLogin,
  LegacyLogout,
  LegacySessionExpire;

  
  // Only the two failed-login kinds and Error count as failures; Info, LoginCreated, Logout and
  // the rest, and also null, return true.
  public static boolean getIsOutcomeSuccess(EventType eventType) 
  {
    boolean success = true;
    if (eventType == FailedLogin_Username || eventType == FailedLogin_Password || eventType == Error)
    {
      success = false;
    }
    return success;
  }
  
  public static boolean getIsLogout(EventType eventType) 
  {
    boolean success = false;
    // Session expirations, legacy or not, count as logouts here, so an expiry is also a logout for
    // callers.
    if (eventType == Logout || eventType == SessionExpire || eventType == LegacyLogout || eventType == LegacySessionExpire)
    {
      success = true;
    }
    return success;
  }

  public static boolean getIsLogin(EventType eventType) 
  {
    boolean success = false;
    if (eventType == Login || eventType == LegacyLogin)
    {
      success = true;
    }
    return success;
  }

  public static boolean getIsSessionExpiration(EventType eventType) 
  {
    boolean success = false;
    if (eventType == SessionExpire || eventType == LegacySessionExpire)
    {
      success = true;
    }
    return success;
  }

  public static String getDisplayName(EventType eventType) {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("auth_provider");
    String displayName = null;

    // A null argument makes the switch throw NullPointerException.
    switch (eventType) {
      case Login:
      case LegacyLogin:
        displayName = bundle.getString("search.filter.event.type.login");
        break;
      case FailedLogin_Username:
      case FailedLogin_Password:
        displayName = bundle.getString("search.filter.event.type.login.attempt");
        break;
      case Logout:
      case SessionExpire:
      case LegacyLogout:
      case LegacySessionExpire:
        displayName = bundle.getString("search.filter.event.type.logout");
        break;
      case Error:
        displayName = bundle.getString("search.filter.event.type.error");
        break;
      // Info and LoginCreated fall here and share the generic message label.
      default:
        displayName = bundle.getString("search.filter.event.type.message");
        break;
    }
    return displayName;
  }

  public static String getSubTypeDisplayName(EventType eventType) {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("auth_provider");
    String subTypeDisplayName = null;

    // Types with no subtype label, such as Login, Error, Info and LoginCreated, leave the result
    // null.
    switch (eventType) {
      case FailedLogin_Username:
        subTypeDisplayName = bundle.getString("search.filter.event.subtype.fail.username");
        break;
      case FailedLogin_Password:
        subTypeDisplayName = bundle.getString("search.filter.event.subtype.fail.password");
        break;
      case Logout:
      case LegacyLogout:
        subTypeDisplayName = bundle.getString("search.filter.event.subtype.logout");
        break;
      case SessionExpire:
      case LegacySessionExpire:
        subTypeDisplayName = bundle.getString("search.filter.event.subtype.session");
        break;
      default:
        break;
    }
    return subTypeDisplayName;
  }
  
  public static EventType getEventTypeFromOrdinal(int ordinal) {
    // Linear scan over the constants: 3 yields Logout, while -1 or 11 matches none and yields
    // null.
    for (EventType eventType : EventType.values()) {
      if (ordinal == eventType.ordinal()) {
        return eventType;
      }
    }
    return null;
  }
}
