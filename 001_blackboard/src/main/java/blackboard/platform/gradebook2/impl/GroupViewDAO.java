package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.GroupMembershipView;
import blackboard.platform.gradebook2.GroupView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the groups of a course as the grade center lists them.
 */
public class GroupViewDAO
{
  /**
   * set_ind = 'N' leaves out group sets. ORDER BY group_name sets the listing order that the map
   * below keeps.
   */
  private static final String GROUPS = "SELECT pk1, group_name FROM groups WHERE crsmain_pk1 = ? AND set_ind = 'N' ORDER BY group_name";

  public static GroupViewDAO get()
  {
    return new GroupViewDAO();
  }

  /**
   * @return the groups of the course (not group sets), ordered by name, without members
   */
  public List<GroupView> getGroupsByCourse(Id courseId)
  {
    List<GroupView> groups = new ArrayList<>();
    new JdbcQueryHelper(GROUPS).setId(1, courseId)
        .forEach(row -> groups.add(new GroupView(row.getId(1, Group.DATA_TYPE), row.getString(2))));
    return groups;
  }

  /**
   * @return the groups of the course (not group sets), ordered by name, each with its members
   */
  public List<GroupView> getGroupsByCourseWithMembers(Id courseId)
  {
    // A LinkedHashMap keeps the name order from the query while allowing lookup by group id.
    Map<Id, GroupView> groups = new LinkedHashMap<>();
    for (GroupView group : getGroupsByCourse(courseId))
    {
      groups.put(group.getId(), group);
    }
    for (GroupMembershipView member : GroupMembershipViewDAO.get().getMembershipByCourseId(courseId))
    {
      GroupView group = groups.get(member.getGroupId());
      // The course query also returns members of group sets. Those groups have no entry here, so
      // their rows are dropped.
      if (group != null)
      {
        group.getMemberships().add(member);
      }
    }
    return new ArrayList<>(groups.values());
  }
}
