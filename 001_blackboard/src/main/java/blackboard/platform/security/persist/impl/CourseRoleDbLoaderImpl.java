/*
 * Implements the course role loader with queries built on CourseRoleDbMap. The identifier lookups
 * go through loadObject and yield one role. The list methods go through loadList and order by
 * SortOrder. loadByCourseRole delegates to loadByIdentifier. loadWithEntitlement inner-joins the
 * grant table on the role identifier so it can filter by entitlement.
 */
package blackboard.platform.security.persist.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleJoinQuery.JoinType;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;

import java.util.List;

/**
 * Loads course roles from course_roles.
 */
public class CourseRoleDbLoaderImpl extends NewBaseDbLoader<CourseRole> implements CourseRoleDbLoader
{
  /**
   * Alias for course_roles in the join query; the SortOrder ordering and the loaded columns refer
   * to this side.
   */
  private static final String ROLE_ALIAS = "r";
  /**
   * Alias for course_role_entitlement, used both in the join and in the criteria builder, so the
   * entitlement filter applies to grant rows and not to role rows.
   */
  private static final String GRANT_ALIAS = "e";

  @Override
  public CourseRole loadByIdentifier(String identifier) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleDbMap.MAP);
    query.addWhere("Identifier", identifier);
    return loadObject(query, null);
  }

  @Override
  public CourseRole loadByCourseRole(CourseMembership.Role role) throws KeyNotFoundException, PersistenceException
  {
    // No separate query: a membership role whose identifier is "P" loads the course_roles row
    // whose course_role column is "P".
    return loadByIdentifier(role.getIdentifier());
  }

  @Override
  public List<CourseRole> loadAll() throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleDbMap.MAP);
    query.addOrderBy("SortOrder", true);
    return loadList(query, null);
  }

  @Override
  public List<CourseRole> loadRemovable() throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleDbMap.MAP);
    // Keeps only rows with removable_ind set, which the interface describes as the custom roles.
    query.addWhere("IsRemovable", Boolean.TRUE);
    query.addOrderBy("SortOrder", true);
    return loadList(query, null);
  }

  @Override
  public List<CourseRole> loadWithEntitlement(String entitlementUid) throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(CourseRoleDbMap.MAP, ROLE_ALIAS);
    // The join matches the grant's roleIdentifier (its course_role column) to the role's
    // Identifier (also course_role), so roles are linked by identifier string and not by pk1;
    // roles with no matching grant are dropped by the inner join.
    query.addJoin(JoinType.Inner, CourseRoleEntitlementDbMap.MAP, GRANT_ALIAS, "roleIdentifier", "Identifier", false);
    Criteria c = query.getCriteria();
    c.add(c.createBuilder(GRANT_ALIAS).equal("entitlementUid", entitlementUid));
    query.addOrderBy("SortOrder", true);
    return loadList(query, null);
  }
}
