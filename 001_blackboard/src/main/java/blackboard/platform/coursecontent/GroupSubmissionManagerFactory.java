package blackboard.platform.coursecontent;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.coursecontent.impl.GroupSubmissionManagerImpl;

/**
 * Hands out the shared GroupSubmissionManager, with or without transaction wrapping.
 */
public class GroupSubmissionManagerFactory
{
  private static final GroupSubmissionManager PLAIN = new GroupSubmissionManagerImpl();

  /**
   * Wraps PLAIN, so both getters reach the same underlying manager. PLAIN is declared first, so it
   * is already set when this line runs.
   */
  private static final GroupSubmissionManager TRANSACTIONAL =
      TransactionInterfaceFactory.getInstance(GroupSubmissionManager.class, PLAIN);

  private GroupSubmissionManagerFactory()
  {
  }

  public static GroupSubmissionManager getInstance()
  {
    return TRANSACTIONAL;
  }

  /**
   * @return the manager without transaction wrapping, for callers already in a transaction
   */
  public static GroupSubmissionManager getInstanceNoTransaction()
  {
    return PLAIN;
  }
}
