package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradeWithAttemptScore;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the computed values of calculated grade columns (table gradebook_calculated_grade) and the
 * course members whose computed values are out of date (table gradebook_calc_refresh). A member is
 * marked with the book version at which the change happened; storing values computed from a book
 * version at or after that mark clears it, so a change made while the values were being computed
 * leaves the member marked.
 */
public class CalculatedGradeDAO
{
  private static final String IS_MARKED =
      "SELECT count(*) FROM gradebook_calc_refresh WHERE crsmain_pk1 = ? AND course_users_pk1 = ?";

  private static final String MARKED_IN_COURSE =
      "SELECT course_users_pk1 FROM gradebook_calc_refresh WHERE crsmain_pk1 = ? ORDER BY course_users_pk1";

  private static final String UNMARK =
      "DELETE FROM gradebook_calc_refresh WHERE crsmain_pk1 = ? AND course_users_pk1 = ?";

  private static final String MARK =
      "INSERT INTO gradebook_calc_refresh (crsmain_pk1, course_users_pk1, marked_version) VALUES (?, ?, ?)";

  /**
   * Not limited by course; the membership id alone picks the row. A mark newer than the version
   * stays. Example: marked at 105, grades computed from 100 keep the mark, grades computed from
   * 110 clear it.
   */
  private static final String CLEAR_MARK =
      "DELETE FROM gradebook_calc_refresh WHERE course_users_pk1 = ? AND marked_version <= ?";

  private static final String DELETE_VALUE =
      "DELETE FROM gradebook_calculated_grade WHERE gradebook_main_pk1 = ? AND course_users_pk1 = ?";

  private static final String INSERT_VALUE =
      "INSERT INTO gradebook_calculated_grade (gradebook_main_pk1, course_users_pk1, score, grade, version) "
          + "VALUES (?, ?, ?, ?, ?)";

  public static CalculatedGradeDAO get()
  {
    return new CalculatedGradeDAO();
  }

  /**
   * @param courseId the course
   * @param courseMemberId the course membership
   * @return true when the member's calculated grades must be computed again
   */
  public boolean isNeedsUpdate(Id courseId, Id courseMemberId)
  {
    Long count = new JdbcQueryHelper(IS_MARKED).setParameters(courseId, courseMemberId).getFirstLong(0L);
    return count != null && count > 0;
  }

  /**
   * @param courseId the course
   * @return the course memberships whose calculated grades must be computed again
   */
  public List<Id> getIdsOfStudentsThatNeedUpdate(Id courseId)
  {
    final List<Id> ids = new ArrayList<Id>();
    new JdbcQueryHelper(MARKED_IN_COURSE).setParameters(courseId)
        .forEach(row -> ids.add(row.getId(1, CourseMembership.DATA_TYPE)));
    return ids;
  }

  /**
   * Marks the member's calculated grades as out of date as of the given book version.
   */
  public void markNeedsUpdate(Id courseId, Id courseMemberId, long version)
  {
    // Deleting first keeps at most one mark per member and course, and the new mark always carries
    // the latest version given.
    new JdbcQueryHelper(UNMARK).setParameters(courseId, courseMemberId).executeUpdate();
    new JdbcQueryHelper(MARK).setParameters(courseId, courseMemberId, Long.valueOf(version)).executeUpdate();
  }

  /**
   * Stores the member's computed grades and clears the member's mark if it is not newer than the
   * version the grades were computed from.
   *
   * @param courseMemberId the course membership
   * @param computedGrades computed grades; those of other members are ignored
   * @param version book version the grades were computed from
   */
  public void persistComputedGrades(Id courseMemberId, Collection<GradeWithAttemptScore> computedGrades, long version)
  {
    // The single id is wrapped as a member so the list version does the work.
    persistComputedGrades(Collections.singletonList(new CourseUserInformation(courseMemberId)), computedGrades,
                          version);
  }

  /**
   * Stores the computed grades of the given members and clears their marks that are not newer than
   * the version the grades were computed from.
   *
   * @param users the course members whose grades were computed
   * @param computedGrades computed grades; those of members not in users are ignored
   * @param version book version the grades were computed from
   */
  public void persistComputedGrades(List<CourseUserInformation> users, Collection<GradeWithAttemptScore> computedGrades,
                                    long version)
  {
    List<Id> userIds = new ArrayList<Id>(users.size());
    for (CourseUserInformation user : users)
    {
      userIds.add(user.getId());
    }
    for (GradeWithAttemptScore grade : computedGrades)
    {
      // Grades of members not in the list are skipped; their values and marks are left untouched.
      if (!userIds.contains(grade.getCourseUserId()))
      {
        continue;
      }
      // The old value of the column and member is deleted before the insert, so one row per pair
      // remains.
      new JdbcQueryHelper(DELETE_VALUE).setParameters(grade.getGradableItemId(), grade.getCourseUserId())
          .executeUpdate();
      JdbcQueryHelper insert = new JdbcQueryHelper(INSERT_VALUE);
      insert.setId(1, grade.getGradableItemId());
      insert.setId(2, grade.getCourseUserId());
      BigDecimal score = grade.getScoreValueBigDecimal();
      if (score == null)
      {
        // Null score and text are bound as typed SQL NULLs.
        insert.setNull(3, Types.NUMERIC);
      }
      else
      {
        insert.setBigDecimal(3, score);
      }
      String text = grade.getTextValue();
      if (text == null)
      {
        insert.setNull(4, Types.VARCHAR);
      }
      else
      {
        insert.setString(4, text);
      }
      insert.setLong(5, version);
      insert.executeUpdate();
    }
    // Marks are cleared for every listed member, including those with no computed grade in the
    // collection.
    for (Id userId : userIds)
    {
      new JdbcQueryHelper(CLEAR_MARK).setParameters(userId, Long.valueOf(version)).executeUpdate();
    }
  }
}
