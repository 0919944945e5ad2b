/*
 * Monitor for one named JVM memory pool; it holds only the pool name, and events made elsewhere
 * reach its listeners through fireEvent.
 */
package blackboard.platform.monitor.memory.impl;

import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.memory.MemoryMonitor;
import blackboard.platform.monitor.memory.MemoryMonitorEvent;
import blackboard.platform.monitor.memory.MemoryMonitorListener;

/**
 * The {@link MemoryMonitor} of one pool; {@link MemoryMonitorUpdateTask} fires its events.
 */
public class MemoryMonitorImpl extends AbstractMonitor<MemoryMonitorEvent, MemoryMonitorListener>
  implements MemoryMonitor
{
  private final String _poolName;

  public MemoryMonitorImpl(String poolName)
  {
    _poolName = poolName;
  }

  @Override
  public String getPoolName()
  {
    return _poolName;
  }

  /**
   * Delivers one event to one listener by calling its memoryUsageUpdated method.
   */
  @Override
  public void fireEvent(MemoryMonitorEvent event, MemoryMonitorListener listener)
  {
    listener.memoryUsageUpdated(event);
  }
}
