package blackboard.persist.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves and removes entries of the system registry.
 */
public interface SystemRegistryEntryDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "SystemRegistryEntryDbPersister";

  /**
   * Does not update SystemRegistryCache. Readers there can see the old value until TTL_MILLIS
   * passes, unless the key is invalidated in the cache.
   */
  void persist(SystemRegistryEntry entry) throws ValidationException, PersistenceException;

  void persist(SystemRegistryEntry entry, Connection con) throws ValidationException, PersistenceException;

  /** @throws KeyNotFoundException when no entry has the key */
  void deleteByKey(String key) throws KeyNotFoundException, PersistenceException;

  /**
   * Same delete, run on the caller's connection.
   */
  void deleteByKey(String key, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered persister.
   */
  public static final class Default
  {
    /**
     * The cast throws ClassCastException if the manager holds another type under TYPE.
     */
    public static SystemRegistryEntryDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (SystemRegistryEntryDbPersister) pm.getPersister(SystemRegistryEntryDbPersister.TYPE);
    }
  }
}
