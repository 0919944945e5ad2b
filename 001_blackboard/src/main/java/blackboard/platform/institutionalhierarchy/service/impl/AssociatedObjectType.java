package blackboard.platform.institutionalhierarchy.service.impl;

/**
 * The kinds of objects that are associated with nodes of the institutional hierarchy. An object is
 * associated with a node through the node's domain, in the type's association table (columns
 * domain_pk1, parent_domain_pk1 and the object's id column; a row whose domain is its own parent
 * domain is a direct association, the others are inherited by ancestor nodes).
 */
public enum AssociatedObjectType
{
  Course("domain_course_coll", "course_main_pk1"),
  Organization("domain_organization_coll", "course_main_pk1"),
  User("domain_user_coll", "users_pk1");

  private final String _associationTableName;
  private final String _objectIdColumn;

  AssociatedObjectType(String associationTableName, String objectIdColumn)
  {
    _associationTableName = associationTableName;
    _objectIdColumn = objectIdColumn;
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
}
