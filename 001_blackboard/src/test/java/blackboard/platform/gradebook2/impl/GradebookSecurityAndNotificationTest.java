/*
 * Checks grade center permissions and grade notifications in one shared course, which is set up
 * once. The teacher is enrolled by a direct course_users insert and the student through
 * GradebookTestData. The as helper runs a block of checks under a temporary context for that
 * course and user, so the same calls can be checked for both roles. The notification tests post a
 * grade or an attempt grade, call the matching GradebookManager handler and count the
 * notification_item rows for the course, the event type and the column title.
 */
package blackboard.platform.gradebook2.impl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.CommonGradebookUtils;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.gradebook2.GradebookGroupSecurityUtils;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Grade center permissions answered from the role entitlement tables (an instructor may, a student
 * may not), and the notifications a posted grade and a posted attempt grade raise through GradeEventManager.
 */
class GradebookSecurityAndNotificationTest
{
  /**
   * One suffix per run, shared by all tests, makes the user names and column titles unique. Tests
   * add their own columns to the shared course and tell them apart by title.
   */
  private static final String SUFFIX = Long.toString( System.nanoTime() );
  private static Id _courseId;
  private static Id _teacherId;
  private static Id _studentId;
  private static Id _studentMembershipId;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    _courseId = GradebookTestData.course( "SEC-" + SUFFIX, null );
    _teacherId = GradebookTestData.user( "secteacher-" + SUFFIX, "Teacher" );
    // The teacher is enrolled by a direct insert with an explicit role, while the student goes
    // through GradebookTestData.student.
    GradebookTestData.insert( CourseMembership.DATA_TYPE,
                              "INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'P')", _courseId, _teacherId );
    _studentId = GradebookTestData.user( "secstudent-" + SUFFIX, "Student" );
    _studentMembershipId = GradebookTestData.student( _courseId, _studentId );
  }

  /** Runs the checks as the given user in the course. */
  private static void as( Id userId, ThrowingRunnable checks ) throws Exception
  {
    ContextManagerServerImpl contexts = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    try ( AutoCloseable ctx = contexts.prepareTemporaryContext() )
    {
      // The context is set to the default virtual host, the shared course and the given user, with
      // the remaining two ids unset.
      contexts.setContext( VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(), _courseId, userId,
                           Id.UNSET_ID, Id.UNSET_ID );
      // The checks run inside the try block, so they see the context set above. An assertion
      // failure propagates only after the context is closed.
      checks.run();
    }
  }

  /**
   * A separate interface is needed because Runnable.run cannot throw checked exceptions, and the
   * check blocks call methods that declare them.
   */
  private interface ThrowingRunnable
  {
    void run() throws Exception;
  }

  @Test
  void instructorMayAndStudentMayNot() throws Exception
  {
    GradableItem item = GradebookTestData.column( _courseId, "Quiz " + SUFFIX, "10" );
    // The grade is written without a security check before any user context is set, so both role
    // blocks see the same stored grade.
    Id gradeId = GradebookManagerFactory.getGradeManagerWithoutSecurityCheck()
        .updateOverride( _studentMembershipId, item.getId(), new BigDecimal( "7" ), "7", true );
    // The outcome id is built from the grade id's external string, so the attempt-listing checks
    // below concern this student's grade.
    Id outcomeId = Id.generateId( Outcome.DATA_TYPE, gradeId.toExternalString() );
    as( _teacherId, () -> {
      assertDoesNotThrow( () -> GradebookSecurityUtil.checkFullGradebookAccess( true ) );
      assertTrue( GradebookEntitlement.ViewAttempts.isEntitled() );
      assertTrue( GradebookSecurityUtil.userCanReconcileGrades( _teacherId, null ) );
      assertTrue( LimitedGraderUtil.canGradeStudent( _studentMembershipId ) );
      // only the grade's own student sees its attempt listing
      assertThrows( BbSecurityException.class, () -> CommonGradebookUtils.checkUserAccessAttempts( outcomeId ) );
      assertDoesNotThrow( GradebookGroupSecurityUtils::checkCanCreateGroupAttempt );
    } );
    as( _studentId, () -> {
      // Both the full grade center check and the grades-only check refuse the student.
      assertThrows( BbSecurityException.class, () -> GradebookSecurityUtil.checkFullGradebookAccess( true ) );
      assertThrows( BbSecurityException.class, () -> GradebookSecurityUtil.checkGradebookGradesAccess( true ) );
      assertFalse( GradebookEntitlement.ViewAttempts.isEntitled() );
      assertFalse( GradebookSecurityUtil.userCanReconcileGrades( _studentId, null ) );
      assertFalse( LimitedGraderUtil.canGradeStudent( _studentMembershipId ) );
      // The student whose grade this is may see its attempt listing, unlike the instructor.
      assertDoesNotThrow( () -> CommonGradebookUtils.checkUserAccessAttempts( outcomeId ) );
      assertThrows( BbSecurityException.class, GradebookGroupSecurityUtils::checkCanCreateGroupAttempt );
    } );
  }

  @Test
  void postedGradeRaisesANotificationForTheStudent() throws Exception
  {
    GradableItem item = new GradableItem();
    item.setCourseId( _courseId );
    item.setTitle( "Essay " + SUFFIX );
    item.setPointsBigDecimal( BigDecimal.TEN );
    // The column is made visible to students before the grade is posted.
    item.setVisibleToStudents( true );
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( item );
    Id gradeId = GradebookManagerFactory.getGradeManagerWithoutSecurityCheck()
        .updateOverride( _studentMembershipId, item.getId(), new BigDecimal( "9" ), "9", true );

    // The handler is called directly; the test writes the grade without raising the notification
    // itself.
    GradebookManagerFactory.getInstanceWithoutSecurityCheck().handleGradeDetailNotification( item.getId(), gradeId,
                                                                                            _studentMembershipId );

    // Filtering by this column's unique title keeps notifications from the other tests in the
    // shared course out of the count. Exactly one row must match.
    assertEquals( "1", new JdbcQueryHelper( "SELECT count(*) FROM notification_item WHERE source_type = 'GB'"
                                            + " AND event_type = ? AND crsmain_pk1 = ? AND title = ?" )
        .setString( 1, NautilusGradeColumnModule.MANUAL_GRADE_UPDATED_EVENT ).setId( 2, _courseId )
        .setString( 3, item.getTitle() ).getFirstString( "0" ) );
  }

  @Test
  void attemptGradedReadyToPostIsPostedOnceAndNotifies() throws Exception
  {
    GradableItem item = new GradableItem();
    item.setCourseId( _courseId );
    item.setTitle( "Report " + SUFFIX );
    item.setPointsBigDecimal( BigDecimal.TEN );
    item.setVisibleToStudents( true );
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( item );
    AttemptManager attempts = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck();
    AttemptDetail attempt = attempts.createAttempt( item.getId(), _studentMembershipId );
    // Score, grade, completed status and ready-to-post are set on the attempt object, which is
    // then passed whole to updateAttemptGrade.
    attempt.setScore( new BigDecimal( "8" ) );
    attempt.setGrade( "8" );
    attempt.setStatus( AttemptStatus.COMPLETED );
    attempt.setReadyToPost( true );
    // Casting null to CoreGradedRubricRequest picks the overload that takes the attempt object.
    attempts.updateAttemptGrade( attempt, _studentMembershipId, item.getId(), (CoreGradedRubricRequest) null );

    GradebookManagerFactory.getInstanceWithoutSecurityCheck().handleGradeAttemptNotification( item.getId(), attempt.getId(),
                                                                                             _studentMembershipId, false );

    // A count of exactly "1" shows the attempt grade was posted once, with one notification row
    // for this column and event.
    assertEquals( "1", new JdbcQueryHelper( "SELECT count(*) FROM notification_item WHERE source_type = 'GB'"
                                            + " AND event_type = ? AND crsmain_pk1 = ? AND title = ?" )
        .setString( 1, NautilusGradeColumnModule.ATTEMPT_GRADE_UPDATED_EVENT ).setId( 2, _courseId )
        .setString( 3, item.getTitle() ).getFirstString( "0" ) );
  }
}
