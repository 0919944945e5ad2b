/*
 * Writes criteria rows to avl_crit through AvailabilityCriteriaDbMap. A delete cascades by hand:
 * it clears the criteria's user, group and institution role entries from their tables and then
 * removes the criteria row. All four statements use the caller's connection argument.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;

/**
 * Stores availability criteria in avl_crit; deleting a criteria first deletes the user, group and
 * institution role entries of its access list.
 */
public class AvailabilityCriteriaDbPersisterImpl extends NewBaseDbPersister<AvailabilityCriteria> implements
    AvailabilityCriteriaDbPersister
{
  @Override
  public void persist(AvailabilityCriteria criteria) throws ValidationException, PersistenceException
  {
    persist(criteria, null);
  }

  @Override
  public void persist(AvailabilityCriteria criteria, Connection con) throws ValidationException, PersistenceException
  {
    // Saving is left to the base persister with the criteria map; the access-list entries are not
    // written here and are saved separately through their own persisters.
    super.doPersist(AvailabilityCriteriaDbMap.MAP, criteria, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Child rows go first so no access-list entry is left naming a criteria that no longer exists.
    // Each map is filtered on its own "CriteriaId" column.
    for (DbObjectMap map : new DbObjectMap[] { ACLUserPredicateDbMap.MAP, ACLGroupPredicateDbMap.MAP,
                                               ACLPortalRolePredicateDbMap.MAP })
    {
      SimpleDeleteQuery predicates = new SimpleDeleteQuery(map);
      predicates.addWhere("CriteriaId", id);
      super.runQuery(predicates, con);
    }
    // Runs last, after all three access-list tables have been cleared for this id.
    SimpleDeleteQuery query = new SimpleDeleteQuery(AvailabilityCriteriaDbMap.MAP);
    query.addWhere("id", id);
    super.runQuery(query, con);
  }
}
