/*
 * Maps course_role_entitlement rows onto RoleEntitlement objects through a SimpleDbObjectMap. That
 * map gets and sets property values through RoleEntitlementValueHandler. Each mapping name
 * registered in the static block needs a matching case in both switch statements. A name without a
 * case fails with a PersistenceException naming the table. EntitlementDbLoaderImpl filters on
 * roleIdentifier, and CourseRoleDbLoaderImpl joins roleIdentifier to the course role's Identifier
 * and filters on entitlementUid.
 */
package blackboard.platform.security.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.SimpleDbObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.impl.mapping.ValueHandler;
import blackboard.platform.security.RoleEntitlement;

/**
 * Maps the grants of entitlements to course roles (table course_role_entitlement) onto
 * {@link RoleEntitlement}s: "roleIdentifier" is the course role's identifier (as in
 * course_users.role), "entitlementUid" the granted entitlement.
 */
public class CourseRoleEntitlementDbMap
{
  /** The course role entitlement map. */
  public static final DbObjectMap MAP = new SimpleDbObjectMap(RoleEntitlement.class, "course_role_entitlement",
                                                              new RoleEntitlementValueHandler());

  static
  {
    MAP.addMapping(new IdMapping("id", RoleEntitlement.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // course_role holds the role's identifier string, as in course_users.role, not a key of
    // course_roles.
    MAP.addMapping(new StringMapping("roleIdentifier", "course_role", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("entitlementUid", "entitlement_uid", Use.INPUT, Use.INPUT, false));
  }

  /**
   * Reads and writes the mapped properties through the RoleEntitlement accessors.
   */
  static class RoleEntitlementValueHandler implements ValueHandler
  {
    @Override
    public Object getTargetValue(Object target, DbObjectMap map, String mappingName) throws PersistenceException
    {
      // The target must be a RoleEntitlement; any other object fails with ClassCastException
      // before the switch.
      RoleEntitlement re = (RoleEntitlement) target;
      switch (mappingName)
      {
        case "id":
          return re.getId();
        case "roleIdentifier":
          return re.getRoleIdentifier();
        case "entitlementUid":
          // When the grant has no delegate this returns null without calling getEntitlementUid, so
          // entitlement_uid is written as null.
          return re.getDelegate() == null ? null : re.getEntitlementUid();
        default:
          // Reached for any name not registered in the static block.
          throw new PersistenceException("Unknown mapping " + mappingName + " of " + map.getTableName());
      }
    }

    @Override
    public void setTargetValue(Object target, DbObjectMap map, String mappingName, Object value)
        throws PersistenceException
    {
      RoleEntitlement re = (RoleEntitlement) target;
      switch (mappingName)
      {
        case "id":
          // The casts expect an Id for "id" and Strings for the other two names, matching the
          // mapping types registered above.
          re.setId((Id) value);
          break;
        case "roleIdentifier":
          re.setRoleIdentifier((String) value);
          break;
        case "entitlementUid":
          re.setEntitlementUid((String) value);
          break;
        default:
          throw new PersistenceException("Unknown mapping " + mappingName + " of " + map.getTableName());
      }
    }
  }
}
