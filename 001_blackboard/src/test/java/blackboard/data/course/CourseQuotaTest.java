/*
 * Builds a course with a 1000 absolute limit, a size row and a quota_override registry entry
 * directly in the database, then loads the course, wraps it in a CourseQuota and checks the size,
 * the limit and the space left.
 */
package blackboard.data.course;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CourseQuotaTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void courseOverrideLimitsTheRemainingSize() throws Exception
  {
    // The nanoTime suffix gives course_id and batch_uid a value unlikely to clash with rows from
    // earlier runs.
    String courseId = "QUOTA-" + System.nanoTime();
    Id id;
    try ( JdbcQueryHelper h = new JdbcQueryHelper( "INSERT INTO course_main (course_id, batch_uid, course_name, service_level,"
                                                   + " abs_limit) VALUES (?, ?, ?, 'F', 1000)", true ) )
    {
      h.setString( 1, courseId ).setString( 2, courseId ).setString( 3, courseId ).executeUpdate();
      // The constructor's true flag lets the insert return its generated key, which the size and
      // registry rows then use as crsmain_pk1.
      id = h.getGeneratedKey( Course.DATA_TYPE );
    }
    try ( JdbcQueryHelper h = new JdbcQueryHelper( "INSERT INTO course_size (crsmain_pk1, size_legacy_files,"
                                                   + " size_course_files, size_protected_files) VALUES (?, 100, 200, 0)" ) )
    {
      h.setId( 1, id ).executeUpdate();
    }
    try ( JdbcQueryHelper h = new JdbcQueryHelper( "INSERT INTO course_registry (crsmain_pk1, registry_key, registry_value)"
                                                   + " VALUES (?, 'quota_override', 'Y')" ) )
    {
      h.setId( 1, id ).executeUpdate();
    }

    CourseQuota quota = CourseQuota.createInstance( CourseDbLoader.Default.getInstance().loadById( id ) );

    // The size is the sum of the three size columns: 100 + 200 + 0 = 300.
    assertEquals( 300L, quota.getCourseSize() );
    assertEquals( 1000L, quota.getCourseAbsoluteLimit() );
    // The remaining size is the limit minus the size: 1000 - 300 = 700.
    assertEquals( 700L, quota.getCourseAbsoluteLimitRemainingSize() );
  }
}
