package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.DiscussionBoardGradeManagerImpl;

/**
 * Gives the discussion grading manager.
 */
public final class DiscussionBoardGradeManagerExFactory
{
  private static final DiscussionBoardGradeManagerEx INSTANCE = new DiscussionBoardGradeManagerImpl();

  private DiscussionBoardGradeManagerExFactory()
  {
  }

  public static DiscussionBoardGradeManagerEx getInstance()
  {
    return INSTANCE;
  }
}
