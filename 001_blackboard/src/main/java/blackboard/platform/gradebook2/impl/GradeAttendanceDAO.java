package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;

import java.util.Collection;
import java.util.Collections;

/**
 * Keeps the exclusion flags of the grades of limited-attendance columns: on such a column a student
 * without a grade did not attend, so the empty grade is left out of the calculations.
 */
public class GradeAttendanceDAO
{
  /**
   * A grade counts as empty only with no manual grade, no manual score and no attempt.
   */
  private static final String EXCLUDE_NULL_GRADES =
      "UPDATE gradebook_grade SET excluded_ind = 'Y' WHERE gradebook_main_pk1 = ?"
      + " AND manual_grade IS NULL AND manual_score IS NULL AND last_attempt_pk1 IS NULL";

  private static final String CLEAR_EXCLUSION =
      "UPDATE gradebook_grade SET excluded_ind = 'N' WHERE gradebook_main_pk1 = ? AND excluded_ind = 'Y'";

  /**
   * The item id is bound twice: once as the inserted value, once in NOT EXISTS, so members that
   * already have a row get no second one.
   */
  private static final String ADD_MISSING_MEMBER_GRADES =
      "INSERT INTO gradebook_grade (gradebook_main_pk1, course_users_pk1, excluded_ind)"
      + " SELECT ?, gu.course_users_pk1, 'N' FROM group_users gu WHERE gu.groups_pk1 = ?"
      + " AND NOT EXISTS (SELECT 1 FROM gradebook_grade g WHERE g.gradebook_main_pk1 = ?"
      + " AND g.course_users_pk1 = gu.course_users_pk1)";

  /**
   * Only excluded grades of members change; members' other grades are not touched.
   */
  private static final String INCLUDE_MEMBERS =
      "UPDATE gradebook_grade SET excluded_ind = 'N' WHERE gradebook_main_pk1 = ? AND excluded_ind = 'Y'"
      + " AND course_users_pk1 IN (SELECT course_users_pk1 FROM group_users WHERE groups_pk1 = ?)";

  /**
   * Same condition as EXCLUDE_NULL_GRADES; syncAttendanceWithGroups appends the NOT IN group
   * filter.
   */
  private static final String EXCLUDE_NON_MEMBERS_PREFIX =
      "UPDATE gradebook_grade SET excluded_ind = 'Y' WHERE gradebook_main_pk1 = ?"
      + " AND manual_grade IS NULL AND manual_score IS NULL AND last_attempt_pk1 IS NULL";

  public static GradeAttendanceDAO get()
  {
    return new GradeAttendanceDAO();
  }

  /**
   * Excludes every empty grade of the column from the calculations.
   *
   * @return the number of grades changed
   */
  public int excludeNullGrades(Id gradableItemId)
  {
    return new JdbcQueryHelper(EXCLUDE_NULL_GRADES).setId(1, gradableItemId).executeUpdate();
  }

  /**
   * Counts every grade of the column in the calculations again.
   *
   * @return the number of grades changed
   */
  public int clearAllExclusion(Id gradableItemId)
  {
    return new JdbcQueryHelper(CLEAR_EXCLUSION).setId(1, gradableItemId).executeUpdate();
  }

  /**
   * Makes every member of the group an attendee of the item: members without a grade row get one,
   * and their grades count in the calculations.
   */
  public void addAllAsAttendee(Id gradableItemId, Id groupId) throws PersistenceException
  {
    // New rows are written already included; the update then re-includes members whose existing
    // grade was excluded.
    new JdbcQueryHelper(ADD_MISSING_MEMBER_GRADES).setId(1, gradableItemId).setId(2, groupId).setId(3, gradableItemId)
        .executeUpdate();
    new JdbcQueryHelper(INCLUDE_MEMBERS).setId(1, gradableItemId).setId(2, groupId).executeUpdate();
  }

  /**
   * Makes the members of the group the attendees of the item; see syncAttendanceWithGroups.
   */
  public void syncAttendanceWithGroup(Id gradableItemId, Id groupId) throws PersistenceException
  {
    syncAttendanceWithGroups(gradableItemId, Collections.singletonList(groupId));
  }

  /**
   * Makes the members of the groups the attendees of the item: they are added as attendees, and the
   * empty grades of everybody else are left out of the calculations.
   */
  public void syncAttendanceWithGroups(Id gradableItemId, Collection<Id> groupIds) throws PersistenceException
  {
    StringBuilder sql = new StringBuilder(EXCLUDE_NON_MEMBERS_PREFIX);
    // With no groups nothing is appended, so every empty grade of the column is excluded and
    // nobody is added.
    if (!groupIds.isEmpty())
    {
      sql.append(" AND course_users_pk1 NOT IN (SELECT course_users_pk1 FROM group_users WHERE groups_pk1 IN (");
      // One placeholder per group; parameter 1 is the item, so groups start at 2. Example: 3
      // groups give (?, ?, ?) bound at 2, 3 and 4.
      for (int i = 0; i < groupIds.size(); i++)
      {
        sql.append(i == 0 ? "?" : ", ?");
      }
      sql.append("))");
    }
    JdbcQueryHelper exclude = new JdbcQueryHelper(sql.toString()).setId(1, gradableItemId);
    int index = 2;
    for (Id groupId : groupIds)
    {
      exclude.setId(index++, groupId);
    }
    exclude.executeUpdate();
    // Members are skipped by the exclusion above; this adds their missing rows and re-includes
    // members excluded earlier.
    for (Id groupId : groupIds)
    {
      addAllAsAttendee(gradableItemId, groupId);
    }
  }
}
