/*
 * Registers, when the class loads, the mappings from UserRole attributes to user_roles columns;
 * UserRoleDbLoaderImpl queries by these mapping names. Each row links a user (users_pk1) to an
 * institution role and a data source. pk1 is read back, and the other columns are written on
 * insert and update.
 */
package blackboard.persist.user.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.data.user.UserRole;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping.Use;

/**
 * Maps {@link UserRole} (a secondary institution role of a user) to user_roles. The primary role
 * is users.institution_roles_pk1 instead.
 */
public class UserRoleDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(UserRole.class, "user_roles");

  static
  {
    MAP.addMapping(new IdMapping("id", UserRole.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("PortalRoleId", PortalRole.DATA_TYPE, "institution_roles_pk1", Use.INPUT, Use.INPUT,
                                 false));
    MAP.addMapping(new IdMapping("DataSourceId", BbDataSource.DATA_TYPE, "data_src_pk1", Use.INPUT, Use.INPUT, false));
    // UserRoleDbLoaderImpl filters on this name with the value 0 when it lists a user's roles.
    MAP.addMapping(new IntegerMapping("RowStatus", "row_status", Use.INPUT, Use.INPUT, false));
  }
}
