/*
 * Each call goes straight to the registry database loader or persister, with no state kept between
 * calls. Checked persistence and validation failures are rethrown as PersistenceRuntimeException,
 * so the only checked exception callers see is a missing key.
 */
package blackboard.platform.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.platform.registry.SystemRegistryEntryManager;

/**
 * Reads entries from the database (not a cache) and saves them through the registry persister.
 */
public class SystemRegistryEntryManagerImpl implements SystemRegistryEntryManager
{
  @Override
  public SystemRegistryEntry getByKey( String key ) throws KeyNotFoundException
  {
    try
    {
      return SystemRegistryEntryDbLoader.Default.getInstance().loadByKeyFromDb( key );
    }
    catch ( KeyNotFoundException e )
    {
      // Rethrown unchanged, so a missing key stays the checked exception the interface declares
      // and is never wrapped by the catch below.
      throw e;
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  @Override
  public void update( SystemRegistryEntry entry )
  {
    try
    {
      SystemRegistryEntryDbPersister.Default.getInstance().persist( entry );
    }
    catch ( PersistenceException | ValidationException e )
    {
      // Validation and database failures both surface as the same unchecked exception, so callers
      // cannot tell them apart by type.
      throw new PersistenceRuntimeException( e );
    }
  }
}
