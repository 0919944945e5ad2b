/*
 * Runs GradebookManager and its attempt, grade and column managers against course data set up by
 * GradebookTestData. Each test builds its own course, keyed by a nanoTime suffix or key, and
 * writes columns, attempts or overrides through the managers. Where a test needs a column version
 * or a grade flag, it sets it with SQL. Results are read back through getBookData, the DAOs or a
 * direct query. The tests cover the computed total, a full resend when a column is newer than the
 * caller's version, the automatic zero giving way to a grade, CSV import of a new column, and the
 * release of an anonymous grade.
 */
package blackboard.platform.gradebook2.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.CsvGradableItem;
import blackboard.platform.gradebook2.CsvGrade;
import blackboard.platform.gradebook2.CsvGradebookData;
import blackboard.platform.gradebook2.GradableItemManager;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradeManager;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The grade grid: a course with two columns, two students with graded attempts and a total column;
 * the book data of the course carries the grades and the total computed by cumulative grading.
 */
class GradebookManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void bookDataCarriesGradesAndTheComputedTotal() throws Exception
  {
    String suffix = Long.toString( System.nanoTime() );
    Id courseId = GradebookTestData.course( "GB-" + suffix, null );
    Id[] members = new Id[ 2 ];
    for ( int i = 0; i < 2; i++ )
    {
      // The array holds the membership ids returned by student, not user ids, because attempts and
      // book lookups are keyed by membership.
      members[ i ] = GradebookTestData.student( courseId, GradebookTestData.user( "gbstudent" + i + "-" + suffix, "No" + i ) );
    }

    GradableItem quiz1 = GradebookTestData.column( courseId, "Quiz 1", "10" );
    GradableItem quiz2 = GradebookTestData.column( courseId, "Quiz 2", "20" );
    GradableItem total = new GradableItem();
    total.setCourseId( courseId );
    total.setTitle( "Total" );
    total.setCalculatedInd( GradableItem.CalculationType.TOTAL );
    GradableItemManager items = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck();
    // The total is created through createCumulativeFormulaItem with an all-columns formula and an
    // empty map. The assertions below read its grades as the sum of the graded quizzes.
    items.createCumulativeFormulaItem( total, "{\"all\":{}}", Collections.emptyMap() );

    AttemptManager attempts = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck();
    // Row s is a student and column c is a quiz. A null means the grade is never entered, so the
    // second student has no attempt in Quiz 2.
    String[][] scores = { { "8", "15" }, { "6", null } };
    GradableItem[] graded = { quiz1, quiz2 };
    for ( int s = 0; s < 2; s++ )
    {
      for ( int c = 0; c < 2; c++ )
      {
        if ( scores[ s ][ c ] != null )
        {
          // Each grade goes through an attempt: the attempt is created first, then graded with the
          // score and its text.
          AttemptDetail attempt = attempts.createAttempt( graded[ c ].getId(), members[ s ] );
          attempts.updateAttemptGrade( members[ s ], graded[ c ].getId(), attempt.getId(), new BigDecimal( scores[ s ][ c ] ),
                                       scores[ s ][ c ] );
        }
      }
    }

    BookData book = GradebookManagerFactory.getInstanceWithoutSecurityCheck().getBookData( new BookDataRequest( courseId ) );

    // Three columns: the two quizzes plus the total.
    assertEquals( 3, book.getGradableItems().size() );
    assertEquals( 2, book.getCourseUserInformation().size() );
    GradeWithAttemptScore quiz = book.get( members[ 0 ], quiz1.getId() );
    assertNotNull( quiz );
    assertEquals( 0, new BigDecimal( "8" ).compareTo( quiz.getAttemptScoreBigDecimal() ) );
    // the total is the sum of the graded columns: 8 + 15 for the first student, 6 for the second
    assertEquals( 0, new BigDecimal( "23" ).compareTo( book.get( members[ 0 ], total.getId() ).getManualScoreBigDecimal() ) );
    assertEquals( 0, new BigDecimal( "6" ).compareTo( book.get( members[ 1 ], total.getId() ).getManualScoreBigDecimal() ) );
    // The total's points possible is 10 + 20 = 30, the sum over both quizzes, even though the
    // second student was graded in only one of them.
    assertEquals( 0, new BigDecimal( "30" ).compareTo( book.getItem( total.getId() ).getPointsBigDecimal() ) );
  }

  @Test
  void changedColumnAfterTheCallersVersionSendsTheWholeBook() throws Exception
  {
    String suffix = Long.toString( System.nanoTime() );
    Id courseId = GradebookTestData.course( "FULL-" + suffix, null );
    Id member = GradebookTestData.student( courseId, GradebookTestData.user( "fullstudent-" + suffix, "Full" ) );
    GradableItem quiz = GradebookTestData.column( courseId, "Quiz", "10" );
    AttemptManager attempts = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck();
    AttemptDetail attempt = attempts.createAttempt( quiz.getId(), member );
    // The quiz is graded before the second column exists, so its grade predates the version change
    // below.
    attempts.updateAttemptGrade( member, quiz.getId(), attempt.getId(), new BigDecimal( "9" ), "9" );
    // a column changed after the caller's copy (version 2) makes the book send every column and grade again
    GradableItem essay = GradebookTestData.column( courseId, "Essay", "20" );
    // Setting the essay's version to 3, above the requested version 2, is what makes the book send
    // every column.
    new JdbcQueryHelper( "UPDATE gradebook_main SET version = 3 WHERE pk1 = ?" ).setId( 1, essay.getId() ).executeUpdate();
    // The version 2 in the request stands for a caller that already holds the book up to that
    // version.
    BookData book = GradebookManagerFactory.getInstanceWithoutSecurityCheck().getBookData( new BookDataRequest( courseId, 2 ) );

    assertEquals( 2, book.getGradableItems().size() );
    // The quiz grade comes back even though the quiz column itself did not change after version 2.
    assertNotNull( book.get( member, quiz.getId() ) );
  }

  /** A score column of a new course. */
  private static GradableItem columnOfNewCourse( long key, String title ) throws Exception
  {
    // Each call creates a new course for the column. Callers read the course id back from the
    // returned item.
    return GradebookTestData.column( GradebookTestData.course( "AZ-" + key, null ), title, "10" );
  }

  @Test
  void automaticZeroIsSwitchedOnAndGivesWayToAGrade() throws Exception
  {
    // The key is reused below as the student's membership id. No enrollment is created for it.
    long key = 1100000L + System.nanoTime() % 100000L;
    GradableItem item = columnOfNewCourse( key, "Homework" );
    Id courseId = item.getCourseId();
    Id membershipId = Id.generateId( CourseMembership.DATA_TYPE, key );
    GradebookManager gb = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    gb.setEnableAutomaticZero( courseId, true, false );
    // The getter returns a Boolean object, so it is compared with Boolean.TRUE.
    assertEquals( Boolean.TRUE, gb.getEnableAutomaticZero( courseId ) );

    // a zero given for the missed due date (as the overdue handlers leave it)
    GradeManager grades = GradebookManagerFactory.getGradeManagerWithoutSecurityCheck();
    Id gradeId = grades.updateOverride( membershipId, item.getId(), BigDecimal.ZERO, "0", true );
    // The automatic_zero flag is set by SQL. The DAO lookup that follows, with true as its last
    // argument, then finds this grade for the membership.
    new JdbcQueryHelper( "UPDATE gradebook_grade SET automatic_zero = 'Y' WHERE pk1 = ?" ).setId( 1, gradeId ).executeUpdate();
    assertEquals( 1, GradeDetailDAO.get().getAllRelatedGradeDetailsByCourseMembership( courseId, membershipId, true ).size() );

    // A real score on the same column leaves the lookup empty. The score check after it shows that
    // the same row, read by gradeId, now holds 8 rather than a second row being added.
    grades.updateOverride( membershipId, item.getId(), new BigDecimal( "8" ), "8", true );
    assertEquals( 0, GradeDetailDAO.get().getAllRelatedGradeDetailsByCourseMembership( courseId, membershipId, true ).size() );
    assertEquals( 0, new BigDecimal( "8" ).compareTo( grades.getGradeDetailById( gradeId ).getManualScoreBigDecimal() ) );
  }

  @Test
  void csvGradesComeInAsANewColumn() throws Exception
  {
    String suffix = Long.toString( System.nanoTime() );
    Id courseId = GradebookTestData.course( "CSV-" + suffix, null );
    Id membershipId = GradebookTestData.student( courseId, GradebookTestData.user( "csvstudent-" + suffix, "Student" ) );
    GradebookManager gb = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    // The CSV data starts from the course's current book data, to which the file's new column is
    // added.
    CsvGradebookData data = new CsvGradebookData( gb.getBookData( new BookDataRequest( courseId ) ) );

    // one new column from the file, with the student's score
    CsvGradableItem column = new CsvGradableItem();
    // UNSET_ID marks the column as one the course does not have yet; the import is expected to
    // create it under this title.
    column.setId( Id.UNSET_ID );
    column.setTitle( "Imported quiz" );
    CsvGrade grade = new CsvGrade();
    grade.setUserName( "csvstudent-" + suffix );
    // The grade carries both the user name and the membership id of the student.
    grade.setCourseUserId( membershipId );
    grade.setAttemptScore( new BigDecimal( "7" ) );
    grade.setTextInput( "7" );
    column.addGrade( grade );

    // The cast is there because prepareTemporaryContext and setContext are called on the server
    // implementation type.
    ContextManagerServerImpl contexts = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
    // The import runs inside a temporary context for the new course and the current user.
    // Try-with-resources closes that context even if the import throws.
    try ( AutoCloseable courseContext = contexts.prepareTemporaryContext() )
    {
      contexts.setContext( VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(), courseId, userId,
                           Id.UNSET_ID, Id.UNSET_ID );
      gb.importGradebook( data, Collections.singletonList( column ), courseId, new HashSet<>() );
    }
    // The score is read by SQL, joining the attempt to its grade and column. stripTrailingZeros
    // with toPlainString turns a stored value such as 7.00 into "7" before the string comparison.
    assertEquals( "7", new BigDecimal(
        new JdbcQueryHelper( "SELECT a.score FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1"
                             + " JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1"
                             + " WHERE m.crsmain_pk1 = ? AND m.title = 'Imported quiz' AND g.course_users_pk1 = ?" )
            .setId( 1, courseId ).setId( 2, membershipId ).getFirstString( "0" ) ).stripTrailingZeros().toPlainString() );
  }

  @Test
  void releasedAnonymousGradeReachesTheAttempt() throws Exception
  {
    String suffix = Long.toString( System.nanoTime() );
    Id courseId = GradebookTestData.course( "AN-" + suffix, null );
    Id membershipId = GradebookTestData.student( courseId, GradebookTestData.user( "anstudent-" + suffix, "Anonymous" ) );
    GradableItem item = new GradableItem();
    item.setCourseId( courseId );
    item.setTitle( "Anonymous essay" );
    item.setPointsBigDecimal( new BigDecimal( "20" ) );
    // Anonymous grading is switched on before the column is stored and before any attempt is made.
    item.setAnonymousGrading( true );
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( item );
    AttemptManager attempts = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck();
    AttemptDetail attempt = attempts.createAttempt( item.getId(), membershipId );
    // The attempt is set to needs grading with a submitted text before it is graded.
    attempts.setAttemptToNeedsGrading( attempt.getId(), "submitted", false );
    attempts.updateAttemptGrade( membershipId, item.getId(), attempt.getId(), new BigDecimal( "15" ), "15" );

    // the release moves the grade from the anonymous staged row to the attempt (no rubric evaluation to move)
    GradebookManagerFactory.getInstanceWithoutSecurityCheck().deanonymizeItemAttemptsUnconditionally( item.getId() );
    assertEquals( 0, new BigDecimal( "15" ).compareTo( AttemptDAO.get().loadById( attempt.getId() ).getScoreBigDecimal() ) );
    // After the release, the score is on the attempt itself and no anonymous staged row remains
    // for it.
    assertNull( AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId( attempt.getId() ) );
  }
}
