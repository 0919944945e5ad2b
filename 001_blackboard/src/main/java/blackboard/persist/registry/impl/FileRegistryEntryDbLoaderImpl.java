/*
 * Reads every setting of one content file from file_registry and wraps them in a Registry. The
 * one-argument form forwards with a null connection, and the Connection form filters on FileId,
 * the files_pk1 column in FileRegistryEntryDbMap.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.FileRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.FileRegistryEntryDbLoader;

import java.sql.Connection;

/**
 * Loads the settings of content files from file_registry.
 */
public class FileRegistryEntryDbLoaderImpl extends NewBaseDbLoader<FileRegistryEntry> implements FileRegistryEntryDbLoader
{
  @Override
  public Registry loadRegistryByFileId( Id fileId ) throws PersistenceException
  {
    return loadRegistryByFileId( fileId, null );
  }

  @Override
  public Registry loadRegistryByFileId( Id fileId, Connection con ) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( FileRegistryEntryDbMap.MAP );
    // FileId is the mapping name for files_pk1, so the filter selects the rows of this file.
    query.addWhere( "FileId", fileId );
    // The whole list from loadList becomes one Registry, and no KeyNotFoundException is declared
    // here, unlike the other registry loaders.
    return new Registry( super.loadList( query, con ) );
  }
}
