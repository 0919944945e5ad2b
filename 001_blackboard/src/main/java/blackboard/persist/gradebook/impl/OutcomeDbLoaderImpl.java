/*
 * Loads outcomes (grades) through OutcomeDbMap by id, by course membership or by column. Each
 * outcome is then completed with its OutcomeDefinition and its Attempt array. Definitions come
 * from the loader registered as OutcomeDefinitionDbLoader.TYPE and are cached in a map that lives
 * for one call. Attempts take one query per outcome. The student-only variant loads the whole
 * column first, then keeps only the grades whose membership has role 'S'.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads outcomes (gradebook_grade rows) through OutcomeDbMap, each with its definition and its attempts.
 */
public class OutcomeDbLoaderImpl extends NewBaseDbLoader<Outcome> implements OutcomeDbLoader
{
  /**
   * Returns only the grade keys of the column whose course membership has role 'S'. The result
   * serves as a filter set and loads no outcomes.
   */
  private static final String STUDENT_GRADE_IDS =
      "SELECT g.pk1 FROM gradebook_grade g JOIN course_users cu ON cu.pk1 = g.course_users_pk1"
      + " WHERE g.gradebook_main_pk1 = ? AND cu.role = 'S'";

  @Override
  public Outcome loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public Outcome loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDbMap.MAP);
    query.addWhere("id", id);
    // A fresh map, since a single outcome has nothing to share.
    return fill(super.loadObject(query, con), new HashMap<>(), con);
  }

  @Override
  public List<Outcome> loadByCourseUserId(Id courseMembershipId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseUserId(courseMembershipId, null);
  }

  @Override
  public List<Outcome> loadByCourseUserId(Id courseMembershipId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDbMap.MAP);
    query.addWhere("courseMembershipId", courseMembershipId);
    return fill(super.loadList(query, con), con);
  }

  @Override
  public List<Outcome> loadByOutcomeDefinitionId(Id outcomeDefinitionId) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByOutcomeDefinitionId(outcomeDefinitionId, null);
  }

  @Override
  public List<Outcome> loadByOutcomeDefinitionId(Id outcomeDefinitionId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDbMap.MAP);
    query.addWhere("outcomeDefinitionId", outcomeDefinitionId);
    // Every grade here belongs to one column, so its definition is loaded once for the whole list.
    return fill(super.loadList(query, con), con);
  }

  @Override
  public List<Outcome> loadByOutcomeDefinitionIdOnlyStudents(Id outcomeDefinitionId, boolean onlyStudents)
      throws KeyNotFoundException, PersistenceException
  {
    // The full column is always loaded; the role filter is applied afterwards in memory.
    List<Outcome> outcomes = loadByOutcomeDefinitionId(outcomeDefinitionId, null);
    if (!onlyStudents)
    {
      return outcomes;
    }
    // A HashSet makes each membership test below constant time. The ids are built with
    // Outcome.DATA_TYPE so they can be matched against the loaded outcomes' ids.
    Set<Id> studentGradeIds = new HashSet<>(new JdbcQueryHelper(STUDENT_GRADE_IDS).setId(1, outcomeDefinitionId)
        .getAllIds(Outcome.DATA_TYPE));
    List<Outcome> result = new ArrayList<>();
    // Keeps the order of the loaded list. For example, if a column has grades A, B and C and only
    // A and C belong to students, the result is A, C.
    for (Outcome outcome : outcomes)
    {
      if (studentGradeIds.contains(outcome.getId()))
      {
        result.add(outcome);
      }
    }
    return result;
  }

  /** The outcomes of one column share its definition, which is loaded once. */
  private List<Outcome> fill(List<Outcome> outcomes, Connection con) throws PersistenceException
  {
    // Shared by the outcomes of this one list only; nothing is cached between calls.
    Map<Id, OutcomeDefinition> definitions = new HashMap<>();
    for (Outcome outcome : outcomes)
    {
      fill(outcome, definitions, con);
    }
    return outcomes;
  }

  /**
   * Gives a loaded outcome its definition (from the given ones, else loaded and added to them) and
   * its attempts, from which its score and grade are read.
   */
  private Outcome fill(Outcome outcome, Map<Id, OutcomeDefinition> definitions, Connection con)
      throws PersistenceException
  {
    Id definitionId = outcome.getOutcomeDefinitionId();
    // Uses containsKey rather than a null check, so a definition already found missing (stored as
    // null) is not looked up again for the next outcome.
    if (!definitions.containsKey(definitionId))
    {
      OutcomeDefinition definition = null;
      try
      {
        // Runs on the caller's connection when one was given.
        definition = ((OutcomeDefinitionDbLoader) getLoader(OutcomeDefinitionDbLoader.TYPE)).loadById(definitionId, con);
      }
      catch (KeyNotFoundException e)
      {
        // the column is deleted: its outcomes are still listed, without a definition
      }
      // Null is stored as a marker for a definition that could not be loaded.
      definitions.put(definitionId, definition);
    }
    // An outcome whose definition is missing keeps its place in the list, just without a
    // definition.
    if (definitions.get(definitionId) != null)
    {
      outcome.addOutcomeDefinition(definitions.get(definitionId));
    }
    // The attempts are read with AttemptDbMap through this loader's own loadList. The loop
    // therefore takes each element as Object and casts it to Attempt.
    SimpleSelectQuery query = new SimpleSelectQuery(AttemptDbMap.MAP);
    query.addWhere("outcomeId", outcome.getId());
    List<Attempt> attempts = new ArrayList<>();
    for (Object attempt : super.loadList(query, con))
    {
      attempts.add((Attempt) attempt);
    }
    // An outcome with no attempts gets an empty array, not null.
    outcome.setAttempts(attempts.toArray(new Attempt[0]));
    return outcome;
  }
}
