package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;

/**
 * The kinds of objects that are associated with nodes of the institutional hierarchy. An object is
 * associated with a node through the node's domain, in the type's association table (columns
 * domain_pk1, parent_domain_pk1 and the object's id column; a row whose domain is its own parent
 * domain is a direct association, the others are inherited by ancestor nodes).
 */
public enum AssociatedObjectType
{
  Course("domain_course_coll", "course_main_pk1", blackboard.data.course.Course.DATA_TYPE, "CourseId"),
  /**
   * Organizations are stored in course_main like courses, so they share the id column, data type
   * and sort property. Only the association table differs.
   */
  Organization("domain_organization_coll", "course_main_pk1", blackboard.data.course.Course.DATA_TYPE, "CourseId"),
  User("domain_user_coll", "users_pk1", blackboard.data.user.User.DATA_TYPE, "UserName");

  /**
   * Table and column names are fixed per constant and are put into SQL as they stand.
   */
  private final String _associationTableName;
  private final String _objectIdColumn;
  private final Mapping _objectIdMapping;
  private final String _defaultSortProperty;

  AssociatedObjectType(String associationTableName, String objectIdColumn, blackboard.persist.DataType dataType,
                       String defaultSortProperty)
  {
    _associationTableName = associationTableName;
    _objectIdColumn = objectIdColumn;
    // named like its column, so that queries of the association table can use the name
    _objectIdMapping = new IdMapping(objectIdColumn, dataType, objectIdColumn, Mapping.Use.NONE, Mapping.Use.NONE,
                                     false);
    _defaultSortProperty = defaultSortProperty;
  }

  /**
   * @return the table that associates objects of this type with node domains
   */
  public String getAssociationTableName()
  {
    return _associationTableName;
  }

  /**
   * @return the column of the association table that holds the object's id
   */
  public String getObjectIdColumn()
  {
    return _objectIdColumn;
  }

  /**
   * @return the mapping of the association table's object id column; its name is the column
   */
  public Mapping getObjectIdMapping()
  {
    return _objectIdMapping;
  }

  /** The map of the objects' own table (course_main for courses and organizations, users). */
  private DbObjectMap getBaseMap()
  {
    // Every type except User, Organization included, reads through CourseDbMap.
    return this == User ? UserDbMap.MAP : CourseDbMap.MAP;
  }

  /**
   * @param propertyFilter the properties to load (the id is always loaded); null or empty for all
   * @return the map of the objects with those properties
   */
  public DbObjectMap getDbObjectMap(String[] propertyFilter)
  {
    if (propertyFilter == null || propertyFilter.length == 0)
    {
      return getBaseMap();
    }
    // The id is put first so that every filtered object can still be identified, e.g. {"a","b"}
    // becomes {"id","a","b"}.
    String[] fields = new String[propertyFilter.length + 1];
    fields[0] = "id";
    System.arraycopy(propertyFilter, 0, fields, 1, propertyFilter.length);
    return new FilteredDbObjectMap(getBaseMap(), fields);
  }

  /**
   * @throws InstitutionalHierarchyException (InvalidProperty) when a filtered or the sort property
   *           is not a property of this type's objects
   */
  public void validateProperties(String[] propertyFilter, String sortProperty) throws InstitutionalHierarchyException
  {
    DbObjectMap map = getBaseMap();
    // A null filter passes, and so does a null sort property below.
    if (propertyFilter != null)
    {
      for (String p : propertyFilter)
      {
        // Checked against the full base map, the same map that getDbObjectMap filters.
        if (map.getMapping(p) == null)
        {
          throw new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.InvalidProperty,
                                                    name() + "." + p);
        }
      }
    }
    if (sortProperty != null && map.getMapping(sortProperty) == null)
    {
      throw new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.InvalidProperty,
                                                name() + "." + sortProperty);
    }
  }

  /**
   * @return the column of the property, to sort by
   */
  public String getSortByColumn(String property)
  {
    // Takes only the first column. An unknown property gets a null mapping and throws
    // NullPointerException here, so call validateProperties first.
    return getBaseMap().getMapping(property).getColumns()[0];
  }

  /**
   * @return the column objects are sorted by when no sort is given (course id, user name)
   */
  public String getDefaultSortByColumn()
  {
    return getSortByColumn(_defaultSortProperty);
  }
}
