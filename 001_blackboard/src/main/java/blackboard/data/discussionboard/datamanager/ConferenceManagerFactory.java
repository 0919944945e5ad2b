package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.ConferenceManagerImpl;

/**
 * Gives the conference manager.
 */
public final class ConferenceManagerFactory
{
  private static final ConferenceManager INSTANCE = new ConferenceManagerImpl();

  private ConferenceManagerFactory()
  {
  }

  public static ConferenceManager getInstance()
  {
    return INSTANCE;
  }
}
