/*
 * Looks up an administrator's system registry entry by its key. The one-argument loadByKey
 * forwards with a null connection to the Connection form, which builds a query over
 * AdminSystemRegistryEntryDbMap.MAP and lets the base loader turn the single matching row into an
 * entry.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.AdminSystemRegistryEntryDbLoader;

import java.sql.Connection;

/**
 * Loads administrators' system registry entries from system_registry of the persistence
 * manager's database. Every load reads the database.
 */
public class AdminSystemRegistryEntryDbLoaderImpl extends NewBaseDbLoader<AdminSystemRegistryEntry> implements
    AdminSystemRegistryEntryDbLoader
{
  @Override
  public AdminSystemRegistryEntry loadByKey(String key) throws KeyNotFoundException, PersistenceException
  {
    // Passing null leaves the connection choice to the Connection form and the base loader.
    return loadByKey(key, null);
  }

  @Override
  public AdminSystemRegistryEntry loadByKey(String key, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AdminSystemRegistryEntryDbMap.MAP);
    // Key is a mapping name in AdminSystemRegistryEntryDbMap whose column is registry_key, so the
    // filter compares against that column.
    query.addWhere("Key", key);
    // loadObject returns one entry, and a key with no row surfaces as the declared
    // KeyNotFoundException.
    return loadObject(query, con);
  }
}
