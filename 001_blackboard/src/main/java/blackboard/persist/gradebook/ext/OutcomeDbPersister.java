/*
 * Declares the contract for writing and deleting old gradebook outcomes. A Default holder fetches
 * the implementation registered under TYPE from the database persistence manager.
 */
package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Persister for the grades of the old gradebook API (outcomes).
 */
public interface OutcomeDbPersister extends Persister
{
  /** The string id of this persister. */
  public static final String TYPE = "OutcomeDbPersister";

  /**
   * The Connection overloads run on a connection that the caller supplies, and their twins take
   * none.
   */
  void persist(Outcome grade, Connection c) throws ValidationException, PersistenceException;
  void persist(Outcome grade) throws ValidationException, PersistenceException;
  void deleteById(Id gradeId) throws KeyNotFoundException, PersistenceException;
  void deleteById(Id id, Connection c) throws KeyNotFoundException, PersistenceException;
  /**
   * Deletes by the outcome definition id rather than by the outcome's own id.
   */
  void deleteByOutcomeDefId(Id outcomeDefId) throws KeyNotFoundException, PersistenceException;
  void deleteByOutcomeDefId(Id outcomeDefId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the persister registered with the persistence manager.
   */
  public static final class Default
  {
    public static OutcomeDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The persister is looked up by the TYPE string. If something other than an
      // OutcomeDbPersister is registered under that name, the cast throws ClassCastException.
      return (OutcomeDbPersister) bbPm.getPersister(TYPE);
    }
  }
}
