package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * More writes of content items than {@link ContentDbPersister} offers; the registered content
 * persister implements both.
 */
public interface ContentDbPersisterEx extends ContentDbPersister
{
  /**
   * Saves only the position of the content item among its siblings.
   */
  void updatePosition( Content target ) throws ValidationException, PersistenceException;

  /**
   * Saves only the position of the content item among its siblings, on the given connection.
   */
  void updatePosition( Content target, Connection con ) throws PersistenceException;
}
