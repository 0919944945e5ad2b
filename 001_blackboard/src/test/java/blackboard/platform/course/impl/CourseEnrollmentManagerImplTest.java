/*
 * Inserts a course row, then uses the enrolment manager to enrol the administrator as a student,
 * turn the enrolment off and delete it. The membership is checked after each step. The later calls
 * take external Id strings rather than Ids.
 */
package blackboard.platform.course.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.course.CourseEnrollmentManager;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Enrolling a user in a course, disabling the enrolment and removing it through the factory's
 * enrolment manager.
 */
class CourseEnrollmentManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void enrolDisableAndRemove() throws Exception
  {
    String batch = "ENR-" + System.nanoTime();
    Id courseId;
    // The true argument goes with reading the generated key afterwards, which becomes the course
    // Id.
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name, service_level) VALUES (?, ?, ?, 'F')", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).executeUpdate();
      courseId = h.getGeneratedKey(Course.DATA_TYPE);
    }
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    CourseEnrollmentManager manager = CourseEnrollmentManagerFactory.getInstance();

    // The third argument, true, leaves the enrolment available, as the check two lines below
    // confirms.
    Id membershipId = manager.addCourseEnrollment(courseId, admin.getId(), true, CourseMembership.Role.STUDENT);
    CourseMembership cm = manager.getUserCourseMembership(courseId, admin.getId());
    assertEquals(membershipId, cm.getId());
    assertEquals(CourseMembership.Role.STUDENT, cm.getRole());
    assertTrue(manager.isCourseUserEnrollmentAvailable(courseId, admin.getId()));
    // The course is new, so the administrator's membership is its only one.
    assertEquals(1, manager.loadByCourseId(courseId).size());

    // Only the availability flag changes here; the role string stays "S".
    manager.modifyCourseEnrollment(courseId.toExternalString(), admin.getId().toExternalString(), false, "S");
    assertFalse(manager.isCourseUserEnrollmentAvailable(courseId, admin.getId()));

    // The array may hold several user Ids. Here it holds one, and the course is left with no
    // memberships.
    manager.deleteCourseEnrollments(courseId.toExternalString(), new String[] { admin.getId().toExternalString() });
    assertTrue(manager.loadByCourseId(courseId).isEmpty());
  }
}
