package blackboard.persist.registry;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Loads entries of the system registry (system-wide settings stored as key and value).
 */
public interface SystemRegistryEntryDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "SystemRegistryEntryDbLoader";

  /** @throws KeyNotFoundException when no entry has the key */
  SystemRegistryEntry loadByKey(String key) throws KeyNotFoundException, PersistenceException;

  /**
   * Same lookup, run on the connection the caller passes in.
   */
  SystemRegistryEntry loadByKey(String key, Connection con) throws KeyNotFoundException, PersistenceException;

  /** @return the entry with the key, or null when there is none */
  SystemRegistryEntry loadByKeyNoException(String key) throws PersistenceException;

  /** Loads the entry from the database, bypassing any copy kept in memory. */
  SystemRegistryEntry loadByKeyFromDb(String key) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    /**
     * Looks the loader up on every call. The cast throws ClassCastException if the persistence
     * manager holds something of another type under TYPE.
     */
    public static SystemRegistryEntryDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (SystemRegistryEntryDbLoader) pm.getLoader(SystemRegistryEntryDbLoader.TYPE);
    }
  }
}
