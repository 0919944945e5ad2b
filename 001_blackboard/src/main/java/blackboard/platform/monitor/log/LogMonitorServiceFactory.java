/*
 * Static access point that looks the LogMonitorService up in the platform's service manager on
 * every call and caches nothing.
 */
package blackboard.platform.monitor.log;

import blackboard.platform.BbServiceManager;

/**
 * Returns the registered {@link LogMonitorService}.
 */
public final class LogMonitorServiceFactory
{
  private LogMonitorServiceFactory()
  {
  }

  public static LogMonitorService getInstance()
  {
    return BbServiceManager.safeLookupService(LogMonitorService.class);
  }
}
