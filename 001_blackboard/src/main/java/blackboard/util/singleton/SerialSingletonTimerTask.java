package blackboard.util.singleton;

/**
 * A {@link SingletonTimerTask} whose runs wait for the lock (see {@link SerialSingletonOperation})
 * instead of being skipped when another node holds it, and that is not limited by an interval.
 */
public abstract class SerialSingletonTimerTask extends SingletonTimerTask implements SerialSingletonOperation
{
  protected SerialSingletonTimerTask(String lockId)
  {
    super(lockId);
  }

  /**
   * @return 0; serial operations are not limited by an interval
   */
  @Override
  public int getInterval()
  {
    // Replaces the period-based interval that SingletonTimerTask.init sets with the one from
    // SerialSingletonOperation.
    return SerialSingletonOperation.super.getInterval();
  }
}
