package blackboard.util.singleton;

import blackboard.platform.impl.services.task.BbTimerTask;
import blackboard.platform.impl.services.task.TaskDescriptor;

/**
 * A scheduled task that runs on only one node of the cluster at a time: each timer run goes through
 * {@link SingletonManager#execute(SingletonOperation)} with the task's lock id, and runs
 * {@link #execute()} only when the lock is granted and the interval since the last execution has
 * passed.
 */
public abstract class SingletonTimerTask extends BbTimerTask implements SingletonOperation
{
  private final String _lockId;
  /**
   * Not final: set by init after construction, and 0 until then.
   */
  private int _interval;

  /**
   * @param lockId id of the cluster-wide lock of the task
   */
  protected SingletonTimerTask(String lockId)
  {
    _lockId = lockId;
  }

  /**
   * Takes the task's period as its interval, so that the task runs once per period across the
   * cluster.
   */
  @Override
  public void init(TaskDescriptor td)
  {
    Long period = td.getPeriod();
    // A null or negative period means no interval. Periods above Integer.MAX_VALUE ms (about 24.8
    // days) are capped; a bare int cast of 3,000,000,000 would turn negative.
    _interval = period == null || period.longValue() < 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, period.longValue());
  }

  @Override
  public String getLockId()
  {
    return _lockId;
  }

  /**
   * @return the task's period in milliseconds (0 before {@link #init(TaskDescriptor)})
   */
  @Override
  public int getInterval()
  {
    return _interval;
  }

  /**
   * Timer entry point: executes the operation under the cluster-wide lock.
   */
  @Override
  public void run()
  {
    // Every timer run goes through the manager, which calls execute() only while the lock is held.
    SingletonManager.execute(this);
  }
}
