package blackboard.platform.security.event;

import blackboard.platform.security.event.log.SecurityEventLogManager;

/**
 * Default settings of security event logging.
 */
public final class SecurityEventConfig
{
  private SecurityEventConfig()
  {
  }

  /**
   * @return the log file (relative to the platform home) for events of a type that has no log
   *         registered: the security log
   */
  public static String getLogFileName(SecurityEventType type)
  {
    // The type is ignored, so every type gets the same security log.
    return SecurityEventLogManager.getLogName();
  }
}
