package blackboard.platform.monitor.cache;

/**
 * Hears of changes to the elements of a monitored cache.
 */
public interface CacheElementListener extends CacheMonitorListener
{
  /**
   * Each call gets one element's event. Key and value are read through CacheElementEvent.
   */
  void elementAdded( CacheElementEvent event );

  void elementEvicted( CacheElementEvent event );

  void elementExpired( CacheElementEvent event );

  void elementRemoved( CacheElementEvent event );

  void elementUpdated( CacheElementEvent event );
}
