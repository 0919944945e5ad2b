/*
 * Inserts a master course and a section course, gives the section a student member, and runs the
 * merge as a transaction through the default database's connection manager. It then checks that no
 * cross-list enrollment failed, that the section's parent is the master, and that the member now
 * also belongs to the master with the student role and a link back to the section.
 */
package blackboard.data.course.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.CourseCourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.FailedCrossListEnrollments;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MergeCoursesTransactionTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Inserts a minimal course row with service level 'F' and returns its generated key; the caller
   * supplies a unique course_id, which is also used as the batch_uid.
   */
  private static Id insertCourse( String courseId )
  {
    try ( JdbcQueryHelper h = new JdbcQueryHelper(
        "INSERT INTO course_main (course_id, batch_uid, course_name, service_level) VALUES (?, ?, ?, 'F')", true ) )
    {
      h.setString( 1, courseId ).setString( 2, courseId ).setString( 3, "Course " + courseId ).executeUpdate();
      return h.getGeneratedKey( Course.DATA_TYPE );
    }
  }

  @Test
  void childCourseIsLinkedAndItsMembersEnrolledInTheMaster() throws Exception
  {
    String suffix = Long.toString( System.nanoTime() );
    Id masterId = insertCourse( "MASTER-" + suffix );
    Id childId = insertCourse( "SECTION-" + suffix );
    // The member is the existing "administrator" user, so the test relies on that account being
    // present.
    User admin = UserDbLoader.Default.getInstance().loadByUserName( "administrator" );
    try ( JdbcQueryHelper h = new JdbcQueryHelper(
        "INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'S')" ) )
    {
      // The member's role in the section is 'S', which the merge is expected to carry into the
      // master as STUDENT.
      h.setId( 1, childId ).setId( 2, admin.getId() ).executeUpdate();
    }

    MergeCoursesTransaction merge = new MergeCoursesTransaction( childId, masterId, false );
    // performTransaction runs the merge inside a transaction; its result is read from the
    // transaction object afterwards.
    BbDatabase.getDefaultInstance().getConnectionManager().performTransaction( merge );

    // The result is cast to FailedCrossListEnrollments, and an empty message list means every
    // member was enrolled.
    assertTrue( ( (FailedCrossListEnrollments) merge.getResult() ).getAllFailedEnrollmentMessages().isEmpty() );
    assertEquals( masterId, CourseCourseManagerFactory.getInstance().loadParent( childId ).getParentCourseId() );
    CourseMembership inMaster = CourseMembershipDbLoader.Default.getInstance()
        .loadByCourseAndUserId( masterId, admin.getId() );
    // The membership in the master records which section it came from.
    assertEquals( childId, inMaster.getChildCourseId() );
    assertEquals( CourseMembership.Role.STUDENT, inMaster.getRole() );
  }
}
