package blackboard.data.discussionboard.datamanager;

/**
 * Gives the forum manager.
 */
public final class ForumManagerFactory
{
  private ForumManagerFactory()
  {
  }

  public static ForumManager getInstance()
  {
    return ForumManagerExFactory.getInstance();
  }
}
