/*
 * Declares the lookups of per-user registry entries: by entry id, by key across all users, by key
 * for one user, by key and value, and as a whole Registry for a user, optionally narrowed by a key
 * pattern. Every lookup except loadRegistryByUserIdListAndKey comes as a pair, one form taking a
 * java.sql.Connection so the caller can run it on a connection it already holds.
 * Default.getInstance resolves the implementation through the database persistence manager under
 * TYPE.
 */
package blackboard.persist.registry;

import blackboard.data.registry.Registry;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads users' registry entries (per-user settings stored as key and value).
 */
public interface UserRegistryEntryDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "UserRegistryEntryDbLoader";

  UserRegistryEntry loadById(Id id) throws KeyNotFoundException, PersistenceException;

  UserRegistryEntry loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a list because the filter is the key alone, so one entry per user that has the key can
   * match.
   */
  List<UserRegistryEntry> loadByKey(String strKey) throws KeyNotFoundException, PersistenceException;

  List<UserRegistryEntry> loadByKey(String strKey, Connection con) throws KeyNotFoundException, PersistenceException;

  UserRegistryEntry loadByKeyAndUserId(String strKey, Id userId) throws KeyNotFoundException, PersistenceException;

  UserRegistryEntry loadByKeyAndUserId(String strKey, Id userId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Gathers all of one user's entries into a single Registry rather than a list.
   */
  Registry loadRegistryByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  Registry loadRegistryByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException;

  Registry loadRegistryByUserIdAndKeyPattern(Id userId, String keyPattern) throws KeyNotFoundException, PersistenceException;

  Registry loadRegistryByUserIdAndKeyPattern(Id userId, String keyPattern, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes many user ids but a single key, and has no Connection form.
   */
  List<UserRegistryEntry> loadRegistryByUserIdListAndKey(List<Id> userIds, String key) throws KeyNotFoundException, PersistenceException;

  List<UserRegistryEntry> loadByKeyAndValue(String strKey, String value) throws KeyNotFoundException, PersistenceException;

  List<UserRegistryEntry> loadByKeyAndValue(String strKey, String value, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    /**
     * Each call asks the persistence manager again; nothing is held in this class.
     */
    public static UserRegistryEntryDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast holds only if the manager registered a UserRegistryEntryDbLoader under TYPE; any
      // other object there ends in ClassCastException.
      return (UserRegistryEntryDbLoader) pm.getLoader(UserRegistryEntryDbLoader.TYPE);
    }
  }
}
