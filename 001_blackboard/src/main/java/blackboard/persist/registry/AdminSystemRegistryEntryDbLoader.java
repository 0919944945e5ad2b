package blackboard.persist.registry;

import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * The <i>loader</i> interface to the administrators' system registry (table system_registry of
 * the database that the persistence manager serves, the admin database for the task scheduler).
 */
public interface AdminSystemRegistryEntryDbLoader extends Loader
{
  /** The <code>TYPE</code> constant represents the String ID of this loader. */
  public static final String TYPE = "AdminSystemRegistryEntryDbLoader";

  /**
   * @param key the registry key
   * @return the entry
   * @throws KeyNotFoundException when no entry has the key
   * @throws PersistenceException if a persistence-related error occurs
   */
  AdminSystemRegistryEntry loadByKey(String key) throws KeyNotFoundException, PersistenceException;

  /**
   * @param key the registry key
   * @param con connection to use, or null
   * @return the entry
   * @throws KeyNotFoundException when no entry has the key
   * @throws PersistenceException if a persistence-related error occurs
   */
  AdminSystemRegistryEntry loadByKey(String key, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the loader that the default persistence manager binds to {@link #TYPE}.
   */
  public static final class Default
  {
    /**
     * The manager is looked up on every call, and nothing is held in this class.
     */
    public static AdminSystemRegistryEntryDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast assumes an implementation of this interface is registered under TYPE. Anything
      // else there throws ClassCastException.
      return (AdminSystemRegistryEntryDbLoader) pm.getLoader(TYPE);
    }
  }
}
