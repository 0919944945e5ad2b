package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorListener;

/**
 * Receives the events of a {@link TaskMonitor}.
 */
@PublicAPI
public interface TaskMonitorListener extends MonitorListener
{
  /**
   * A system timer task has started a run.
   */
  void systemTaskStarted(TaskMonitorEvent event);

  /**
   * A system timer task has completed a run (successfully or not).
   */
  void systemTaskCompleted(TaskMonitorEvent event);
}
