/*
 * start() builds one fixture that all tests share. It inserts two new courses by raw SQL, adds a
 * course_course row that makes the second course a child of the first, and adds a course_users row
 * with role code 'P' for the administrator in the parent course. The tests only read this state,
 * so the order in which they run does not matter. The membership search test expects the 'P' row
 * to be found when it searches for the instructor role.
 */
package blackboard.persist.course;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.impl.CourseMembershipDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.test.PlatformTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cross-listed courses through the bound CourseCourseDbLoader, and the membership search with its
 * user join.
 */
class CourseMembershipPersistenceTest
{
  /**
   * Static fields set once in start() and read by every test.
   */
  private static Id _parentId;
  private static Id _childId;
  private static User _admin;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // The administrator account is expected to exist before the tests run.
    _admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    // One suffix for both courses, so each run links a new parent to a new child.
    String suffix = Long.toString(System.nanoTime());
    _parentId = insertCourse("PARENT-" + suffix);
    _childId = insertCourse("CHILD-" + suffix);
    // This row is the cross-listing that the loader test reads back from either side.
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_course (crsmain_parent_pk1, crsmain_pk1) VALUES (?, ?)"))
    {
      h.setId(1, _parentId).setId(2, _childId).executeUpdate();
    }
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'P')"))
    {
      h.setId(1, _parentId).setId(2, _admin.getId()).executeUpdate();
    }
  }

  private static Id insertCourse(String courseId) throws Exception
  {
    // The true argument goes with getGeneratedKey, which returns the new course_main key as a
    // course Id.
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name, service_level) VALUES (?, ?, ?, 'F')", true))
    {
      // The course id and batch uid get the same value, and the course name gets a "Course "
      // prefix.
      h.setString(1, courseId).setString(2, courseId).setString(3, "Course " + courseId).executeUpdate();
      return h.getGeneratedKey(Course.DATA_TYPE);
    }
  }

  @Test
  void crossListedCoursesLoadThroughTheBoundLoader() throws Exception
  {
    CourseCourseDbLoader loader = CourseCourseDbLoader.Default.getInstance();
    // Loading the parent link by the child's Id gives back the parent's Id.
    assertEquals(_parentId, loader.loadParent(_childId).getParentCourseId());
    assertEquals(_childId, loader.loadByParentChildIds(_parentId, _childId).getChildCourseId());
    List<Course> children = loader.loadChildCoursesByParentId(_parentId);
    // Exactly one child, because the parent course is created fresh by this run.
    assertEquals(1, children.size());
    assertEquals(_childId, children.get(0).getId());
  }

  @Test
  void membershipSearchJoinsTheUser() throws Exception
  {
    CourseMembershipSearch search = new CourseMembershipSearch(_parentId, true, false);
    search.searchByRole(CourseMembership.Role.INSTRUCTOR.getIdentifier());
    search.run();
    List<?> found = search.getResults();
    assertEquals(1, found.size());
    // getResults is typed List<?>, so the single result is cast to a membership.
    CourseMembership cm = (CourseMembership) found.get(0);
    // The user is read straight from the membership, so the search must have filled it in through
    // its join.
    assertEquals("administrator", cm.getUser().getUserName());
  }

  @Test
  void courseIdsOfAUserLoadAsIds() throws Exception
  {
    List<Id> courseIds = CourseMembershipDAO.get().loadCourseIdsByUser(_admin.getId());
    // The administrator may belong to other courses as well, so the test checks only that the
    // parent is among them, and the list itself becomes the failure message.
    assertTrue(courseIds.contains(_parentId), courseIds.toString());
  }

  @Test
  void membershipIdsOfACourseLoadByUserId() throws Exception
  {
    Map<Id, Id> ids = CourseMembershipDAO.get().loadIdByCourseIdQuery(_parentId);
    // The map is keyed by user Id, and it holds exactly one entry because only the administrator
    // was enrolled in the parent.
    assertEquals(1, ids.size());
    assertTrue(ids.containsKey(_admin.getId()), ids.toString());
  }
}
