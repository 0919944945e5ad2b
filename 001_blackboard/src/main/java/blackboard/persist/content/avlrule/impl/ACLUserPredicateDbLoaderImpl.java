/*
 * Reads the user entries of an ACL criteria's access list from avl_acl_user through
 * ACLUserPredicateDbMap. It returns every entry of one criteria, with no single-user lookup.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLUserPredicateDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Loads ACLUserPredicate rows from avl_acl_user, in id order.
 */
public class ACLUserPredicateDbLoaderImpl extends NewBaseDbLoader<ACLUserPredicate> implements ACLUserPredicateDbLoader
{
  @Override
  public List<ACLUserPredicate> loadByCriteriaId(Id criteriaId) throws PersistenceException
  {
    // Delegates with a null connection to the overload below.
    return loadByCriteriaId(criteriaId, null);
  }

  @Override
  public List<ACLUserPredicate> loadByCriteriaId(Id criteriaId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ACLUserPredicateDbMap.MAP);
    query.addWhere("CriteriaId", criteriaId);
    // Ordering by pk1 keeps the sequence of entries stable across repeated loads.
    query.addOrderBy("id");
    return super.loadList(query, con);
  }
}
