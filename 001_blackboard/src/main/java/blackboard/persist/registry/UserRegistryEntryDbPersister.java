package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves and removes users' registry entries.
 */
public interface UserRegistryEntryDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "UserRegistryEntryDbPersister";

  /**
   * Declares ValidationException as well as PersistenceException, and
   * UserRegistryEntryManager.save passes both on.
   */
  void persist(UserRegistryEntry entry) throws ValidationException, PersistenceException;

  /**
   * Same save, run on the caller's connection.
   */
  void persist(UserRegistryEntry entry, Connection con) throws ValidationException, PersistenceException;

  /**
   * Removes the user's entry with the key.
   *
   * @param failIfMissing true raises KeyNotFoundException when the user has no such entry
   */
  void deleteByKeyAndUserId(String key, Id userId, boolean failIfMissing) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Static accessor for the registered persister.
   */
  public static final class Default
  {
    /**
     * The cast throws ClassCastException if the manager holds another type under TYPE.
     */
    public static UserRegistryEntryDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (UserRegistryEntryDbPersister) pm.getPersister(UserRegistryEntryDbPersister.TYPE);
    }
  }
}
