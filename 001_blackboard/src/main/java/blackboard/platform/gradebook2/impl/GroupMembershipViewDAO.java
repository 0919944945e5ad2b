/*
 * Reads group_users rows as GroupMembershipView pairs of group id and course membership id. It
 * reads either for one group or, through a join to groups, for every group of a course. Both
 * queries go through load, which turns the selected columns into typed ids; no rows give an empty
 * list.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.GroupMembershipView;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads course group memberships (group_users rows) for the grade center.
 */
public class GroupMembershipViewDAO
{
  private static final String BY_GROUP = "SELECT groups_pk1, course_users_pk1 FROM group_users WHERE groups_pk1 = ?";

  /**
   * Filters memberships by the course that owns each group.
   */
  private static final String BY_COURSE =
      "SELECT gu.groups_pk1, gu.course_users_pk1 FROM group_users gu JOIN groups g ON g.pk1 = gu.groups_pk1"
      + " WHERE g.crsmain_pk1 = ?";

  public static GroupMembershipViewDAO get()
  {
    return new GroupMembershipViewDAO();
  }

  /**
   * @return the members of the group
   */
  public List<GroupMembershipView> getMembershipByGroupId(Id groupId)
  {
    return load(new JdbcQueryHelper(BY_GROUP).setId(1, groupId));
  }

  /**
   * @return the members of every group of the course
   */
  public List<GroupMembershipView> getMembershipByCourseId(Id courseId)
  {
    return load(new JdbcQueryHelper(BY_COURSE).setId(1, courseId));
  }

  private static List<GroupMembershipView> load(JdbcQueryHelper query)
  {
    List<GroupMembershipView> result = new ArrayList<>();
    // Column 1 becomes the group id and column 2 the course membership id, matching the order of
    // the SELECT lists above.
    query.forEach(row -> result.add(new GroupMembershipView(row.getId(1, Group.DATA_TYPE),
                                                            row.getId(2, CourseMembership.DATA_TYPE))));
    return result;
  }
}
