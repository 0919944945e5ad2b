package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.UserMsgStateManagerImpl;

/**
 * Gives the read-state manager.
 */
public final class UserMsgStateManagerFactory
{
  private static final UserMsgStateManager INSTANCE = new UserMsgStateManagerImpl();

  private UserMsgStateManagerFactory()
  {
  }

  public static UserMsgStateManager getInstance()
  {
    return INSTANCE;
  }
}
