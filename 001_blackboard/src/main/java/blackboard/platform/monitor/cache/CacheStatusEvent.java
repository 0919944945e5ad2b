package blackboard.platform.monitor.cache;

/**
 * An event about the state of a monitored cache; the monitor gives the cache's statistics.
 */
public class CacheStatusEvent extends CacheMonitorEvent
{
  private static final long serialVersionUID = 1L;

  /**
   * Carries no statistics of its own. Listeners read them from the monitor.
   */
  public CacheStatusEvent( CacheMonitor monitor )
  {
    super( monitor );
  }
}
