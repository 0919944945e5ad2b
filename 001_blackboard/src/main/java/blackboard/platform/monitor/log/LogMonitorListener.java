package blackboard.platform.monitor.log;

import blackboard.platform.monitor.MonitorListener;

/**
 * Receives the events of a {@link LogMonitor}.
 */
public interface LogMonitorListener extends MonitorListener
{
  /**
   * Called on the monitor's event thread, not on the thread that wrote the line.
   */
  void lineLogged(LogMonitorEvent event);
}
