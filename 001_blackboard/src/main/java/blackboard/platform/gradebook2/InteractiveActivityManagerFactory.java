/*
 * Builds one transaction-wrapped manager when the class loads and returns that same object on
 * every getInstance call.
 */
package blackboard.platform.gradebook2;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.gradebook2.impl.InteractiveActivityManagerImpl;

/**
 * Hands out the interactive activity manager, wrapped in a transaction proxy.
 */
public class InteractiveActivityManagerFactory
{
  private static final InteractiveActivityManager MANAGER =
      TransactionInterfaceFactory.getInstance(InteractiveActivityManager.class, new InteractiveActivityManagerImpl());

  /**
   * Private so the class is used only through its static method.
   */
  private InteractiveActivityManagerFactory()
  {
  }

  public static InteractiveActivityManager getInstance()
  {
    return MANAGER;
  }
}
