/*
 * Reads the group entries of an ACL criteria's access list from avl_acl_group through
 * ACLGroupPredicateDbMap. It returns either every entry of one criteria or the single entry for a
 * criteria and group pair.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLGroupPredicateDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Loads ACLGroupPredicate rows from avl_acl_group, in id order.
 */
public class ACLGroupPredicateDbLoaderImpl extends NewBaseDbLoader<ACLGroupPredicate> implements ACLGroupPredicateDbLoader
{
  @Override
  public List<ACLGroupPredicate> loadByCriteriaId(Id criteriaId) throws PersistenceException
  {
    // Delegates with a null connection to the connection-taking overload.
    return loadByCriteriaId(criteriaId, null);
  }

  @Override
  public List<ACLGroupPredicate> loadByCriteriaId(Id criteriaId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ACLGroupPredicateDbMap.MAP);
    query.addWhere("CriteriaId", criteriaId);
    // Sorting on pk1 gives a stable list order, so repeated loads of the same criteria return
    // entries in the same sequence.
    query.addOrderBy("id");
    return super.loadList(query, con);
  }

  @Override
  public ACLGroupPredicate loadByCriteriaIdAndGroupId(Id criteriaId, Id groupId)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ACLGroupPredicateDbMap.MAP);
    query.addWhere("CriteriaId", criteriaId);
    query.addWhere("GroupId", groupId);
    // Both conditions apply, so a group listed under another criteria is not found. Uses
    // loadObject, so this lookup yields one predicate and declares KeyNotFoundException.
    return super.loadObject(query, null);
  }
}
