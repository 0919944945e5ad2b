/*
 * Fills ChildFileDbMap.MAP once, when the class initializes, with the columns of child_files.
 * ChildFileDbLoaderImpl builds its select from this map and filters on ParentId. The name, link
 * name, size and storage type columns match those of ContentFileDbMap.MAP.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.ChildFile;
import blackboard.data.content.ContentFile;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link ChildFile} onto child_files: the files that belong to a linked HTML file (files_pk1).
 */
public class ChildFileDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( ChildFile.class, "child_files" );

  static
  {
    MAP.addMapping( new IdMapping( "id", ChildFile.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    // ParentId carries the data type of ContentFile because files_pk1 names the parent file's row.
    MAP.addMapping( new IdMapping( "ParentId", ContentFile.DATA_TYPE, "files_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT,
                                   false ) );
    MAP.addMapping( new StringMapping( "Name", "file_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "LinkName", "link_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new LongMapping( "Size", "file_size", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // Each call builds a new mapping object with the same bindings as the files table's, so both
    // tables store the same storage type values.
    MAP.addMapping( ContentFileDbMap.storageTypeMapping() );
  }
}
