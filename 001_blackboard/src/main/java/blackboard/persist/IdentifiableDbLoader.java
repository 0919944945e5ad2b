package blackboard.persist;

import java.sql.Connection;

/**
 * A loader of objects that are loaded by their Id.
 *
 * @param <T> the type of the loaded objects
 */
public interface IdentifiableDbLoader<T> extends Loader
{
  /**
   * @return the object with the given Id
   * @throws KeyNotFoundException if there is none
   */
  T loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  /**
   * @return the object with the given Id, read on the given connection
   * @throws KeyNotFoundException if there is none
   */
  T loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;
}
