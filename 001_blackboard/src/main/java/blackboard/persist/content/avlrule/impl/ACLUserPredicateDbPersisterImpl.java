/*
 * Writes and deletes rows of avl_acl_user through ACLUserPredicateDbMap. The overloads without a
 * Connection forward null to their partners, so all work goes through the connection-taking pair.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.ACLUserPredicateDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;

import java.sql.Connection;

/**
 * Stores ACLUserPredicate rows in avl_acl_user.
 */
public class ACLUserPredicateDbPersisterImpl extends NewBaseDbPersister<ACLUserPredicate> implements ACLUserPredicateDbPersister
{
  @Override
  public void persist(ACLUserPredicate predicate) throws ValidationException, PersistenceException
  {
    persist(predicate, null);
  }

  @Override
  public void persist(ACLUserPredicate predicate, Connection con) throws ValidationException, PersistenceException
  {
    // Saving is handed to the base persister with this map; no check here that the user or
    // criteria exists.
    super.doPersist(ACLUserPredicateDbMap.MAP, predicate, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(ACLUserPredicateDbMap.MAP);
    // Matches pk1 only, so one entry is removed and the owning criteria and its other entries
    // remain. A whole list goes through AvailabilityCriteriaDbPersisterImpl.deleteById.
    query.addWhere("id", id);
    super.runQuery(query, con);
  }
}
