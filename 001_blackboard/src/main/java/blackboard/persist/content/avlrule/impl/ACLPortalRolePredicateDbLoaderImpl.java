/*
 * Reads the institution role entries of an ACL criteria's access list from avl_acl_role through
 * ACLPortalRolePredicateDbMap. Only a by-criteria listing is offered, with no single-role lookup
 * like the group loader's.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLPortalRolePredicate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLPortalRolePredicateDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Loads ACLPortalRolePredicate rows from avl_acl_role, in id order.
 */
public class ACLPortalRolePredicateDbLoaderImpl extends NewBaseDbLoader<ACLPortalRolePredicate> implements ACLPortalRolePredicateDbLoader
{
  @Override
  public List<ACLPortalRolePredicate> loadByCriteriaId(Id criteriaId) throws PersistenceException
  {
    // Delegates with a null connection to the overload below.
    return loadByCriteriaId(criteriaId, null);
  }

  @Override
  public List<ACLPortalRolePredicate> loadByCriteriaId(Id criteriaId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ACLPortalRolePredicateDbMap.MAP);
    query.addWhere("CriteriaId", criteriaId);
    // Ordering by pk1 keeps the list sequence stable across loads of the same criteria.
    query.addOrderBy("id");
    return super.loadList(query, con);
  }
}
