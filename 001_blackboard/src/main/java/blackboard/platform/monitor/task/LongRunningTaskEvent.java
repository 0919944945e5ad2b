package blackboard.platform.monitor.task;

import java.util.concurrent.Callable;

/**
 * A task monitor event about a task run by the long running task thread pool. The task key is the
 * task's class name.
 */
public class LongRunningTaskEvent extends TaskMonitorEvent
{
  private static final long serialVersionUID = 1L;

  /**
   * Transient so the task need not be serializable; after deserialization it is null, while the
   * key string remains.
   */
  private final transient Callable<?> _task;

  /**
   * The task starts now.
   */
  public LongRunningTaskEvent(TaskMonitor monitor, Callable<?> task)
  {
    super(monitor, taskKey(task));
    _task = task;
  }

  /**
   * @param startTime when the task started (milliseconds)
   * @param completed true when the task has ended now; false for a start event at startTime
   */
  public LongRunningTaskEvent(TaskMonitor monitor, Callable<?> task, long startTime, boolean completed)
  {
    // -1 marks a run still going; a completed event takes its end time from the clock when it is
    // built.
    super(monitor, taskKey(task), startTime, completed ? System.currentTimeMillis() : -1);
    _task = task;
  }

  /**
   * @return the task, or null after the event was serialized
   */
  public Callable<?> getTask()
  {
    return _task;
  }

  private static String taskKey(Callable<?> task)
  {
    // A null task still gets the key "null", so the superclass always gets a non-null key.
    return task == null ? "null" : task.getClass().getName();
  }
}
