package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;

import java.util.List;

/**
 * Data access for the staged grading rows of user attempts: one row per delegated grader, plus an
 * optional row flagged pending anonymous that holds the grade given while the column was anonymous.
 */
public class AttemptStagedGradingDAO extends SimpleDAO<AttemptStagedGrading>
{
  /**
   * Fragment with a leading space, appended right after "AND". Its one parameter is the column id
   * and is always the last one bound, at index 2 or 3.
   */
  private static final String ITEM_ATTEMPTS =
      " attempt_pk1 IN (SELECT a.pk1 FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1"
      + " WHERE g.gradebook_main_pk1 = ?)";

  /**
   * A null status counts as not completed: "status <> ?" alone is not true for NULL, so those rows
   * would otherwise be missed. The pending anonymous row is never counted.
   */
  private static final String COUNT_NOT_COMPLETED =
      "SELECT COUNT(*) FROM attempt_staged_grading WHERE attempt_pk1 = ? AND pending_anonymous_ind = 'N'"
      + " AND (status IS NULL OR status <> ?)";

  private static final String NEEDS_GRADING_BY_ITEM_AND_GRADER =
      "SELECT pk1 FROM attempt_staged_grading WHERE grader_user_pk1 = ? AND status = ? AND" + ITEM_ATTEMPTS;

  private static final String DELETE_NEEDS_GRADING_BY_ITEM_AND_GRADER =
      "DELETE FROM attempt_staged_grading WHERE grader_user_pk1 = ? AND status = ? AND" + ITEM_ATTEMPTS;

  private static final String IDS_BY_ITEM =
      "SELECT pk1 FROM attempt_staged_grading WHERE pending_anonymous_ind = ? AND" + ITEM_ATTEMPTS;

  private static final String DELETE_BY_ITEM =
      "DELETE FROM attempt_staged_grading WHERE pending_anonymous_ind = ? AND" + ITEM_ATTEMPTS;

  private static final String UPDATE_SCORE = "UPDATE attempt_staged_grading SET score = ? WHERE pk1 = ?";

  private AttemptStagedGradingDAO()
  {
    super(AttemptStagedGrading.class, "Grade");
  }

  public static AttemptStagedGradingDAO get()
  {
    return new AttemptStagedGradingDAO();
  }

  /**
   * @return the grader's row for the attempt, or null when the grader has none
   */
  public AttemptStagedGrading loadByAttemptAndGrader(Id attemptId, Id graderUserId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("attemptId", attemptId);
    q.addWhere("graderUserId", graderUserId);
    // Only grader rows match, so the pending anonymous row is never returned here even if it has
    // the same grader id.
    q.addWhere("pendingAnonymous", Boolean.FALSE);
    return loadOrNull(q);
  }

  /**
   * @return the row flagged pending anonymous for the attempt, or null when there is none
   */
  public AttemptStagedGrading loadAnonymousRowByAttemptId(Id attemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("attemptId", attemptId);
    q.addWhere("pendingAnonymous", Boolean.TRUE);
    return loadOrNull(q);
  }

  /**
   * @return every staged row of the attempt
   */
  public List<AttemptStagedGrading> loadByAttemptId(Id attemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("attemptId", attemptId);
    // Includes the pending anonymous row, when the attempt has one.
    return getDAOSupport().loadList(q);
  }

  /**
   * @return true when every grader's row of the attempt is completed (the anonymous row not counted)
   */
  public boolean isAllCompletedForAttempt(Id attemptId)
  {
    Long notCompleted = new JdbcQueryHelper(COUNT_NOT_COMPLETED).setId(1, attemptId)
        .setInt(2, AttemptStatus.COMPLETED.getDbIntValue()).getFirstLong(1L);
    // An attempt with no grader rows gives a count of 0 and so counts as all completed.
    return notCompleted != null && notCompleted == 0;
  }

  /**
   * @return the ids of the grader's rows on the item that still need grading
   */
  public List<Id> loadNeedsGradingByItemIdAndGrader(Id gradableItemId, Id graderUserId)
  {
    // Bind order follows the SQL: grader at 1, status at 2, then the column id used by the
    // fragment at 3.
    return new JdbcQueryHelper(NEEDS_GRADING_BY_ITEM_AND_GRADER).setId(1, graderUserId)
        .setInt(2, AttemptStatus.NEEDS_GRADING.getDbIntValue()).setId(3, gradableItemId)
        .getAllIds(AttemptStagedGrading.DATA_TYPE);
  }

  /**
   * Deletes the grader's rows on the item that still need grading.
   */
  public void deleteNeedsGradingByGradableItemAndGrader(Id gradableItemId, Id graderUserId)
  {
    new JdbcQueryHelper(DELETE_NEEDS_GRADING_BY_ITEM_AND_GRADER).setId(1, graderUserId)
        .setInt(2, AttemptStatus.NEEDS_GRADING.getDbIntValue()).setId(3, gradableItemId).executeUpdate();
  }

  /**
   * @param anonymous true for the rows flagged pending anonymous, false for the graders' rows
   * @return the staged rows of every attempt on the item
   */
  public List<AttemptStagedGrading> loadByGradableItemId(Id gradableItemId, boolean anonymous)
  {
    // Ids are found by SQL first, then the full rows are loaded by id.
    List<Id> ids = new JdbcQueryHelper(IDS_BY_ITEM).setYesNo(1, anonymous).setId(2, gradableItemId)
        .getAllIds(AttemptStagedGrading.DATA_TYPE);
    return loadByIds(ids);
  }

  /**
   * @param anonymous true for the rows flagged pending anonymous, false for the graders' rows
   */
  public void deleteByGradableItemId(Id gradableItemId, boolean anonymous)
  {
    new JdbcQueryHelper(DELETE_BY_ITEM).setYesNo(1, anonymous).setId(2, gradableItemId).executeUpdate();
  }

  /**
   * Writes only the score of the row, after the column's schema changed.
   */
  public void updateScoreForColumnSchemaChange(AttemptStagedGrading staged)
  {
    // Only the score column is written; any other change held in the object is not stored.
    new JdbcQueryHelper(UPDATE_SCORE).setBigDecimal(1, staged.getScoreBigDecimal()).setId(2, staged.getId())
        .executeUpdate();
  }

  private AttemptStagedGrading loadOrNull(SimpleSelectQuery q)
  {
    try
    {
      // A missing row comes back as KeyNotFoundException and is turned into null.
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }
}
