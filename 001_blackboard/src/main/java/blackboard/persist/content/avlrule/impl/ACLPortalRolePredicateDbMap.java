/*
 * Column mapping for institution role entries of a criteria's access list. The loader filters on
 * the "CriteriaId" name defined here.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.ACLPortalRolePredicate;
import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Maps {@link ACLPortalRolePredicate} to avl_acl_role: one row per entry of an ACL criteria's access list.
 */
public class ACLPortalRolePredicateDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(ACLPortalRolePredicate.class, "avl_acl_role");

  static
  {
    MAP.addMapping(new IdMapping("id", ACLPortalRolePredicate.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // AvailabilityCriteriaDbPersisterImpl deletes on "CriteriaId" across the user, group and role
    // maps, so all three must keep this name.
    MAP.addMapping(new IdMapping("CriteriaId", AvailabilityCriteria.DATA_TYPE, "avl_crit_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    // The column institution_roles_pk1 is read and written as a PortalRole id.
    MAP.addMapping(new IdMapping("PortalRoleId", PortalRole.DATA_TYPE, "institution_roles_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
