/*
 * Builds, when the class loads, the static map between CourseRole properties and course_roles
 * columns. The loaders and the DAO hand this map to their queries. Its property names, such as
 * "Identifier", "IsRemovable" and "SortOrder", are the keys those queries filter and order by.
 */
package blackboard.platform.security.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.CourseRole;

/**
 * Maps {@link CourseRole} attributes to the course_roles table. "Identifier" holds the value that
 * course memberships store in course_users.role.
 */
public class CourseRoleDbMap
{
  /** The course role map. */
  public static final DbObjectMap MAP = new DbBbObjectMap(CourseRole.class, "course_roles");

  static
  {
    // pk1 is the only mapping here with Use.OUTPUT and Use.NONE; every other column uses Use.INPUT
    // for both.
    MAP.addMapping(new IdMapping("id", CourseRole.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // Column course_role is also the column name CourseRoleEntitlementDbMap maps as
    // roleIdentifier, which is what loadWithEntitlement joins on.
    MAP.addMapping(new StringMapping("Identifier", "course_role", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Name", "name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("CourseName", "course_name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("OrgName", "org_name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsRemovable", "removable_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsActAsInstructor", "act_as_instructor_ind", Use.INPUT, Use.INPUT, false));
    // The RoleAvailability constants passed here are the values the course_org_flag column is read
    // and written as.
    MAP.addMapping(new JavaEnumMapping<>("CourseOrgFlag", "course_org_flag", Use.INPUT, Use.INPUT,
                                         CourseRole.RoleAvailability.values()));
    // All three list methods of CourseRoleDbLoaderImpl order by this column.
    MAP.addMapping(new LongMapping("SortOrder", "sort_order", Use.INPUT, Use.INPUT, false));
  }
}
