/*
 * Event carrying one logged line from a LogMonitor to its listeners; the line is stored exactly as
 * given, null included.
 */
package blackboard.platform.monitor.log;

import blackboard.platform.monitor.MonitorEvent;

/**
 * A line written to a monitored log.
 */
public class LogMonitorEvent extends MonitorEvent<LogMonitor>
{
  private final String _line;

  public LogMonitorEvent(LogMonitor monitor, String line)
  {
    super(monitor);
    _line = line;
  }

  public String getLine()
  {
    return _line;
  }
}
