/*
 * Writes and deletes rows of avl_acl_group through ACLGroupPredicateDbMap. Each overload without a
 * Connection forwards to its partner with null, so all work funnels through the two
 * connection-taking methods.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLGroupPredicateDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;

import java.sql.Connection;

/**
 * Stores ACLGroupPredicate rows in avl_acl_group.
 */
public class ACLGroupPredicateDbPersisterImpl extends NewBaseDbPersister<ACLGroupPredicate> implements ACLGroupPredicateDbPersister
{
  @Override
  public void persist(ACLGroupPredicate predicate) throws ValidationException, PersistenceException
  {
    persist(predicate, null);
  }

  @Override
  public void persist(ACLGroupPredicate predicate, Connection con) throws ValidationException, PersistenceException
  {
    // Saving is left entirely to the base persister with this map; there is no validation of the
    // criteria or group ids here.
    super.doPersist(ACLGroupPredicateDbMap.MAP, predicate, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(ACLGroupPredicateDbMap.MAP);
    // Matches only pk1, so exactly one access-list entry can go; the criteria and any sibling
    // entries stay. A whole list is removed through AvailabilityCriteriaDbPersisterImpl.deleteById
    // instead.
    query.addWhere("id", id);
    super.runQuery(query, con);
  }
}
