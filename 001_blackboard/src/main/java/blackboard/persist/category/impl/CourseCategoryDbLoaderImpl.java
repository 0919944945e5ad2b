/*
 * Supplies the course-specific pieces of a category loader: the cache file and cache data type,
 * the object map, a base query limited to course categories, and two queries that read
 * category-to-portal-role associations. The role queries select association rows joined to
 * institution roles. Each row is unmarshalled into an association whose nested portalRole is built
 * from three role columns. One query serves a single category and the other a list of categories.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbCourseCategory;
import blackboard.persist.Id;
import blackboard.persist.category.CourseCategoryDbLoader;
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

/**
 * Implementation of {@link blackboard.persist.category.CourseCategoryDbLoader}.
 */
public class CourseCategoryDbLoaderImpl extends BaseCategoryDbLoaderImpl<BbCourseCategory> implements CourseCategoryDbLoader
{

  @Override
  public String getCacheFileName()
  {
    // Name of the cache file for course categories, paired with the cache data type returned
    // below.
    return "gateway_categories.db";
  }

  protected UnmarshallSelectQuery getLoadRoleAssociationQuery(Id id)
  {
    return new LoadRoleAssociations(id);
  }

  protected UnmarshallSelectQuery getLoadRoleAssociationListQuery(List<BbCourseCategory> list)
  {
    return new LoadRoleAssociationsForList(list);
  }

  protected DbObjectMap getObjectMap()
  {
    return CourseCategoryDbMap.MAP;
  }

  protected String getCacheDataType()
  {
    return CourseCategoryDbLoader.TYPE;
  }

  protected CategoryDbQuery getBaseQuery()
  {
    // COURSE_TYPE restricts the shared category query to course categories.
    return new CategoryDbQuery(COURSE_TYPE);
  }

  private static final class LoadRoleAssociations extends UnmarshallSelectQuery
  {
    Id _id;

    /**
     * Only these three role properties are selected and mapped into the nested portalRole.
     */
    String[] _roleFields = new String[] { "id", "RoleID", "RoleName" };
    
    /**
     * Class constructor specifying the DB identifier for CourseCategory whose
     * role associations are returned.
     * @param id the CourseCategory identifier
     */
    LoadRoleAssociations(Id id)
    {
      _id = id;
    }

    /**
     * Field initializers run in textual order, so _roleFields above is already set here. Moving
     * this line above it would hand the filtered map a null field list.
     */
    private final FilteredDbObjectMap _roleMap =
        new FilteredDbObjectMap(PortalRoleDbMap.MAP, _roleFields);

    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um =
          new DbBbObjectMapUnmarshaller(CategoryRoleAssociationDbMap.GC_MAP,
              "gcr");
      // Columns read under alias ir fill the nested portalRole property of each association row
      // read under alias gcr.
      um.addNestedMapping("portalRole", _roleMap, "ir");
      return um;
    }

    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      // The single placeholder is the category key, and the join keeps only associations whose
      // role row exists.
      sql
          .append("select ")
          .append(
              CategoryRoleAssociationDbMap.GC_MAP.getSelectColumnListSql("gcr"))
          .append(", ").append(_roleMap.getSelectColumnListSql("ir")).append(
              " from gateway_categories_roles gcr, institution_roles ir ")
          .append(
              " where gcr.gateway_categories_pk1 = ? and gcr.institution_roles_pk1 = ir.pk1");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Binds the category Id to parameter 1, the only placeholder.
      Bb5Util.setId(stmt, 1, _id);
      return stmt;
    }

  }

  private static final class LoadRoleAssociationsForList extends
      UnmarshallSelectQuery
  {

    List<BbCourseCategory> _list = null;

    FilteredDbObjectMap _roleMap = null;

    String[] _roleFields = new String[] { "id", "RoleID", "RoleName" };

    LoadRoleAssociationsForList(List<BbCourseCategory> list)
    {
      _list = list;
      // Built in the constructor, which runs after the _roleFields initializer, so the field list
      // is already set.
      _roleMap = new FilteredDbObjectMap(PortalRoleDbMap.MAP, _roleFields);
    }

    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um =
          new DbBbObjectMapUnmarshaller(CategoryRoleAssociationDbMap.GC_MAP,
              "gcr");
      um.addNestedMapping("portalRole", _roleMap, "ir");
      return um;
    }

    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();

      sql.append("SELECT "
          + CategoryRoleAssociationDbMap.GC_MAP.getSelectColumnListSql("gcr")
          + ",");
      sql.append("       "
          + _roleMap.getSelectColumnListSql("ir"));
      // Table names come from the object maps, using the same aliases that the WHERE clause refers
      // to.
      sql.append("  FROM "
          + CourseCategoryDbMap.MAP.getTableName("gc") + ",");
      sql.append("       "
          + CategoryRoleAssociationDbMap.GC_MAP.getTableName("gcr") + ",");
      sql.append("       "
          + PortalRoleDbMap.MAP.getTableName("ir"));
      sql.append(" WHERE gc.pk1 = gcr.gateway_categories_pk1");
      sql.append("       AND gcr.institution_roles_pk1 = ir.pk1");
      
      // With an empty list no IN clause is added, so the query returns role associations for every
      // course category.
      if (_list.size() > 0)
      {
        sql.append(" AND gc.pk1 IN ( ");
        // Adds one placeholder per category; for example, three categories give IN ( ?, ?, ? ).
        for (int i = 0; i < _list.size(); i++)
        {
          sql.append((i > 0 ? ", ?" : "?"));
        }
        sql.append(" )");
      }
      
      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // Parameter indexes start at 1 and follow list order, matching the placeholders. An empty
      // list binds nothing.
      for (int i = 0; i < _list.size(); i++)
      {
        Bb5Util.setId(stmt, i + 1, _list.get(i).getId());
      }
      return stmt;
    }

  }
}
