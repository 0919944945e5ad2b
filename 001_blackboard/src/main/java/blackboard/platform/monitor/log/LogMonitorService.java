package blackboard.platform.monitor.log;

import blackboard.platform.monitor.MonitorService;

/**
 * Platform service keeping the {@link LogMonitor}s, one per log.
 */
public interface LogMonitorService extends MonitorService<LogMonitor>
{
  /**
   * @return the monitor of the named log, made on first use
   */
  LogMonitor getMonitor(String logName);
}
