package blackboard.platform.monitor.cache;

import blackboard.platform.monitor.MonitorListener;

/**
 * Base of the listeners of a {@link CacheMonitor}: {@link CacheStatusListener} hears of the state
 * of the cache, {@link CacheElementListener} of changes to its elements.
 */
public interface CacheMonitorListener extends MonitorListener
{
}
