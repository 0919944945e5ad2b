/*
 * Writes rule rows to avl_rule through AvailabilityRuleDbMap. Both delete paths remove criteria
 * rows in avl_crit before the rule rows they point at: deleteById works through mapped delete
 * queries, and deleteByContentId through raw SQL run by the update helper.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.AvailabilityRuleDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;

import java.sql.Connection;

/**
 * Stores availability rules in avl_rule. Deleting a rule first deletes its criteria from avl_crit.
 */
public class AvailabilityRuleDbPersisterImpl extends NewBaseDbPersister<AvailabilityRule> implements
    AvailabilityRuleDbPersister
{
  @Override
  public void persist(AvailabilityRule rule) throws ValidationException, PersistenceException
  {
    persist(rule, null);
  }

  @Override
  public void persist(AvailabilityRule rule, Connection con) throws ValidationException, PersistenceException
  {
    // Saving is handed to the base persister with the rule map; criteria are saved separately
    // through their own persister.
    super.doPersist(AvailabilityRuleDbMap.MAP, rule, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleDeleteQuery criteria = new SimpleDeleteQuery(AvailabilityCriteriaDbMap.MAP);
    // Removes every criteria whose "RuleId" is this rule before the rule row itself, so none is
    // left pointing at a missing rule.
    criteria.addWhere("RuleId", id);
    super.runQuery(criteria, con);

    SimpleDeleteQuery rule = new SimpleDeleteQuery(AvailabilityRuleDbMap.MAP);
    rule.addWhere("id", id);
    // Matches pk1 only, so just this rule goes, whatever its type.
    super.runQuery(rule, con);
  }

  @Override
  public void deleteByContentId(Id contentId) throws KeyNotFoundException, PersistenceException
  {
    deleteByContentId(contentId, null);
  }

  /** Deletes every rule of the content item, of every type, with their criteria. */
  @Override
  public void deleteByContentId(Id contentId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Must run before the rule delete: the subquery finds the rules through course_contents_pk1,
    // and once those rows are gone it would match nothing. For example, with rules 7 and 9 on the
    // item, criteria with avl_rule_pk1 7 or 9 go first, then both rule rows.
    update(con, "delete from avl_crit where avl_rule_pk1 in (select pk1 from avl_rule where course_contents_pk1 = ?)",
           contentId);
    update(con, "delete from avl_rule where course_contents_pk1 = ?", contentId);
  }

  /**
   * Each SQL string passed in has a single placeholder, so only position 1 is bound.
   */
  private static void update(Connection con, String sql, Id id)
  {
    // With a null connection the helper is built from the SQL alone; otherwise the statement runs
    // on the caller's connection.
    JdbcQueryHelper helper = (con == null) ? new JdbcQueryHelper(sql) : new JdbcQueryHelper(con, sql);
    helper.setId(1, id);
    helper.executeUpdate();
  }
}
