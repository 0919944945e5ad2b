/*
 * Covers the two rules described above with rows inserted directly. One test writes a
 * gradebook_settings row with comments_ind 'N' for one course key and writes nothing for the next
 * key. The other creates a course, a teacher user and a membership with role 'P', then asks
 * whether that user may view the course's grades.
 */
package blackboard.data.gradebook.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Gradebook settings in the old API: grade comments are shown unless the course's settings hide them;
 * the course's instructor may view its grades (the student gradebook tool is on by default).
 */
class CommonGradebookUtilsTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void commentsAreShownUnlessTheCourseHidesThem() throws Exception
  {
    // The key changes from run to run and stays between 500000 and 599999; for example, a nanoTime
    // ending in 12345 gives 512345 for the hiding key and 512346 for the unset one.
    long key = 500000L + System.nanoTime() % 100000L;
    Id hiding = Id.generateId( Course.DATA_TYPE, key );
    Id unset = Id.generateId( Course.DATA_TYPE, key + 1 );
    // Only the hiding key gets a settings row, so the unset key has to fall back to showing
    // comments.
    new JdbcQueryHelper( "INSERT INTO gradebook_settings (crsmain_pk1, comments_ind) VALUES (?, 'N')" ).setId( 1, hiding )
        .executeUpdate();

    assertFalse( CommonGradebookUtils.getAreCommentsDisplayed( hiding ) );
    assertTrue( CommonGradebookUtils.getAreCommentsDisplayed( unset ) );
  }

  @Test
  void instructorMayViewTheCoursesGrades() throws Exception
  {
    String name = "gbview" + System.nanoTime();
    Id courseId = GradebookTestData.course( name, null );
    Id userId = GradebookTestData.user( name, "Teacher" );
    // The membership is inserted through the data helper with role 'P', the role this test treats
    // as the course's instructor.
    GradebookTestData.insert( CourseMembership.DATA_TYPE, "INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'P')",
                              courseId, userId );

    assertTrue( CommonGradebookUtils.canUserViewGradesInCourse( UserDbLoader.Default.getInstance().loadById( userId ),
                                                                CourseDbLoader.Default.getInstance().loadById( courseId ) ) );
  }
}
