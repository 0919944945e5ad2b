package blackboard.data.discussionboard.datamanager;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/**
 * Records which discussion posts users have read.
 */
public interface UserMsgStateManager
{
  /** Marks the post read for the user and counts one more reading of it. */
  void recordMessageReadStateAndReadCount( Id msgId, Id userId ) throws PersistenceException;
}
