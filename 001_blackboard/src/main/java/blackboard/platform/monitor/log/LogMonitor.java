package blackboard.platform.monitor.log;

import blackboard.platform.monitor.Monitor;

/**
 * Watches one log: tells its listeners about each line written to it.
 */
public interface LogMonitor extends Monitor<LogMonitorListener>
{
  /**
   * @return the name of the log
   */
  String getLogName();
}
