package blackboard.platform.monitor.cache;

import blackboard.platform.monitor.MonitorService;

import java.util.List;

/**
 * Keeps a {@link CacheMonitor} for each monitored cache.
 */
public interface CacheMonitorService extends MonitorService<CacheMonitor>
{
  /**
   * @return the names of the monitored caches
   */
  List<String> getCacheNames();

  /**
   * @return the monitor of the cache
   * @throws IllegalArgumentException if the cache is not monitored
   */
  CacheMonitor getMonitor( String cacheName );

  /**
   * Forgets the monitor; its cache is no longer monitored.
   */
  @Override
  void removeMonitor( CacheMonitor monitor );
}
