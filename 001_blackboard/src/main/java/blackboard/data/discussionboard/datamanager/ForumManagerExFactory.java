package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.ForumManagerImpl;

/**
 * Gives the forum manager with its extended operations.
 */
public final class ForumManagerExFactory
{
  private static final ForumManagerEx INSTANCE = new ForumManagerImpl();

  private ForumManagerExFactory()
  {
  }

  public static ForumManagerEx getInstance()
  {
    return INSTANCE;
  }
}
