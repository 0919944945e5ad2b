package blackboard.persist.dao;

import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;

import java.sql.Connection;
import java.util.List;

/**
 * Loads and saves the objects of one type.
 *
 * @param <T> the type of the objects
 */
public interface DAO<T extends Identifiable>
{
  /**
   * @throws KeyNotFoundException if there is no object with the id
   */
  T loadById( Id id ) throws PersistenceRuntimeException, KeyNotFoundException;

  /**
   * @return the objects with the ids that exist, in the order of the ids
   */
  List<T> loadByIds( List<Id> ids ) throws PersistenceRuntimeException;

  /**
   * This returns every object of the type in one list; the method takes no paging arguments.
   */
  List<T> loadAll() throws PersistenceRuntimeException;

  /**
   * Inserts the object when it has no id yet (and gives it one), else updates it.
   */
  void persist( T t ) throws PersistenceRuntimeException;

  /**
   * Updates the existing object.
   */
  void update( T t ) throws PersistenceRuntimeException;

  /**
   * Unlike loadById, this declares no KeyNotFoundException.
   */
  void deleteById( Id id ) throws PersistenceRuntimeException;

  /**
   * @return a DAO of the same kind whose operations run on the given connection (and so inside its
   *         transaction); this DAO when the connection is {@code null}
   */
  DAO<T> withConnection( Connection con );
}
