package blackboard.platform.monitor.thread;

import blackboard.platform.monitor.MonitorListener;

/**
 * Receives the events of a {@link ThreadMonitor}.
 */
public interface ThreadMonitorListener extends MonitorListener
{
  /**
   * Threads were found deadlocked.
   */
  void threadsDeadlocked(ThreadMonitorEvent event);
}
