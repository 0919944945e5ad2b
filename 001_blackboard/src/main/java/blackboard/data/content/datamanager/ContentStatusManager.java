package blackboard.data.content.datamanager;

import blackboard.data.content.ContentStatus;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/**
 * Reads the progress state that users recorded on content items.
 */
public interface ContentStatusManager
{
  /** @return the user's status of the item, or null when none is recorded */
  ContentStatus loadByContentIdAndUserId( Id contentId, Id userId ) throws PersistenceException;
}
