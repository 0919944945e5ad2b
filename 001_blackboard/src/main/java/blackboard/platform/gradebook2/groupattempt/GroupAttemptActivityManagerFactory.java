package blackboard.platform.gradebook2.groupattempt;

import blackboard.db.TransactionInterfaceFactory;

/**
 * Hands out the manager of a group attempt's edit lock and its waiting queue, with or without the
 * transaction proxy.
 */
public class GroupAttemptActivityManagerFactory
{
  /**
   * Must be declared before MANAGER: static fields are initialized in order, so swapping them
   * would hand the transaction proxy a null target.
   */
  private static final GroupAttemptActivityManager MANAGER_NO_TRANSACTION = new GroupAttemptActivityManagerImpl();

  /**
   * The proxy wraps the same instance that getInstanceNoTransaction() returns, so both share one
   * implementation object.
   */
  private static final GroupAttemptActivityManager MANAGER =
      TransactionInterfaceFactory.getInstance( GroupAttemptActivityManager.class, MANAGER_NO_TRANSACTION );

  private GroupAttemptActivityManagerFactory()
  {
  }

  /**
   * @return the manager wrapped in a transaction proxy
   */
  public static GroupAttemptActivityManager getInstance()
  {
    return MANAGER;
  }

  /**
   * @return the manager without the transaction proxy, for callers already inside a transaction
   */
  public static GroupAttemptActivityManager getInstanceNoTransaction()
  {
    return MANAGER_NO_TRANSACTION;
  }
}
