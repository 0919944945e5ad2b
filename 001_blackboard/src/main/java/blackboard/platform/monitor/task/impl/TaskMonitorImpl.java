package blackboard.platform.monitor.task.impl;

import blackboard.platform.BbServiceManager;
import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.task.TaskMonitor;
import blackboard.platform.monitor.task.TaskMonitorEvent;
import blackboard.platform.monitor.task.TaskMonitorListener;
import blackboard.platform.monitor.task.TaskMonitorService;
import blackboard.platform.monitor.task.TaskMonitorServiceFactory;

/**
 * The {@link TaskMonitor}: the task manager reports each run of a timer task here, and the monitor
 * tells the listeners. A new monitor adds itself to the {@link TaskMonitorService} when that
 * service is running, so that listeners added through the service hear the task manager's runs.
 */
public class TaskMonitorImpl extends AbstractMonitor<TaskMonitorEvent, TaskMonitorListener>
  implements TaskMonitor
{
  public TaskMonitorImpl()
  {
    super();
    // Checked first because the factory throws when the service is not registered; during start-up
    // the service adds the monitor itself in getMonitor.
    if (BbServiceManager.isServiceInitialized(TaskMonitorService.class.getName()))
    {
      TaskMonitorServiceFactory.getInstance().addMonitor(this);
    }
  }

  /**
   * Reports that a run of the task has started.
   *
   * @param taskKey the key of the task
   */
  public void handleSystemTaskStarted(String taskKey)
  {
    // With monitoring off no event is built, so that run is never reported, not even to listeners
    // added later.
    if (isMonitoring())
    {
      getMonitorSupport().fireEvent(new TaskMonitorEvent(this, taskKey));
    }
  }

  /**
   * Reports that a run of the task has completed.
   *
   * @param taskKey the key of the task
   * @param startTime when the run started (ms since the epoch)
   */
  public void handleSystemTaskCompleted(String taskKey, long startTime)
  {
    if (isMonitoring())
    {
      // The end time is taken here, when the completion is reported.
      getMonitorSupport().fireEvent(new TaskMonitorEvent(this, taskKey, startTime, System.currentTimeMillis()));
    }
  }

  @Override
  public void fireEvent(TaskMonitorEvent event, TaskMonitorListener listener)
  {
    // The end time picks the callback: -1 goes to systemTaskStarted, any end of 0 or more to
    // systemTaskCompleted.
    if (event.isCompleted())
    {
      listener.systemTaskCompleted(event);
    }
    else
    {
      listener.systemTaskStarted(event);
    }
  }
}
