/*
 * Column mapping shared by the user-entry loader and persister. Their addWhere calls use the
 * logical names "id" and "CriteriaId" defined here.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Maps {@link ACLUserPredicate} to avl_acl_user: one row per entry of an ACL criteria's access list.
 */
public class ACLUserPredicateDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(ACLUserPredicate.class, "avl_acl_user");

  static
  {
    MAP.addMapping(new IdMapping("id", ACLUserPredicate.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // "CriteriaId" is the name AvailabilityCriteriaDbPersisterImpl deletes on for every
    // access-list map, so it must match the group and role maps.
    MAP.addMapping(new IdMapping("CriteriaId", AvailabilityCriteria.DATA_TYPE, "avl_crit_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    // users_pk1 is bound as a User id.
    MAP.addMapping(new IdMapping("UserId", User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
