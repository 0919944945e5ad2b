/*
 * Supplies the organization-specific pieces that BaseCategoryDbLoaderImpl needs to load community
 * categories: the cache file and cache type, the category object map, a base query built with
 * ORG_TYPE, and two queries for the roles attached to categories. Both role queries join
 * community_categories_roles to institution_roles. They unmarshal each row into a role association
 * through CategoryRoleAssociationDbMap.CC_MAP, with a nested portalRole trimmed to three fields.
 * One query serves a single category id; the other serves a list of categories and binds their ids
 * in list order.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbOrganizationCategory;
import blackboard.persist.Id;
import blackboard.persist.category.OrganizationCategoryDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.role.impl.PortalRoleDbMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class OrganizationCategoryDbLoaderImpl extends BaseCategoryDbLoaderImpl<BbOrganizationCategory> implements OrganizationCategoryDbLoader
{
  @Override
  public String getCacheFileName()
  {
    return "community_categories.db";
  }

  @Override
  protected UnmarshallSelectQuery getLoadRoleAssociationQuery(Id id)
  {
    return new LoadRoleAssociations(id);
  }

  @Override
  protected UnmarshallSelectQuery getLoadRoleAssociationListQuery(List<BbOrganizationCategory> list)
  {
    return new LoadRoleAssociationsForList(list);
  }

  @Override
  protected DbObjectMap getObjectMap()
  {
    return OrganizationCategoryDbMap.MAP;
  }

  @Override
  protected CategoryDbQuery getBaseQuery()
  {
    return new CategoryDbQuery(ORG_TYPE);
  }

  @Override
  protected String getCacheDataType()
  {
    return OrganizationCategoryDbLoader.TYPE;
  }

  /**
   * Loads the role associations of one category. The aliases ccr and ir used in createUnmarshaller
   * must match the table aliases written in prepareStatement, or the selected columns cannot be
   * mapped back onto the objects.
   */
  private static final class LoadRoleAssociations extends UnmarshallSelectQuery
  {
    Id _id;
    String[] _roleFields = new String[] {"id", "RoleID", "RoleName"};
    /**
     * Restricts the nested role to id, RoleID and RoleName, so only those columns appear in the
     * select list and only those fields are filled on each loaded role.
     */
    private final FilteredDbObjectMap _roleMap = new FilteredDbObjectMap(PortalRoleDbMap.MAP, _roleFields);

    LoadRoleAssociations(Id id)
    {
      _id = id;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CategoryRoleAssociationDbMap.CC_MAP, "ccr");
      um.addNestedMapping("portalRole", _roleMap, "ir");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select ").append(CategoryRoleAssociationDbMap.CC_MAP.getSelectColumnListSql("ccr")).append(", ");
      sql.append(_roleMap.getSelectColumnListSql("ir"));
      sql.append(" from community_categories_roles ccr, institution_roles ir ");
      sql.append(" where ccr.community_categories_pk1 = ? and ccr.institution_roles_pk1 = ir.pk1");
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Binds the category id to the only placeholder in the where clause.
      Bb5Util.setId(stmt, 1, _id);
      return stmt;
    }
  }

  /**
   * Loads role associations for many categories in one query. Table names come from the maps with
   * the aliases cc, ccr and ir, which the WHERE clause refers to directly.
   */
  private static final class LoadRoleAssociationsForList extends UnmarshallSelectQuery
  {
    List<BbOrganizationCategory> _list = null;
    FilteredDbObjectMap _roleMap = null;
    String[] _roleFields = new String[] {"id", "RoleID", "RoleName"};

    LoadRoleAssociationsForList(List<BbOrganizationCategory> list)
    {
      _list = list;
      _roleMap = new FilteredDbObjectMap(PortalRoleDbMap.MAP, _roleFields);
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CategoryRoleAssociationDbMap.CC_MAP, "ccr");
      um.addNestedMapping("portalRole", _roleMap, "ir");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + CategoryRoleAssociationDbMap.CC_MAP.getSelectColumnListSql("ccr") + ",");
      sql.append("       " + _roleMap.getSelectColumnListSql("ir"));
      sql.append("  FROM " + OrganizationCategoryDbMap.MAP.getTableName("cc") + ",");
      sql.append("       " + CategoryRoleAssociationDbMap.CC_MAP.getTableName("ccr") + ",");
      sql.append("       " + PortalRoleDbMap.MAP.getTableName("ir"));
      sql.append(" WHERE cc.pk1 = ccr.community_categories_pk1");
      sql.append("       AND ccr.institution_roles_pk1 = ir.pk1");
      // With an empty list no IN clause is added, so the query returns the associations of every
      // row in the category table that has any, and the bind loop below runs zero times. With
      // three categories the clause reads AND cc.pk1 IN ( ?, ?, ? ).
      if (_list.size() > 0)
      {
        sql.append(" AND cc.pk1 IN ( ");
        for (int i = 0; i < _list.size(); i++)
        {
          sql.append(i > 0 ? ", ?" : "?");
        }
        sql.append(" )");
      }
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Placeholder i+1 takes the id of list element i, so list order and placeholder order line
      // up; for three items the ids go to indices 1, 2 and 3.
      for (int i = 0; i < _list.size(); i++)
      {
        Bb5Util.setId(stmt, (i + 1), _list.get(i).getId());
      }
      return stmt;
    }
  }
}
