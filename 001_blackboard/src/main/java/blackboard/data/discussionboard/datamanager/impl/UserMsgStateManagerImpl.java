package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.discussionboard.datamanager.UserMsgStateManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.UserMsgStateDbPersister;

import java.util.Collections;

/**
 * Writes read states through the user message state persister.
 */
public class UserMsgStateManagerImpl implements UserMsgStateManager
{
  @Override
  public void recordMessageReadStateAndReadCount( Id msgId, Id userId ) throws PersistenceException
  {
    UserMsgStateDbPersister persister = UserMsgStateDbPersister.Default.getInstance();
    // Marking the post read creates the user's row when it is missing; then the count goes up.
    persister.updateReadStatusByMsgId( true, msgId, userId );
    persister.incrementMessagesReadCount( Collections.singletonList( msgId ), userId, true );
  }
}
