package blackboard.platform.nautilus.service.impl;

import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the users and groups that still have to be told about a due gradable item, that is those
 * without a submitted attempt for it.
 */
public class NotificationItemRecipientDAO
{
  /**
   * Only groups the content is assigned to are returned. Any group attempt row counts as
   * submitted.
   */
  private static final String GROUPS_WITHOUT_ATTEMPT_SQL =
      "select ccg.groups_pk1 from gradebook_main gm"
      + " join course_content_group ccg on ccg.course_contents_pk1 = gm.course_contents_pk1 and ccg.assigned_ind = 'Y'"
      + " where gm.pk1 = ?"
      + " and not exists (select 1 from group_attempt ga where ga.course_content_group_pk1 = ccg.pk1)";

  /**
   * Only course_users rows with role 'S' and row_status 0 are considered. Any attempt on the
   * user's grade for the item counts, whatever its state.
   */
  private static final String USERS_WITHOUT_ATTEMPT_SQL =
      "select cu.users_pk1 from course_users cu"
      + " where cu.crsmain_pk1 = ? and cu.role = 'S' and cu.row_status = 0"
      + " and not exists (select 1 from gradebook_grade gg join attempt a on a.gradebook_grade_pk1 = gg.pk1"
      + " where gg.course_users_pk1 = cu.pk1 and gg.gradebook_main_pk1 = ?)";

  /**
   * @param gradableItemId a group-assigned gradable item
   * @return the groups the item's content is assigned to that have no group attempt yet
   */
  public List<Id> loadGroupIdsWithNoAttemptSubmittedForDueEvent(Id gradableItemId)
  {
    final JdbcQueryHelper query = new JdbcQueryHelper(GROUPS_WITHOUT_ATTEMPT_SQL);
    query.setId(1, gradableItemId);
    final List<Id> result = new ArrayList<>();
    try
    {
      // All rows are read before the finally block closes the query, which also runs when reading
      // fails.
      while (query.next())
      {
        result.add(query.getId(1, Group.DATA_TYPE));
      }
      return result;
    }
    finally
    {
      query.close();
    }
  }

  /**
   * @param courseId the course of the item
   * @param gradableItemId the gradable item
   * @return the students of the course without an attempt for the item
   */
  public List<Id> loadUserIdsWithNoAttemptSubmittedForDueEvent(Id courseId, Id gradableItemId)
  {
    final JdbcQueryHelper query = new JdbcQueryHelper(USERS_WITHOUT_ATTEMPT_SQL);
    // Placeholders are bound in SQL order: the course first, then the gradable item.
    query.setId(1, courseId);
    query.setId(2, gradableItemId);
    final List<Id> result = new ArrayList<>();
    try
    {
      while (query.next())
      {
        result.add(query.getId(1, User.DATA_TYPE));
      }
      return result;
    }
    finally
    {
      query.close();
    }
  }
}
