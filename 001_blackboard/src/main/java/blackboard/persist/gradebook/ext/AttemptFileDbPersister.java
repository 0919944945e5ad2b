package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Persister for the files of user attempts (the rows only; the file bodies live in the course's
 * private store).
 */
public interface AttemptFileDbPersister extends Persister
{
  /** The string id of this persister. */
  public static final String TYPE = "AttemptFileDbPersister";

  /**
   * Inserts a new file row or updates an existing one.
   */
  void persist(AttemptFile attemptFile) throws PersistenceException;

  /**
   * Removes the file row for this id.
   */
  void deleteById(Id id) throws PersistenceException;

  /**
   * Returns the persister registered with the persistence manager.
   */
  public static final class Default
  {
    /**
     * Looks the persister up by TYPE on each call. The cast throws ClassCastException if another
     * kind of object is registered under that name.
     */
    public static AttemptFileDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (AttemptFileDbPersister) bbPm.getPersister(TYPE);
    }
  }
}
