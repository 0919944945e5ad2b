/*
 * Builds two column maps for ContentFile once, when the class initializes: MAP for the files table
 * and COURSE_CONTENTS_FILES_MAP for the rows that tie a file to a content item.
 * ContentFileDbPersisterImpl stores files through MAP but writes the link rows with its own SQL.
 * ChildFileDbMap gets its storage type column through storageTypeMapping, so both tables store the
 * same enum values.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link ContentFile} onto files (the file itself) and onto course_contents_files (the link of
 * a file to the content item that holds it: files_pk1 and course_contents_pk1).
 */
public class ContentFileDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( ContentFile.class, "files" );

  /** The link rows: "id" is the file's id, "ContentId" the content item's. */
  public static final DbObjectMap COURSE_CONTENTS_FILES_MAP = new DbBbObjectMap( ContentFile.class,
                                                                                 "course_contents_files" );

  /** Binds the storage types to storage_type; 'CS' is the value the loader's SQL names. */
  public static final BbEnumMapping STORAGE_TYPE_MAPPING;

  /**
   * STORAGE_TYPE_MAPPING is final, so it gets its value in this block, before it is added to MAP.
   */
  static
  {
    MAP.addMapping( new IdMapping( "id", ContentFile.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    // Only the two date mappings carry Use.NONE in both use slots; the id mapping has OUTPUT and
    // NONE.
    MAP.addMapping( new CalendarMapping( "createdDate", "dtcreated", Mapping.Use.NONE, Mapping.Use.NONE, false ) );
    MAP.addMapping( new CalendarMapping( "modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false ) );
    MAP.addMapping( new StringMapping( "Name", "file_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "LinkName", "link_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new LongMapping( "Size", "file_size", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    STORAGE_TYPE_MAPPING = storageTypeMapping();
    MAP.addMapping( STORAGE_TYPE_MAPPING );

    // file_action stores LINK, EMBED or PACKAGE for the matching Action constant, and
    // Action.DEFAULT is registered as the mapping's default.
    BbEnumMapping action = new BbEnumMapping( "Action", "file_action", Mapping.Use.INPUT, Mapping.Use.INPUT, false );
    action.bind( ContentFile.Action.LINK, "LINK" );
    action.bind( ContentFile.Action.EMBED, "EMBED" );
    action.bind( ContentFile.Action.PACKAGE, "PACKAGE" );
    action.setDefault( ContentFile.Action.DEFAULT );
    MAP.addMapping( action );

    // Both maps describe ContentFile, so in the link rows the file's own id sits in files_pk1 and
    // carries the true flag that pk1 carries in MAP.
    COURSE_CONTENTS_FILES_MAP.addMapping( new IdMapping( "id", ContentFile.DATA_TYPE, "files_pk1", Mapping.Use.INPUT,
                                                         Mapping.Use.INPUT, true ) );
    COURSE_CONTENTS_FILES_MAP.addMapping( new IdMapping( "ContentId", Content.DATA_TYPE, "course_contents_pk1",
                                                         Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
  }

  /** The storage_type column, shared with the child files of a file. */
  static BbEnumMapping storageTypeMapping()
  {
    // Each call builds a new mapping object with the same three bindings, so MAP and
    // ChildFileDbMap.MAP each hold their own instance.
    BbEnumMapping storage = new BbEnumMapping( "StorageType", "storage_type", Mapping.Use.INPUT, Mapping.Use.INPUT,
                                               false );
    storage.bind( AbstractContentFile.StorageType.LOCAL, "LOCAL" );
    storage.bind( AbstractContentFile.StorageType.CS, "CS" );
    storage.bind( AbstractContentFile.StorageType.PUBLIC, "PUBLIC" );
    storage.setDefault( AbstractContentFile.StorageType.DEFAULT );
    return storage;
  }
}
