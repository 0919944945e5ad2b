package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.MessageManagerImpl;

/**
 * Gives the discussion post manager.
 */
public final class MessageManagerExFactory
{
  private static final MessageManagerEx INSTANCE = new MessageManagerImpl();

  private MessageManagerExFactory()
  {
  }

  public static MessageManagerEx getInstance()
  {
    return INSTANCE;
  }
}
