package blackboard.util.singleton;

/**
 * A {@link SingletonOperation} that runs once (e.g. an upgrade step): its lock is removed after
 * the attempt, and it has no interval.
 */
public interface OneTimeSingletonOperation extends SingletonOperation
{
  /**
   * @return 0; a one-time operation is not limited by time
   */
  @Override
  default int getInterval()
  {
    // 0 lets every attempt run without waiting for an interval to pass.
    return 0;
  }
}
