package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.ForumProperties;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/**
 * Forum settings.
 */
public interface ForumManager
{
  ForumProperties loadPropertiesById( Id forumId ) throws PersistenceException;
}
