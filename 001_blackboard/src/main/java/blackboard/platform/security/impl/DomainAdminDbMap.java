/*
 * Describes how DomainAdmin objects map to columns of domain_admin: a generated id, the domain and
 * user ids, and the system role identifier; DomainManagerImpl queries these rows by domainId,
 * userId and roleId.
 */
package blackboard.platform.security.impl;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainAdmin;

/**
 * Maps {@link DomainAdmin}s to the domain_admin table: one row per user, domain and system role.
 */
public final class DomainAdminDbMap
{
  /** The domain admin map. */
  public static final DbObjectMap MAP = new DbBbObjectMap(DomainAdmin.class, "domain_admin");

  static
  {
    MAP.addMapping(new IdMapping("id", DomainAdmin.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("domainId", Domain.DATA_TYPE, "domain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("userId", User.DATA_TYPE, "user_pk1", Use.INPUT, Use.INPUT, false));
    // The role is stored as its string identifier rather than an Id, so lookups by role use
    // SystemRole.getIdentifier().
    MAP.addMapping(new StringMapping("roleId", "system_role", Use.INPUT, Use.INPUT, false));
  }

  private DomainAdminDbMap()
  {
  }
}
