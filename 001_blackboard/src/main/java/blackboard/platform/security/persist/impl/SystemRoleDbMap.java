/*
 * Builds, when the class loads, the static map between SystemRole properties and system_roles
 * columns that SystemRoleDbLoaderImpl queries. Property names are the keys in where clauses, for
 * example "Identifier" for column system_role.
 */
package blackboard.platform.security.persist.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.SystemRole;

/**
 * Maps {@link SystemRole} attributes to the system_roles table. "Identifier" holds the value that
 * users store in users.system_role.
 */
public class SystemRoleDbMap
{
  /** The system role map. */
  public static final DbObjectMap MAP = new DbBbObjectMap(SystemRole.class, "system_roles");

  static
  {
    // pk1 is the only mapping here with Use.OUTPUT and Use.NONE; every other column uses Use.INPUT
    // for both.
    MAP.addMapping(new IdMapping("id", SystemRole.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new StringMapping("Identifier", "system_role", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Name", "name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false));
    // Same column name and property as in CourseRoleDbMap, but SystemRoleDbLoaderImpl has no query
    // that filters on it.
    MAP.addMapping(new BooleanMapping("IsRemovable", "removable_ind", Use.INPUT, Use.INPUT, false));
  }
}
