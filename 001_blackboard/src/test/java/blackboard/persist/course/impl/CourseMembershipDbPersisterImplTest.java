/*
 * Integration test of course membership storage. It creates a course through the persister and
 * enrols three newly inserted users as students with display orders 1, 2 and 3. Each stage is then
 * checked by reading course_users columns directly with the column helper. Reordering and
 * last-access stamping go through CourseEnrollmentManager. The stamp is only queued by the manager
 * and reaches the row when the registered CourseMembershipLastActivityTask runs. Deletion is
 * confirmed by the loader throwing.
 */
package blackboard.persist.course.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.course.CourseEnrollmentManager;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.course.CourseMembershipLastActivityTask;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CourseMembershipDbPersisterImplTest
{
  /**
   * SQL expression that gives 1 when last_access_date is set and 0 when it is null, so column()
   * can read the stamp as an int.
   */
  private static final String STAMPED = "CASE WHEN last_access_date IS NULL THEN 0 ELSE 1 END";

  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  private static User insertUser(String userName) throws Exception
  {
    // The user is inserted by raw SQL with the batch uid and first name equal to the user name,
    // then reloaded by that name to get its Id.
    try (JdbcQueryHelper h = new JdbcQueryHelper(
        "INSERT INTO users (user_id, batch_uid, firstname, lastname) VALUES (?, ?, ?, 'Tester')"))
    {
      h.setString(1, userName).setString(2, userName).setString(3, userName).executeUpdate();
    }
    return UserDbLoader.Default.getInstance().loadByUserName(userName);
  }

  private static CourseMembership enrol(Course course, String userName, int order) throws Exception
  {
    CourseMembership m = new CourseMembership();
    m.setCourseId(course.getId());
    // Each enrolment inserts a new user, so every user name passed in must be new, which the
    // suffixes ensure.
    m.setUserId(insertUser(userName).getId());
    m.setRole(CourseMembership.Role.STUDENT);
    m.setDisplayOrder(order);
    CourseMembershipDbPersister.Default.getInstance().persist(m);
    return m;
  }

  /**
   * The column text goes into the SELECT as written, so callers may pass an SQL expression such as
   * STAMPED, and the first column is read as an int.
   */
  private static int column(String column, Id membershipId) throws Exception
  {
    try (JdbcQueryHelper h = new JdbcQueryHelper("SELECT " + column + " FROM course_users WHERE pk1 = ?"))
    {
      h.setId(1, membershipId);
      ResultSet rs = h.executeQuery();
      // A missing membership row fails the test here, before any value is read.
      assertTrue(rs.next());
      return rs.getInt(1);
    }
  }

  @Test
  void membershipIsSavedRepositionedStampedAndDeleted() throws Exception
  {
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("CMP-" + suffix);
    course.setTitle("Membership persister course");
    CourseDbPersister.Default.getInstance().persist(course);

    CourseMembership first = enrol(course, "cmpa" + suffix, 1);
    CourseMembership second = enrol(course, "cmpb" + suffix, 2);
    CourseMembership third = enrol(course, "cmpc" + suffix, 3);
    // A saved membership loads back by its Id with the same user.
    assertEquals(second.getUserId(),
                 CourseMembershipDbLoader.Default.getInstance().loadById(second.getId()).getUserId());

    // Moving the last one to the top pushes the others down.
    CourseEnrollmentManager manager = CourseEnrollmentManagerFactory.getInstance();
    // Third moves from 3 to 1, and first and second shift from 1 and 2 to 2 and 3.
    manager.reposition(third.getId(), 1);
    assertEquals(1, column("display_order", third.getId()));
    assertEquals(2, column("display_order", first.getId()));
    assertEquals(3, column("display_order", second.getId()));

    // Activity is queued on the timer task and written when the task runs.
    TaskDescriptor td = TaskManagerServiceFactory.getInstance().getTaskDescriptor(CourseMembershipLastActivityTask.TASK_KEY);
    // The activity task must be registered under its key, or the stamping below cannot be driven.
    assertNotNull(td);
    manager.updateLastAccessDate(first);
    // Just after updateLastAccessDate the column is still null, so nothing has been written yet.
    assertEquals(0, column(STAMPED, first.getId()));
    ((CourseMembershipLastActivityTask) td.getTimerTask()).execute();
    // Running the task once writes the queued stamp.
    assertEquals(1, column(STAMPED, first.getId()));

    CourseMembershipDbPersister.Default.getInstance().deleteById(second.getId());
    // The deleted membership can no longer be loaded and the loader throws.
    assertThrows(KeyNotFoundException.class,
                 () -> CourseMembershipDbLoader.Default.getInstance().loadById(second.getId()));
  }
}
