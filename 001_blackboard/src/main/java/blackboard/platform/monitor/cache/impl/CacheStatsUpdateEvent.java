package blackboard.platform.monitor.cache.impl;

import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheStatusEvent;

/**
 * Sent periodically (see {@link CacheMonitorUpdateTask}) so that listeners can read the cache's
 * current statistics from the monitor.
 */
public class CacheStatsUpdateEvent extends CacheStatusEvent
{
  private static final long serialVersionUID = 1L;

  public CacheStatsUpdateEvent( CacheMonitor monitor )
  {
    // No data of its own. Its arrival tells listeners that the monitor's statistics are current.
    super( monitor );
  }
}
