/*
 * Inserts a course and enrols the administrator in it by SQL. Through the group manager it then
 * creates a group set with two groups, and a stand-alone group with the administrator as its
 * member. The test checks lookups of course groups, memberships, enrolled groups and available
 * tools. Deleting the set must leave the stand-alone group in place.
 */
package blackboard.platform.course.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.course.CourseGroupManager;
import blackboard.platform.course.CourseGroupManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Course groups through the factory's manager: a group set with its groups, a stand-alone group
 * with a member, and the course's groups as the group assignments read them.
 */
class CourseGroupManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void groupSetsAndGroupsWithMembers() throws Exception
  {
    String batch = "GRP-" + System.nanoTime();
    Id courseId;
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name, service_level) VALUES (?, ?, ?, 'F')", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).executeUpdate();
      courseId = h.getGeneratedKey(Course.DATA_TYPE);
    }
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'S')"))
    {
      h.setId(1, courseId).setId(2, admin.getId()).executeUpdate();
    }
    // The membership is loaded so its Id can be compared with the group member lists below.
    CourseMembership cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, admin.getId());
    CourseGroupManager manager = CourseGroupManagerFactory.getInstance();

    Group set = new Group();
    set.setCourseId(courseId);
    set.setTitle("Project");
    // createGroupSet gives the set object its Id, which the following lines read through
    // set.getId().
    Collection<Group> setGroups = manager.createGroupSet(set, 2);
    assertEquals(2, setGroups.size());
    // The count map is keyed by group set Id.
    assertEquals(2, (int) manager.getGroupCountForGroupSets(Collections.singletonList(set.getId())).get(set.getId()));

    Group single = new Group();
    single.setCourseId(courseId);
    single.setTitle("Study group");
    manager.persistGroupAndEnroll(single, Collections.singleton(admin.getId()));

    List<Group> courseGroups = manager.getCourseGroups(courseId.toExternalString());
    // Only the stand-alone group is listed; neither the set nor its two groups appear among the
    // course groups.
    assertEquals(1, courseGroups.size());
    assertEquals(single.getId(), courseGroups.get(0).getId());
    Map<String, List<String>> members = manager.getGroupsToCourseMembershipsMap(courseId);
    // Both keys and values are external Id strings: the group's Id maps to a list holding the
    // membership's Id.
    assertEquals(Collections.singletonList(cm.getId().toExternalString()), members.get(single.getId().toExternalString()));
    assertEquals(1, manager.getEnrolledGroups(courseId, admin.getId(), true).size());
    // The tool row is inserted directly for the stand-alone group, and getGroupToolsAvailable then
    // reports its application name for the course.
    new JdbcQueryHelper("INSERT INTO available_group_tool (group_pk1, application) VALUES (?, 'blogs')")
        .setId(1, single.getId()).executeUpdate();
    assertEquals(Collections.singletonList("blogs"), manager.getGroupToolsAvailable(courseId));

    manager.deleteGroupSet(set.getId());
    assertTrue(manager.getGroupsByGroupSet(set.getId()).isEmpty());
    // Deleting the set removes its groups but not the stand-alone group, which is still counted.
    assertEquals(1, manager.getCourseGroups(courseId.toExternalString()).size());
  }
}
