package blackboard.platform.monitor.cache;

import blackboard.platform.monitor.MonitorEvent;

/**
 * An event of a monitored cache.
 */
public class CacheMonitorEvent extends MonitorEvent<CacheMonitor>
{
  private static final long serialVersionUID = 1L;

  public CacheMonitorEvent( CacheMonitor monitor )
  {
    super( monitor );
  }

  /**
   * @return the name of the cache
   */
  public String getCacheName()
  {
    // Read through the monitor on every call; the event itself stores no name.
    return getMonitor().getCacheName();
  }
}
