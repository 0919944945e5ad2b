/*
 * Builds the reconcile grades page from one query over a column's attempts, each joined with zero
 * or more provisional grades. The constructor folds the rows into one ReconcileGradesAttempt per
 * attempt, keeping the query's attempt-id order. The getters then read that finished list, and
 * getAttemptsToReconcile filters it by whether a reconciliation mode was set.
 */
package blackboard.platform.gradebook2.reconcile;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseAttempt;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.ReconciliationMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The reconcile grades page of a delegated-grading column: every attempt of the column with the
 * provisional (staged) grades its graders gave and, once reconciled, the final score and the mode
 * used. The attempts are loaded when the view is built.
 */
public class ReconcileGradesView
{
  /**
   * Returns one row per attempt and provisional grade. The left join keeps an attempt with no
   * staged grade as a single row with null staged columns. Staged rows whose pending_anonymous_ind
   * is not 'N' are left out.
   */
  private static final String LOAD =
      "SELECT a.pk1, a.group_attempt_pk1, g.course_users_pk1, cu.users_pk1, a.status, a.score, a.reconciliation_mode,"
      + " s.status, s.score, s.grader_user_pk1, s.instructor_comments, s.instructor_notes, s.override_ind"
      + " FROM attempt a"
      + " JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1"
      + " JOIN course_users cu ON cu.pk1 = g.course_users_pk1"
      + " LEFT JOIN attempt_staged_grading s ON s.attempt_pk1 = a.pk1 AND s.pending_anonymous_ind = 'N'"
      + " WHERE g.gradebook_main_pk1 = ?"
      + " ORDER BY a.pk1";

  private final GradableItem _gradableItem;
  private final List<ReconcileGradesAttempt> _attempts;

  /**
   * Loads the attempts of the column with their provisional grades.
   */
  public ReconcileGradesView(GradableItem gradableItem)
  {
    _gradableItem = gradableItem;
    // Insertion order keeps the ORDER BY a.pk1 order. With two graders, attempt 7 comes as two
    // rows: the first row builds the attempt, and both rows add a provisional grade.
    Map<Id, ReconcileGradesAttempt> attempts = new LinkedHashMap<>();
    new JdbcQueryHelper(LOAD).setId(1, gradableItem.getId()).forEach(row -> {
      Id attemptId = row.getId(1, AttemptDetail.DATA_TYPE);
      ReconcileGradesAttempt attempt = attempts.get(attemptId);
      if (attempt == null)
      {
        attempt = new ReconcileGradesAttempt(attemptId, row.getId(2, GroupAttempt.DATA_TYPE));
        attempt.setStudentCourseUsersId(row.getId(3, CourseMembership.DATA_TYPE));
        attempt.setStudentUserId(row.getId(4, User.DATA_TYPE));
        attempt.setStatus(AttemptStatus.fromDbValue(row.getString(5)));
        // The attempt's score column counts as a reconciled score only when a reconciliation mode
        // is stored; otherwise it is ignored.
        ReconciliationMode mode = ReconciliationMode.fromDbValue(row.getString(7));
        if (mode != null)
        {
          attempt.setReconciliationMode(mode);
          BigDecimal score = row.getBigDecimal(6);
          if (score != null)
          {
            attempt.setReconciledScoreBigDecimal(score);
          }
        }
        attempts.put(attemptId, attempt);
      }
      // A null grader means the left join found no staged grade, so that row adds no provisional
      // grade.
      Id graderId = row.getId(10, User.DATA_TYPE);
      if (graderId != null)
      {
        BaseAttempt.OverrideStatus override = BaseAttempt.OverrideStatus.getStatusByKey(row.getString(13));
        // Comments and notes are passed only as present or absent. An override status counts as
        // overridden when it is known and is not NO_OVERRIDE.
        attempt.addProvisionalGrade(new ProvisionalGrade(AttemptStatus.fromDbValue(row.getString(8)),
                                                         row.getBigDecimal(9), graderId, row.getString(11) != null,
                                                         row.getString(12) != null,
                                                         override != null
                                                         && override != BaseAttempt.OverrideStatus.NO_OVERRIDE));
      }
    });
    _attempts = new ArrayList<>(attempts.values());
  }

  public GradableItem getGradableItem()
  {
    return _gradableItem;
  }

  /**
   * @return the attempts of the column, in id order
   */
  public List<ReconcileGradesAttempt> getAttempts()
  {
    return Collections.unmodifiableList(_attempts);
  }

  /**
   * @return the attempts not reconciled yet
   */
  public List<ReconcileGradesAttempt> getAttemptsToReconcile()
  {
    List<ReconcileGradesAttempt> result = new ArrayList<>();
    for (ReconcileGradesAttempt attempt : _attempts)
    {
      // A null mode means the attempt is still to be reconciled, since the constructor sets a mode
      // only when fromDbValue returns one.
      if (attempt.getReconciliationMode() == null)
      {
        result.add(attempt);
      }
    }
    return result;
  }
}
