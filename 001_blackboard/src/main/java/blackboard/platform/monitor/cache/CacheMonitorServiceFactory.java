/*
 * Static access point to the platform's cache monitor service; getInstance looks it up by its
 * interface in the service manager.
 */
package blackboard.platform.monitor.cache;

import blackboard.platform.BbServiceManager;

/**
 * Returns the registered {@link CacheMonitorService}.
 */
public final class CacheMonitorServiceFactory
{
  private CacheMonitorServiceFactory()
  {
  }

  public static CacheMonitorService getInstance()
  {
    return BbServiceManager.safeLookupService( CacheMonitorService.class );
  }
}
