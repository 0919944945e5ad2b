/*
 * Inserts a user and two courses, and enrols the user with role P in one course and role S in the
 * other. The shared context is then pointed at each course in turn to check the course
 * entitlements. Each check reads the context set just before it, so each contextOf call must come
 * before the assertions that follow it.
 */
package blackboard.platform.course;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Course entitlements follow the context user's role in the context course: an instructor may
 * change the course's content, a student of another course may only view it.
 */
class CourseEntitlementTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * The tests leave the shared context on the inserted user and course; the platform start runs
   * once more after them.
   */
  @AfterAll
  static void restoreContext() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Runs an insert with one string parameter and returns the new row's generated key as an Id of
   * the given type. The SQL must hold exactly one placeholder.
   */
  private static Id insert(String sql, String value, blackboard.persist.DataType type)
  {
    try (JdbcQueryHelper q = new JdbcQueryHelper(sql, true))
    {
      q.setString(1, value).executeUpdate();
      return q.getGeneratedKey(type);
    }
  }

  private static void enrol(Id courseId, Id userId, String role)
  {
    // The enrolment row is written directly in SQL, without going through a manager.
    try (JdbcQueryHelper q = new JdbcQueryHelper("INSERT INTO course_users (users_pk1, crsmain_pk1, role) VALUES (?, ?, ?)"))
    {
      q.setId(1, userId).setId(2, courseId).setString(3, role).executeUpdate();
    }
  }

  private static void contextOf(Id courseId, Id userId) throws Exception
  {
    // The context is built on the default virtual host, with the last two Ids left unset.
    Id hostId = VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId();
    ((ContextManagerServerImpl) ContextManagerFactory.getInstance()).setContext(hostId, courseId, userId, Id.UNSET_ID, Id.UNSET_ID);
  }

  @Test
  void entitlementsFollowTheCourseRole() throws Exception
  {
    // The nanoTime tag keeps the user id and both course ids unique across runs.
    String tag = Long.toString(System.nanoTime());
    Id userId = insert("INSERT INTO users (user_id, system_role) VALUES (?, 'N')", "cent-" + tag, User.DATA_TYPE);
    Id taught = insert("INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, NULL, 'Taught')", "CENT-T-" + tag, Course.DATA_TYPE);
    Id attended = insert("INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, NULL, 'Attended')", "CENT-A-" + tag, Course.DATA_TYPE);
    enrol(taught, userId, "P");
    enrol(attended, userId, "S");

    contextOf(taught, userId);
    assertTrue(CourseEntitlement.MODIFY_COURSE_CONTENT.isEntitled());

    contextOf(attended, userId);
    assertTrue(CourseEntitlement.VIEW_COURSE_CONTENT.isEntitled());
    assertFalse(CourseEntitlement.MODIFY_COURSE_CONTENT.isEntitled());
    assertFalse(CourseGroupEntitlement.canViewOrAdministerGroups());
  }
}
