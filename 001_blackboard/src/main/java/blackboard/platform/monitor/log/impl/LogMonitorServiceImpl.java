/*
 * Hands out one LogMonitorImpl per log name, making it on first request and adding it to the
 * inherited monitor list.
 */
package blackboard.platform.monitor.log.impl;

import blackboard.platform.monitor.impl.AbstractMonitorService;
import blackboard.platform.monitor.log.LogMonitor;
import blackboard.platform.monitor.log.LogMonitorService;

/**
 * {@link LogMonitorService} keeping one {@link LogMonitorImpl} per log name.
 */
public class LogMonitorServiceImpl extends AbstractMonitorService<LogMonitor> implements LogMonitorService
{
  /**
   * Synchronized so that two callers asking for the same new name cannot each make a monitor; the
   * lookup scans a copy of the list.
   */
  @Override
  public synchronized LogMonitor getMonitor(String logName)
  {
    for (LogMonitor monitor : getRegisteredMonitors())
    {
      if (monitor.getLogName().equals(logName))
      {
        return monitor;
      }
    }
    LogMonitor monitor = new LogMonitorImpl(logName);
    addMonitor(monitor);
    return monitor;
  }
}
