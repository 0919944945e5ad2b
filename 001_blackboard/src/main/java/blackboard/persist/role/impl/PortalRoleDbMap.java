/*
 * Builds the table mapping that ties each PortalRole property to an institution_roles column;
 * persisters and delete queries use it to generate SQL. Each mapping gives the property name, the
 * column, two Use values and flags. The id column pk1 is the only one with Use.OUTPUT, and
 * modifiedDate the only one with Use.NONE in both places.
 */
package blackboard.persist.role.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps {@link PortalRole} (institution role) to the institution_roles table. Users point at their
 * primary role through users.institution_roles_pk1.
 */
public class PortalRoleDbMap
{
  /**
   * MAP is filled in by the static block below, and Java runs that block before any outside code
   * can read MAP, so readers always see every mapping.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(PortalRole.class, "institution_roles");

  static
  {
    // The property names are the keys that queries refer to: PortalRoleDbPersisterImpl filters its
    // delete on "id" and "IsRemovable", so renaming either one breaks that delete.
    MAP.addMapping(new IdMapping("id", PortalRole.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    MAP.addMapping(new StringMapping("RoleID", "role_id", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("RoleName", "role_name", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new BooleanMapping("IsRemovable", "removable_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsGuest", "guest_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsSelfSelectable", "self_selectable_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Use.INPUT, Use.INPUT, false));
  }
}
