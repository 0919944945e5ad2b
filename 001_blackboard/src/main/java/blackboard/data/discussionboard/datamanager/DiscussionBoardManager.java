package blackboard.data.discussionboard.datamanager;

/**
 * Base of the discussion board managers.
 */
public abstract class DiscussionBoardManager
{
  protected DiscussionBoardManager()
  {
  }
}
