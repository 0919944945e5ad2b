/*
 * Looks up a system registry entry by its key in three ways. One throws KeyNotFoundException when
 * the key is missing, one returns null instead, and one is named for a database read. Every form
 * ends in the Connection form of loadByKey, which filters SystemRegistryEntryDbMap.MAP on Key.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;

import java.sql.Connection;

/**
 * Loads system registry entries from system_registry. Every load reads the database.
 */
public class SystemRegistryEntryDbLoaderImpl extends NewBaseDbLoader<SystemRegistryEntry> implements
    SystemRegistryEntryDbLoader
{
  @Override
  public SystemRegistryEntry loadByKey(String key) throws KeyNotFoundException, PersistenceException
  {
    // Forwards with a null connection.
    return loadByKey(key, null);
  }

  @Override
  public SystemRegistryEntry loadByKey(String key, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRegistryEntryDbMap.MAP);
    // Key maps to registry_key.
    query.addWhere("Key", key);
    // A key with no row surfaces as KeyNotFoundException, which loadByKeyNoException relies on.
    return super.loadObject(query, con);
  }

  @Override
  public SystemRegistryEntry loadByKeyNoException(String key) throws PersistenceException
  {
    try
    {
      // SystemRegistryCache calls this method and stores a null result, which is how it remembers
      // that a key is absent.
      return loadByKey(key, null);
    }
    catch (KeyNotFoundException e)
    {
      // Only the missing-key case becomes null; any other PersistenceException still reaches the
      // caller.
      return null;
    }
  }

  @Override
  public SystemRegistryEntry loadByKeyFromDb(String key) throws KeyNotFoundException, PersistenceException
  {
    // Runs the same query as loadByKey; since this class keeps nothing in memory, each call reads
    // system_registry.
    return loadByKey(key, null);
  }
}
