package blackboard.platform.gradebook2;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.gradebook2.impl.GroupAttemptManagerImpl;

/**
 * Hands out the group attempt manager, with or without the transaction proxy.
 */
public class GroupAttemptManagerFactory
{
  /**
   * Must be declared before MANAGER. Static fields initialize in text order, so moving it below
   * would make the proxy wrap null.
   */
  private static final GroupAttemptManager MANAGER_NO_TRANSACTION = new GroupAttemptManagerImpl();

  /**
   * Both constants share one implementation instance. Only the transaction handling differs.
   */
  private static final GroupAttemptManager MANAGER =
      TransactionInterfaceFactory.getInstance(GroupAttemptManager.class, MANAGER_NO_TRANSACTION);

  private GroupAttemptManagerFactory()
  {
  }

  /**
   * @return the manager wrapped in a transaction proxy
   */
  public static GroupAttemptManager getInstance()
  {
    return MANAGER;
  }

  /**
   * @return the manager without the transaction proxy, for callers already inside a transaction
   */
  public static GroupAttemptManager getInstanceNoTransaction()
  {
    return MANAGER_NO_TRANSACTION;
  }
}
