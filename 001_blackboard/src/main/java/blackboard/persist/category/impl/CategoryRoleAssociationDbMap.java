package blackboard.persist.category.impl;

import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbOrganizationCategory;
import blackboard.data.category.CategoryRoleAssociation;
import blackboard.data.role.PortalRole;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Maps {@link CategoryRoleAssociation} to the role tables of course categories (GC_MAP) and of
 * organization categories (CC_MAP). Both link a category to a row of institution_roles.
 */
public class CategoryRoleAssociationDbMap
{
  /** Roles of course categories: gateway_categories_roles. */
  public static final DbObjectMap GC_MAP = createMap("gateway_categories_roles", "gateway_categories_pk1",
                                                     BbCourseCategory.DATA_TYPE);

  /** Roles of organization categories: community_categories_roles. */
  public static final DbObjectMap CC_MAP = createMap("community_categories_roles", "community_categories_pk1",
                                                     BbOrganizationCategory.DATA_TYPE);

  /**
   * The two role tables share pk1 and institution_roles_pk1. Only the table, its category column
   * and the category's data type differ.
   */
  private static DbObjectMap createMap(String table, String categoryColumn, DataType categoryType)
  {
    DbObjectMap map = new DbBbObjectMap(CategoryRoleAssociation.class, table);
    // Key column, marked by the only true flag. It is read back after insert and never written on
    // update.
    map.addMapping(new IdMapping("id", CategoryRoleAssociation.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // categoryType gives loaded category ids the type of the category table this role table points
    // at. Passing the wrong one would mix course and organization ids.
    map.addMapping(new IdMapping("categoryId", categoryType, categoryColumn, Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new IdMapping("portalRoleId", PortalRole.DATA_TYPE, "institution_roles_pk1", Mapping.Use.INPUT,
                                 Mapping.Use.INPUT, false));
    return map;
  }
}
