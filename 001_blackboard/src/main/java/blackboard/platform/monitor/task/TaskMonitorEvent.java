package blackboard.platform.monitor.task;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorEvent;

/**
 * A run of a system timer task, as seen by a {@link TaskMonitor}.
 */
@PublicAPI
public class TaskMonitorEvent extends MonitorEvent<TaskMonitor>
{
  private static final long serialVersionUID = 1L;

  private final String _taskKey;
  private final long _startTime;
  private final long _endTime;

  /**
   * An event of a task that has started.
   *
   * @param monitor the monitor sending the event
   * @param taskKey the key of the task
   */
  public TaskMonitorEvent(TaskMonitor monitor, String taskKey)
  {
    // A start event takes the current time as its start and -1 as its end.
    this(monitor, taskKey, System.currentTimeMillis(), -1);
  }

  /**
   * @param monitor the monitor sending the event
   * @param taskKey the key of the task
   * @param startTime when the run started (ms since the epoch)
   * @param endTime when the run ended (ms since the epoch), or -1 while it runs
   */
  public TaskMonitorEvent(TaskMonitor monitor, String taskKey, long startTime, long endTime)
  {
    super(monitor);
    _taskKey = taskKey;
    _startTime = startTime;
    _endTime = endTime;
  }

  /**
   * @return the key the task is registered under
   */
  public String getTaskKey()
  {
    return _taskKey;
  }

  /**
   * @return when the run started (ms since the epoch)
   */
  public long getStartTime()
  {
    return _startTime;
  }

  /**
   * @return when the run ended (ms since the epoch), or -1 while it runs
   */
  public long getEndTime()
  {
    return _endTime;
  }

  /**
   * @return whether the run has ended
   */
  public boolean isCompleted()
  {
    // Any end time of 0 or more counts as completed; -1, or any negative value, means still
    // running.
    return _endTime >= 0;
  }

  /**
   * @return how long the run took in ms, or -1 while it runs
   */
  public long getDuration()
  {
    // Example: start 1000 and end 1250 give 250. The end is not compared with the start, so an end
    // before the start gives a negative value.
    return isCompleted() ? _endTime - _startTime : -1;
  }
}
