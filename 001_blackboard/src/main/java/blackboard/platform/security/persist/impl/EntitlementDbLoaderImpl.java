/*
 * Collects the entitlements of a course role or a system role into an Entitlements object. Course
 * roles go through CourseRoleEntitlementDbMap and loadList, wrapping each grant's uid in an
 * Entitlement. System roles run fixed SQL through JdbcQueryHelper and read column 1. A role with
 * no rows yields an empty Entitlements.
 */
package blackboard.platform.security.persist.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.EntitlementDbLoader;

/**
 * Loads the entitlements of course roles (course_role_entitlement) and system roles
 * (system_role_entitlement).
 */
public class EntitlementDbLoaderImpl extends NewBaseDbLoader<RoleEntitlement> implements EntitlementDbLoader
{
  /**
   * The single placeholder takes the system role's identifier, the value stored in the system_role
   * column.
   */
  private static final String SYSTEM_ROLE_SQL =
      "SELECT entitlement_uid FROM system_role_entitlement WHERE system_role = ?";

  @Override
  public Entitlements loadByCourseRole(CourseMembership.Role role)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseRoleEntitlementDbMap.MAP);
    query.addWhere("roleIdentifier", role.getIdentifier());
    Entitlements result = new Entitlements();
    try
    {
      // Each grant contributes one Entitlement built from its uid.
      for (RoleEntitlement grant : loadList(query, null))
      {
        result.add(new Entitlement(grant.getEntitlementUid()));
      }
    }
    catch (PersistenceException e)
    {
      // A checked failure is rethrown unchecked with the role identifier, because the interface
      // methods declare no checked exceptions.
      throw new PersistenceRuntimeException("Unable to load the entitlements of course role " + role.getIdentifier(), e);
    }
    return result;
  }

  @Override
  public Entitlements loadBySystemRole(SystemRole role)
  {
    Entitlements result = new Entitlements();
    // try-with-resources closes the helper after reading, also when binding or executing throws.
    try (JdbcQueryHelper query = new JdbcQueryHelper(SYSTEM_ROLE_SQL))
    {
      query.setString(1, role.getIdentifier());
      query.executeQuery();
      while (query.next())
      {
        result.add(new Entitlement(query.getString(1)));
      }
    }
    return result;
  }
}
