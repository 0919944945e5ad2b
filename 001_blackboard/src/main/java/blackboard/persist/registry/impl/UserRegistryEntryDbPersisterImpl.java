/*
 * Saves users' registry entries through UserRegistryEntryDbMap and deletes one user's entry for a
 * key with direct SQL. Callers choose through failIfMissing whether a missing entry is an error.
 * UserRegistryEntryManager.save reaches persist through the interface's Default accessor.
 */
package blackboard.persist.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.registry.UserRegistryEntryDbPersister;

import java.sql.Connection;

/**
 * Stores users' registry entries in user_registry.
 */
public class UserRegistryEntryDbPersisterImpl extends NewBaseDbPersister<UserRegistryEntry> implements
    UserRegistryEntryDbPersister
{
  @Override
  public void persist(UserRegistryEntry entry) throws ValidationException, PersistenceException
  {
    // Forwards with a null connection.
    persist(entry, null);
  }

  @Override
  public void persist(UserRegistryEntry entry, Connection con) throws ValidationException, PersistenceException
  {
    // The base persister writes the entry's mapped columns to user_registry.
    super.doPersist(UserRegistryEntryDbMap.MAP, entry, con);
  }

  @Override
  public void deleteByKeyAndUserId(String key, Id userId, boolean failIfMissing) throws KeyNotFoundException,
      PersistenceException
  {
    // There is no Connection parameter, so the delete runs on the helper's connection, not on one
    // held by the caller.
    JdbcQueryHelper helper = new JdbcQueryHelper("delete from user_registry where registry_key = ? and users_pk1 = ?");
    helper.setString(1, key);
    helper.setId(2, userId);
    // executeUpdate returns the number of rows removed; zero means the user had no entry with this
    // key.
    int deleted = helper.executeUpdate();
    // For example, a missing entry with failIfMissing false returns quietly, while with true it
    // throws; one or more rows removed never throws.
    if (deleted == 0 && failIfMissing)
    {
      // The message carries the key and the user's external id string.
      throw new KeyNotFoundException("No user registry entry " + key + " for user " + userId.toExternalString());
    }
  }
}
