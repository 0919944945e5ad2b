/*
 * Integration tests for the group assignment manager, which the platform gives out through its
 * factory once the platform has started. Each test writes its course and content rows straight to
 * the tables through JdbcQueryHelper, persists groups through the course group manager, and then
 * checks what the manager reports. The batch value built from System.nanoTime goes into course_id,
 * batch_uid and course_name, so every run inserts a new course and never reuses an older one.
 */
package blackboard.platform.coursecontent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.course.CourseGroupManagerFactory;
import blackboard.platform.coursecontent.GroupAssignmentManager;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A group assignment is given to groups of its course only, in the requested order, and loses
 * the groups left out of a later request; a member of a group sees its available content.
 */
class GroupAssignmentManagerImplTest
{
  /**
   * JUnit runs this once for the class before any test, so the method has to be static under the
   * default per-method lifecycle.
   */
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Persists a titled group in the given course and returns the same object, whose getId the
   * callers read next, so the persist call must have given it its id.
   */
  private static Group group(Id courseId, String title)
  {
    Group group = new Group();
    group.setCourseId(courseId);
    group.setTitle(title);
    CourseGroupManagerFactory.getInstance().persistGroup(group);
    return group;
  }

  @Test
  void assignToTheCoursesGroups() throws Exception
  {
    String batch = "GA-" + System.nanoTime();
    Id courseId;
    // The true argument is used together with getGeneratedKey, which turns the new row's key into
    // a course Id; try-with-resources closes the helper after the insert.
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, ?, ?)", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).executeUpdate();
      courseId = h.getGeneratedKey(Course.DATA_TYPE);
    }
    Id contentId;
    // The content is flagged is_group_content 'Y' with the assignment handler, and every manager
    // call below works on this one row.
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_contents (crsmain_pk1, title, cnthndlr_handle, is_group_content) "
                                                 + "VALUES (?, 'Group essay', 'resource/x-bb-assignment', 'Y')", true))
    {
      h.setId(1, courseId).executeUpdate();
      contentId = h.getGeneratedKey(Content.DATA_TYPE);
    }
    Content content = ContentDbLoader.Default.getInstance().loadById(contentId);
    Group red = group(courseId, "Red");
    Group blue = group(courseId, "Blue");
    GroupAssignmentManager manager = GroupAssignmentManagerFactory.getInstance();

    // Blue is passed before Red; the test expects two assigned group ids and Blue at index 0 of
    // the assignment list.
    manager.assignToGroups(content, Arrays.asList(blue.getId(), red.getId()));
    assertEquals(2, manager.getGroupIdsByContentId(contentId).size());
    assertEquals("Blue", manager.getGroupAssignmentsByContent(contentId).get(0).getGroupName());

    // The second call names only Red and the result must equal the set holding Red alone, so Blue
    // is dropped and the earlier assignment is not added to.
    manager.assignToGroups(content, Collections.singletonList(red.getId()));
    assertEquals(Collections.singleton(red.getId()), manager.getGroupIdsByContentId(contentId));

    // This group belongs to the course keyed 1, not to the test course; assigning it must throw
    // IllegalArgumentException, and the next check expects Red still assigned afterwards.
    Group otherCourse = group(Id.generateId(Course.DATA_TYPE, 1), "Elsewhere");
    assertThrows(IllegalArgumentException.class,
                 () -> manager.assignToGroups(content, Collections.singletonList(otherCourse.getId())));
    assertTrue(manager.getGroupIdsByContentId(contentId).contains(red.getId()));

    Id userId = UserDbLoader.Default.getInstance().loadByUserName("administrator").getId();
    // Enrols the administrator in the course with role 'S' so that a group membership can point at
    // the course_users row.
    new JdbcQueryHelper("INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'S')")
        .setId(1, courseId).setId(2, userId).executeUpdate();
    // The INSERT ... SELECT adds every course_users row of this course to Red, and the
    // administrator holds the only one.
    new JdbcQueryHelper("INSERT INTO group_users (groups_pk1, course_users_pk1) SELECT ?, pk1 FROM course_users WHERE crsmain_pk1 = ?")
        .setId(1, red.getId()).setId(2, courseId).executeUpdate(); // the user is a member of Red
    // As a member of Red, the user must get the group content back as the first entry.
    assertEquals(contentId, manager.getLiteContentByGroupAndUser(red.getId(), userId).get(0).getId());
  }

  @Test
  void noCourseMembershipMayNotSubmit() throws Exception
  {
    // Neither id points at rows built by this test, and a null is passed as the third argument;
    // submission must then be refused.
    Id groupId = Id.generateId(Group.DATA_TYPE, 1);
    Id contentId = Id.generateId(Content.DATA_TYPE, 1);
    assertFalse(GroupAssignmentManagerFactory.getInstance().isAllowedSubmission(groupId, contentId, null, true));
  }
}
