package blackboard.platform.monitor.memory;

import blackboard.platform.monitor.MonitorListener;

/**
 * Receives the events of a {@link MemoryMonitor}.
 */
public interface MemoryMonitorListener extends MonitorListener
{
  /**
   * The pool's usage was measured.
   */
  void memoryUsageUpdated(MemoryMonitorEvent event);
}
