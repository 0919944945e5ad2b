/*
 * Looks up the registered thread monitor service for callers through one static method, and keeps
 * no state of its own.
 */
package blackboard.platform.monitor.thread;

import blackboard.platform.BbServiceManager;

/**
 * Returns the registered {@link ThreadMonitorService}.
 */
public final class ThreadMonitorServiceFactory
{
  private ThreadMonitorServiceFactory()
  {
  }

  /**
   * Each call repeats the lookup, because nothing here caches the service.
   */
  public static ThreadMonitorService getInstance()
  {
    return BbServiceManager.safeLookupService(ThreadMonitorService.class);
  }
}
