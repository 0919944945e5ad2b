package blackboard.platform.monitor.task.impl;

import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.monitor.task.TaskMonitor;
import blackboard.platform.monitor.task.TaskMonitorService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the task monitors of this process. {@link #getMonitor()} hands out the first one that is
 * still open, which is normally the one the task manager made, and makes one when there is none.
 */
public class TaskMonitorServiceImpl implements TaskMonitorService, CorePlatformService, SingletonService
{
  /**
   * Guarded by this object's lock; every method that touches the list is synchronized.
   */
  private final List<TaskMonitor> _monitors = new ArrayList<TaskMonitor>();

  @Override
  public synchronized void serviceInit(ConfigurationService config)
  {
    // Starts empty on each init; monitors left from an earlier run are dropped here without being
    // closed.
    _monitors.clear();
  }

  /**
   * Closes the monitors, so that their event threads stop.
   */
  @Override
  public synchronized void serviceShutdown()
  {
    for (TaskMonitor monitor : _monitors)
    {
      // Only TaskMonitorImpl instances can be closed; monitors of other types are just removed
      // from the list.
      if (monitor instanceof TaskMonitorImpl)
      {
        ((TaskMonitorImpl) monitor).close();
      }
    }
    _monitors.clear();
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return TaskMonitorService.class;
  }

  @Override
  public synchronized TaskMonitor getMonitor()
  {
    for (TaskMonitor monitor : _monitors)
    {
      // A monitor of another type cannot report being closed, so it always counts as open.
      if (!(monitor instanceof TaskMonitorImpl) || !((TaskMonitorImpl) monitor).isClosed())
      {
        return monitor;
      }
    }
    // Made only when every monitor in the list is closed; closed monitors stay in the list.
    TaskMonitorImpl monitor = new TaskMonitorImpl();
    // The constructor adds the monitor when the service is registered; during start-up it is not.
    addMonitor(monitor);
    return monitor;
  }

  @Override
  public synchronized void addMonitor(TaskMonitor monitor)
  {
    // Null and duplicates are ignored, so adding a monitor the constructor already added changes
    // nothing; contains compares with equals.
    if (monitor != null && !_monitors.contains(monitor))
    {
      _monitors.add(monitor);
    }
  }

  @Override
  public synchronized void removeMonitor(TaskMonitor monitor)
  {
    _monitors.remove(monitor);
  }
}
