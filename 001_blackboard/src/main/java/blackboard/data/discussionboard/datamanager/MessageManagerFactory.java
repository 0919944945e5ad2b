package blackboard.data.discussionboard.datamanager;

/**
 * Gives the discussion post manager.
 */
public final class MessageManagerFactory
{
  private MessageManagerFactory()
  {
  }

  public static MessageManager getInstance()
  {
    return (MessageManager) MessageManagerExFactory.getInstance();
  }
}
