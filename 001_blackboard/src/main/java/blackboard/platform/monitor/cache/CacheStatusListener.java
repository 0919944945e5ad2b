package blackboard.platform.monitor.cache;

/**
 * Hears of the state of a monitored cache.
 */
public interface CacheStatusListener extends CacheMonitorListener
{
  /**
   * The cache was disposed of.
   */
  void cacheDisposed( CacheStatusEvent event );

  /**
   * All elements of the cache were removed.
   */
  void cacheEmptied( CacheStatusEvent event );

  /**
   * New statistics of the cache are available (sent periodically).
   */
  void cacheStatsUpdated( CacheStatusEvent event );
}
