/*
 * Builds, once at class initialisation, the mapping between FileRegistryEntry properties and
 * file_registry columns that FileRegistryEntryDbLoaderImpl uses. It holds only four columns
 * (primary key, file, key and value), with no dates, row status, required flag or long value.
 */
package blackboard.persist.registry.impl;

import blackboard.data.content.ContentFile;
import blackboard.data.registry.FileRegistryEntry;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps FileRegistryEntry onto file_registry, the settings of content files.
 */
public class FileRegistryEntryDbMap
{
  /**
   * Shared by the file loader's queries; the static block completes it right after it is assigned.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap( FileRegistryEntry.class, "file_registry" );

  static
  {
    // pk1 is the only column whose final argument is true.
    MAP.addMapping( new IdMapping( "id", FileRegistryEntry.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    // FileId holds a ContentFile id in files_pk1, the column the loader filters on.
    MAP.addMapping( new IdMapping( "FileId", ContentFile.DATA_TYPE, "files_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
                                   false ) );
    MAP.addMapping( new StringMapping( "Key", "registry_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // Value is the only value column here, with no CLOB column beside it.
    MAP.addMapping( new StringMapping( "Value", "registry_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
  }
}
