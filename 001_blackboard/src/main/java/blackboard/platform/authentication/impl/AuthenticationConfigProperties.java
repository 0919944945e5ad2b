package blackboard.platform.authentication.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.authentication.EventType;

/**
 * The authentication settings kept in the system registry: which events go to the authentication
 * log table and how many log entries a search page holds.
 */
public final class AuthenticationConfigProperties
{
  /**
   * Prefix of the registry keys that switch the logging of one event type off, e.g.
   * "auth.log.event.Info" = "false". Every event type is logged unless switched off.
   */
  public static final String LOG_EVENT_KEY_PREFIX = "auth.log.event.";

  /** Registry key of the number of log entries a search returns at most. */
  public static final String PAGE_SIZE_KEY = "auth.log.page.size";

  private static final int DEFAULT_PAGE_SIZE = 50;

  private AuthenticationConfigProperties()
  {
  }

  /**
   * @return whether events of the type are stored in the authentication log table
   */
  public static boolean logEvent( EventType eventType )
  {
    // A null type is never logged. Otherwise the key is the prefix plus the enum name, e.g.
    // auth.log.event.Error, and a missing key means the event is logged.
    return eventType != null && SystemRegistryUtil.getBoolean( LOG_EVENT_KEY_PREFIX + eventType.name(), true );
  }

  /**
   * @return the number of log entries a search page holds (50 unless set to a positive number)
   */
  public static int getPageSize()
  {
    String value = SystemRegistryUtil.getString( PAGE_SIZE_KEY, String.valueOf( DEFAULT_PAGE_SIZE ) );
    try
    {
      // Surrounding spaces are ignored, and zero, negative or non-numeric values give 50: " 100 "
      // gives 100, while "0" or "abc" gives 50.
      int size = Integer.parseInt( value.trim() );
      return size > 0 ? size : DEFAULT_PAGE_SIZE;
    }
    catch ( NumberFormatException e )
    {
      return DEFAULT_PAGE_SIZE;
    }
  }
}
