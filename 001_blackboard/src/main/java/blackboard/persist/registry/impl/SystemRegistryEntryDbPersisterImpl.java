/*
 * Writes and deletes system registry entries through SystemRegistryEntryDbMap.MAP, the same map
 * the loader reads with. Each one-argument form forwards with a null connection. Nothing here
 * touches SystemRegistryCache, so readers through the cache can keep the old entry until it
 * expires or invalidate(key) is called.
 */
package blackboard.persist.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;

import java.sql.Connection;

/**
 * Stores system registry entries in system_registry.
 */
public class SystemRegistryEntryDbPersisterImpl extends NewBaseDbPersister<SystemRegistryEntry> implements
    SystemRegistryEntryDbPersister
{
  @Override
  public void persist(SystemRegistryEntry entry) throws ValidationException, PersistenceException
  {
    persist(entry, null);
  }

  @Override
  public void persist(SystemRegistryEntry entry, Connection con) throws ValidationException, PersistenceException
  {
    // The base persister works out the columns from the map, so this class adds no SQL of its own.
    super.doPersist(SystemRegistryEntryDbMap.MAP, entry, con);
  }

  @Override
  public void deleteByKey(String key) throws KeyNotFoundException, PersistenceException
  {
    deleteByKey(key, null);
  }

  @Override
  public void deleteByKey(String key, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The delete query is built from the same map, so Key resolves to registry_key.
    SimpleDeleteQuery query = new SimpleDeleteQuery(SystemRegistryEntryDbMap.MAP);
    query.addWhere("Key", key);
    // The only filter is registry_key, so every system_registry row with this key is removed,
    // including rows read as admin entries through AdminSystemRegistryEntryDbMap.
    super.runQuery(query, con);
  }
}
