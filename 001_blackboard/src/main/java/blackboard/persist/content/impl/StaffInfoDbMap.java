/*
 * Maps StaffInfo and StaffInfoFolder objects to rows of the staffinformation table. The static MAP
 * registers one mapping for each pair of property and column. For each row, newObjectInstance
 * reads the folder flag to choose which of the two classes to create. StaffInfoDbPersisterImpl
 * passes MAP to its save and delete queries.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.StaffInfo;
import blackboard.data.content.StaffInfoFolder;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BbFileMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The StaffInfoDbMap is the mapping between the StaffInfo POJO and its database persistence layer.
 * 
 */
public class StaffInfoDbMap extends DbBbObjectMap
{

  /**
   * {@inheritDoc}
   */
  public StaffInfoDbMap(Class<?> classToMap, String strTableName)
  {
    // Passes the mapped class and table name to DbBbObjectMap unchanged.
    super(classToMap, strTableName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object newObjectInstance(ResultSet rst, String strTableAlias)
      throws SQLException, PersistenceException
  {
    // The class to create has to be chosen from this row before its properties are filled in, so
    // the folder_ind column is read directly through the IsFolder mapping registered below.
    Mapping m = getMapping("IsFolder"); //$NON-NLS-1$
    Boolean isFolder = (Boolean) m.unmarshall(null, rst, strTableAlias);

    // A true folder flag yields a StaffInfoFolder and false yields a plain StaffInfo; both are
    // filled from the same mapping list.
    return (isFolder.booleanValue()) ? new StaffInfoFolder() : new StaffInfo();
  }

  /**
   * MAP is assigned before the static block below runs, because static initializers execute in
   * textual order, so every addMapping call acts on a constructed map.
   */
  public static final DbObjectMap MAP = new StaffInfoDbMap(StaffInfo.class, "staffinformation"); //$NON-NLS-1$

  static {
    // The id maps to pk1 with uses OUTPUT and NONE, unlike the INPUT, INPUT pair used by most
    // properties below.
    MAP.addMapping(new IdMapping("id", StaffInfo.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
    // Modified date is mapped with NONE for both uses, unlike the INPUT columns around it.
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping.Use.NONE, Mapping.Use.NONE, false)); //$NON-NLS-1$ //$NON-NLS-2$ 
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  //$NON-NLS-4$
    // The parent id carries the StaffInfo data type, so a row's parent is another row of this same
    // table.
    MAP.addMapping(new IdMapping("ParentId", StaffInfo.DATA_TYPE, "parent_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  //$NON-NLS-4$
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$ 
    // The column that newObjectInstance reads to pick the created class.
    MAP.addMapping(new BooleanMapping("IsFolder", "folder_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$ 
    MAP.addMapping(new PositionMapping("Position", "position", Mapping.Use.INPUT, Mapping.Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$
    MAP.addMapping(new StringMapping("TitleColor", "font_color", Mapping.Use.INPUT, Mapping.Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$ 
    MAP.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true)); //$NON-NLS-1$ //$NON-NLS-2$ 
    MAP.addMapping(new StringMapping("Phone", "phone", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true)); //$NON-NLS-1$ //$NON-NLS-2$ 
    MAP.addMapping(new StringMapping("Sirtitle", "sirtitle", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true)); //$NON-NLS-1$ //$NON-NLS-2$ 
    MAP.addMapping(new StringMapping("GivenName", "first_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true)); //$NON-NLS-1$ //$NON-NLS-2$ 
    MAP.addMapping(new StringMapping("FamilyName", "last_name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true)); //$NON-NLS-1$ //$NON-NLS-2$ 
    MAP.addMapping(new StringMapping("Email", "email", Mapping.Use.INPUT, Mapping.Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$ 
    MAP.addMapping(new StringMapping("OfficeHours", "office_hours", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true)); //$NON-NLS-1$ //$NON-NLS-2$ 
    MAP.addMapping(new StringMapping("OfficeAddress", "office_address", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true)); //$NON-NLS-1$ //$NON-NLS-2$ 
    MAP.addMapping(new BbFileMapping("ImageFile", "image", null, Mapping.Use.INPUT, Mapping.Use.INPUT, false, true)); //$NON-NLS-1$ //$NON-NLS-2$ 
    MAP.addMapping(new StringMapping("HomePageUrl", "homepage_url", Mapping.Use.INPUT, Mapping.Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$ 
    // Biography text and its format type are stored in two columns, biography and
    // text_format_type, through one mapping.
    MAP.addMapping(new FormattedTextClobMapping("Biography", "biography", "text_format_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
  }

}
