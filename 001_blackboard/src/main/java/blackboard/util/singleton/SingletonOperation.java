package blackboard.util.singleton;

/**
 * An operation that must run on only one node of a cluster at a time, and not more often than
 * its interval. Run it through {@link SingletonManager#execute(SingletonOperation)}.
 */
public interface SingletonOperation
{
  /**
   * Runs the operation; called only while the lock is held.
   */
  void execute() throws Exception;

  /**
   * @return the id of the cluster-wide lock guarding the operation
   */
  String getLockId();

  /**
   * @return the least time, in milliseconds, between two executions; 0 allows any time
   */
  int getInterval();
}
