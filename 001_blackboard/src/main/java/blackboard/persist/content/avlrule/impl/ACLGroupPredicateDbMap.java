/*
 * Column mapping shared by the group-entry loader and persister. The logical names set here ("id",
 * "CriteriaId", "GroupId") are the keys those classes pass to addWhere.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.data.course.Group;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;

/**
 * Maps {@link ACLGroupPredicate} to avl_acl_group: one row per entry of an ACL criteria's access list.
 */
public class ACLGroupPredicateDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(ACLGroupPredicate.class, "avl_acl_group");

  static
  {
    MAP.addMapping(new IdMapping("id", ACLGroupPredicate.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    // "CriteriaId" is also what AvailabilityCriteriaDbPersisterImpl deletes on for all three
    // access-list maps, so this name must stay the same in each of them.
    MAP.addMapping(new IdMapping("CriteriaId", AvailabilityCriteria.DATA_TYPE, "avl_crit_pk1", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("GroupId", Group.DATA_TYPE, "groups_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
