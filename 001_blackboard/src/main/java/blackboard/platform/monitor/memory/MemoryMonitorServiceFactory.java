/*
 * Static access point that looks the MemoryMonitorService up in the platform's service manager on
 * each call rather than holding it.
 */
package blackboard.platform.monitor.memory;

import blackboard.platform.BbServiceManager;

/**
 * Returns the registered {@link MemoryMonitorService}.
 */
public final class MemoryMonitorServiceFactory
{
  private MemoryMonitorServiceFactory()
  {
  }

  public static MemoryMonitorService getInstance()
  {
    return BbServiceManager.safeLookupService(MemoryMonitorService.class);
  }
}
