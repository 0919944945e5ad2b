package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Persister for user attempts in the old gradebook API.
 */
public interface AttemptDbPersister extends Persister
{
  /** The string id of this persister. */
  public static final String TYPE = "AttemptDbPersister";

  /**
   * Deletes the attempt and the data that hangs off it.
   */
  void deleteById(Id attemptId) throws PersistenceException;

  /**
   * Inserts a new attempt of an outcome or updates a stored one.
   */
  void persist(Attempt attempt) throws ValidationException, PersistenceException;

  /**
   * Returns the persister registered with the persistence manager.
   */
  public static final class Default
  {
    /**
     * Looks the persister up by TYPE on each call. The cast throws ClassCastException if another
     * kind of object is registered under that name.
     */
    public static AttemptDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (AttemptDbPersister) bbPm.getPersister(TYPE);
    }
  }
}
