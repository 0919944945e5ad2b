package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorService;

/**
 * Platform service that keeps the {@link TaskMonitor}.
 */
@PublicAPI
public interface TaskMonitorService extends MonitorService<TaskMonitor>
{
  /**
   * @return the task monitor of this process (made on first use)
   */
  TaskMonitor getMonitor();
}
