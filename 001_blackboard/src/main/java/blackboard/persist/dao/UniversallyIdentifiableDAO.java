package blackboard.persist.dao;

import blackboard.data.Identifiable;
import blackboard.persist.KeyNotFoundException;

/**
 * Loads objects that carry a universally unique id besides their primary key.
 *
 * @param <T> the type of the objects
 */
public interface UniversallyIdentifiableDAO<T extends Identifiable>
{
  /**
   * @return whether an object with the uuid exists
   */
  boolean existsWithUuid( String uuid );

  /**
   * @throws KeyNotFoundException if there is no object with the uuid
   */
  T loadByUuid( String uuid ) throws KeyNotFoundException;
}
