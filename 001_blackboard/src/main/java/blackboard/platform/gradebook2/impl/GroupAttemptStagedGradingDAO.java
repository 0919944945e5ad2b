/*
 * Reads and deletes staged grading rows that belong to group attempts, using the SimpleDAO support
 * layer. Lookups by attempt or grader build a SimpleSelectQuery with column filters. Lookups,
 * counts and deletes that span a whole gradable item run named external queries, with item, grader
 * or attempt ids bound as values. The needs-grading loader installs its own result handler so that
 * it collects only ids instead of mapped objects. No state is kept between calls.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.log.LogServiceFactory;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupAttemptStagedGradingDAO extends SimpleDAO<GroupAttemptStagedGrading>
{
  private GroupAttemptStagedGradingDAO()
  {
    super(GroupAttemptStagedGrading.class, "Grade");
  }

  public static GroupAttemptStagedGradingDAO get()
  {
    // Each call builds a new DAO instance; nothing is cached.
    return new GroupAttemptStagedGradingDAO();
  }

  /**
   * Filters on both the attempt id and pendingAnonymous true. Returns null instead of throwing
   * when load reports KeyNotFoundException.
   */
  public GroupAttemptStagedGrading loadAnonymousRowByAttemptId(Id groupAttemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    q.addWhere("pendingAnonymous", Boolean.TRUE);

    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException ex)
    {
      return null;
    }
  }

  /**
   * Selects the rows for the attempt whose pendingAnonymous is false, which are the rows
   * loadAnonymousRowByAttemptId does not return.
   */
  public List<GroupAttemptStagedGrading> loadAllButAnonymousRowByAttemptId(Id groupAttemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    q.addWhere("pendingAnonymous", Boolean.FALSE);

    return getDAOSupport().loadList(q);
  }

  /**
   * Returns null when the grader has no row for this attempt; any other exception from load
   * propagates to the caller.
   */
  public GroupAttemptStagedGrading loadByAttemptAndGrader(Id groupAttemptId, Id graderUserId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    q.addWhere("graderUserId", graderUserId);

    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException ex)
    {
      // no row for this grader
    }

    return null;
  }

  public List<GroupAttemptStagedGrading> loadByGroupAttemptId(Id groupAttemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    return getDAOSupport().loadList(q);
  }

  public List<GroupAttemptStagedGrading> loadByGradableItemId(Id gradableItemId, boolean anonymous)
  {
    // The anonymous flag is bound as the string "Y" or "N" rather than as a boolean.
    String queryName = "gradebook2/gradebook/gradebook.get_group_attempt_staged_grading_by_item";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());
    query.setValue("item_id", gradableItemId);
    query.setValue("anonymous", new StringWrapper(anonymous ? "Y" : "N", false));

    return getDAOSupport().loadList(query);
  }

  public List<Id> loadNeedsGradingByItemIdAndGrader(Id gradableItemId, Id graderUserId)
  {
    String queryName = "gradebook2/gradebook/gradebook.load_group_staged_needs_grading_attempts_by_item_and_grader";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());
    query.setValue("item_id", gradableItemId);
    query.setValue("grader_user_id", graderUserId);

    // Sets the staged_table_alias variable of the named query to gasg; the matching delete below
    // sets the same value.
    query.setVariable("staged_table_alias", "gasg");

    final List<Id> stagedAttemptIds = new ArrayList<Id>();

    // The handler reads column 1 of each result row as an Id of the staged grading data type and
    // adds it to the captured stagedAttemptIds list. It returns an empty list because the caller
    // reads the captured list, not the handler's result.
    query.setResultHandler(new ExternalSelectQuery.ResultHandler()
    {
      @Override
      public List<GroupAttemptStagedGrading> handleResult(SelectQuery selectQuery, ResultSet resultSet)
      {
        JdbcQueryHelper resultSetHelper = new JdbcQueryHelper(resultSet);

        while (resultSetHelper.next())
        {
          stagedAttemptIds.add(resultSetHelper.getId(1, GroupAttemptStagedGrading.DATA_TYPE));
        }

        // Only the ids are collected; no items are built.
        return Collections.emptyList();
      }
    });

    try
    {
      // A PersistenceException is logged and not rethrown, so the caller gets whatever ids were
      // collected before the failure, possibly none.
      query.run();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load staged group attempt ids", e);
    }

    return stagedAttemptIds;
  }

  public void deleteNeedsGradingByItemIdAndGrader(Id gradableItemId, Id graderUserId)
  {
    String queryName = "gradebook2/gradebook/gradebook.delete_group_staged_needs_grading_attempts_by_item_and_grader";
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(queryName, getDAOSupport().getMap());
    query.setValue("item_id", gradableItemId);
    query.setValue("grader_user_id", graderUserId);

    query.setVariable("staged_table_alias", "gasg");

    // Runs the named modification query through the DAO support delete, scoped to the given item
    // and grader.
    getDAOSupport().delete(query);
  }

  public boolean isAllCompletedForGroupAttempt(Id groupAttemptId)
  {
    String queryName = "gradebook2/gradebook/gradebook.count_not_completed_staged_by_group_attempt";
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());
    query.setValue("group_attempt_id", groupAttemptId);
    // The named query counts not-completed staged rows for the attempt. The method is true only
    // when that count is zero; for example, two open grader rows give false.
    Long notCompleted = ExternalQueryPatterns.getFirstLong(query, 1L);
    return (notCompleted == 0);
  }

  /**
   * Removes every staged row the named query matches for the item, limited by the anonymous flag
   * bound as "Y" or "N".
   */
  public void deleteByGradableItemId(Id gradableItemId, boolean anonymous)
  {
    String queryName = "gradebook2/gradebook/gradebook.delete_group_staged_attempts_by_item";
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(queryName, getDAOSupport().getMap());
    query.setValue("item_id", gradableItemId);
    query.setValue("anonymous", new StringWrapper(anonymous ? "Y" : "N", false));

    getDAOSupport().delete(query);
  }
}
