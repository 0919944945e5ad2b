/*
 * Declares how outcome definitions are saved, deleted by id and moved to a new position, each
 * operation also taking a Connection. Default.getInstance fetches the implementation registered
 * under TYPE from the database persistence manager.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Persister for outcome definitions (gradebook columns of the old gradebook API).
 */
public interface OutcomeDefinitionDbPersister extends Persister
{
  /** The string id of this persister. */
  public static final String TYPE = "OutcomeDefinitionDbPersister";

  /**
   * persist can refuse the definition with ValidationException, apart from database failures
   * reported as PersistenceException.
   */
  void persist(OutcomeDefinition outcomeDefinition) throws ValidationException, PersistenceException;
  void persist(OutcomeDefinition outcomeDefinition, Connection con) throws ValidationException, PersistenceException;
  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;
  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
  void reposition(Id id, int newPosition) throws KeyNotFoundException, PersistenceException;
  void reposition(Id id, int newPosition, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the persister registered with the persistence manager.
   */
  public static final class Default
  {
    public static OutcomeDefinitionDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // getPersister(TYPE) uses this interface's own key, and the cast throws ClassCastException
      // unless the object registered there implements OutcomeDefinitionDbPersister.
      return (OutcomeDefinitionDbPersister) bbPm.getPersister(TYPE);
    }
  }
}
