/*
 * Drives the gradebook attempt API end to end against the database that PlatformTestSupport
 * starts. Each test builds its own course id from a time-derived key and inserts a score
 * grading-schema row for that course. It then persists a gradable item, creates one attempt for a
 * membership id and calls an AttemptManager or AttemptDAO method. Finally it reloads the attempt
 * through AttemptDAO to check what was stored. The tests share only the database, and courses and
 * items are not removed afterwards, so each test uses its own key range.
 */
package blackboard.platform.gradebook2.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.math.BigDecimal;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Attempts: one is created in progress for a student, graded, and removed.
 */
class AttemptManagerImplTest
{
  /**
   * Starts the platform once before any test, since every test goes through the database and the
   * manager factories.
   */
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void attemptIsCreatedGradedAndRemoved() throws Exception
  {
    // While nanoTime is non-negative the key falls in 600000 to 699999; for example, nanoTime
    // 123456789 gives 56789 and key 656789. The other tests use the 700000, 800000 and 900000
    // bases, so the four tests get different course and membership ids.
    long key = 600000L + System.nanoTime() % 100000L;
    // The course and membership ids share the key but differ by data type, and no course or
    // membership row is inserted for them.
    Id courseId = Id.generateId( Course.DATA_TYPE, key );
    Id membershipId = Id.generateId( CourseMembership.DATA_TYPE, key );
    // The course gets a score grading-schema row before its item is persisted; 'S' and 'N' fill
    // the scale type and user-defined columns.
    new JdbcQueryHelper( "INSERT INTO gradebook_translator (crsmain_pk1, title, scale_type, user_defined)"
                         + " VALUES (?, ?, 'S', 'N')" ).setId( 1, courseId )
        .setString( 2, BaseGradingSchema.Type.SCORE.getTitle() ).executeUpdate();
    GradableItem item = new GradableItem();
    item.setCourseId( courseId );
    item.setTitle( "Assignment 1" );
    item.setPointsBigDecimal( new BigDecimal( "10" ) );
    // Persisting assigns the item id that createAttempt uses below.
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( item );

    AttemptManager attempts = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck();
    AttemptDetail attempt = attempts.createAttempt( item.getId(), membershipId );
    // Reloading through AttemptDAO checks the stored status rather than the object createAttempt
    // returned.
    assertEquals( AttemptStatus.IN_PROGRESS, AttemptDAO.get().loadById( attempt.getId() ).getStatus() );

    attempts.updateAttemptGrade( membershipId, item.getId(), attempt.getId(), new BigDecimal( "9" ), "9" );
    AttemptDetail graded = AttemptDAO.get().loadById( attempt.getId() );
    // compareTo is used because BigDecimal.equals also compares scale: a stored 9.00 would not
    // equal 9, but it compares as 0.
    assertEquals( 0, new BigDecimal( "9" ).compareTo( graded.getScoreBigDecimal() ) );

    attempts.removeAttempt( attempt.getId() );
    // getFirstLong(null) yields its null default when no row has that pk1, which shows
    // removeAttempt deleted the row itself.
    assertNull( new JdbcQueryHelper( "SELECT pk1 FROM attempt WHERE pk1 = ?" ).setId( 1, attempt.getId() ).getFirstLong( null ) );
  }

  @Test
  void gradedAttemptSavedReadyToPostCountsAsPostedForItsGrade() throws Exception
  {
    long key = 800000L + System.nanoTime() % 100000L;
    Id courseId = Id.generateId( Course.DATA_TYPE, key );
    Id membershipId = Id.generateId( CourseMembership.DATA_TYPE, key );
    new JdbcQueryHelper( "INSERT INTO gradebook_translator (crsmain_pk1, title, scale_type, user_defined)"
                         + " VALUES (?, ?, 'S', 'N')" ).setId( 1, courseId )
        .setString( 2, BaseGradingSchema.Type.SCORE.getTitle() ).executeUpdate();
    GradableItem item = new GradableItem();
    item.setCourseId( courseId );
    item.setTitle( "Assignment 2" );
    item.setPointsBigDecimal( new BigDecimal( "20" ) );
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( item );
    AttemptManager attempts = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck();
    AttemptDetail attempt = attempts.createAttempt( item.getId(), membershipId );
    // Grading 12 of 20 points gives the attempt the grade id that both count queries below are
    // keyed on.
    attempts.updateAttemptGrade( membershipId, item.getId(), attempt.getId(), new BigDecimal( "12" ), "12" );
    AttemptDetail graded = AttemptDAO.get().loadById( attempt.getId() );
    // The ready-to-post flag is set on the reloaded attempt and saved through the DAO, not the
    // manager; after that the graded attempt counts as posted in both queries.
    graded.setReadyToPost( true );
    AttemptDAO.get().persist( graded );

    assertEquals( 1L, AttemptDAO.get().countAttemptsPostedForGrade( graded.getGradeId() ) );
    // The per-membership query returns a map from grade id to count, so this membership's only
    // grade maps to 1.
    assertEquals( Long.valueOf( 1L ), AttemptDAO.get().countAttemptsPostedForGradeByCourseMembership( membershipId )
        .get( graded.getGradeId() ) );
  }

  @Test
  void clearedGradeIsNotReadyToPost() throws Exception
  {
    long key = 900000L + System.nanoTime() % 100000L;
    Id courseId = Id.generateId( Course.DATA_TYPE, key );
    Id membershipId = Id.generateId( CourseMembership.DATA_TYPE, key );
    new JdbcQueryHelper( "INSERT INTO gradebook_translator (crsmain_pk1, title, scale_type, user_defined)"
                         + " VALUES (?, ?, 'S', 'N')" ).setId( 1, courseId )
        .setString( 2, BaseGradingSchema.Type.SCORE.getTitle() ).executeUpdate();
    GradableItem item = new GradableItem();
    item.setCourseId( courseId );
    item.setTitle( "Assignment 3" );
    item.setPointsBigDecimal( new BigDecimal( "10" ) );
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( item );
    AttemptManager attempts = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck();
    AttemptDetail attempt = attempts.createAttempt( item.getId(), membershipId );
    // The attempt gets a zero score, an empty grade and readyToPost true, and is passed whole to
    // the object form of updateAttemptGrade with null as the last argument. The reload must show
    // readyToPost false, so saving an empty grade clears the flag.
    attempt.setStatus( AttemptStatus.NEEDS_GRADING );
    attempt.setScore( BigDecimal.ZERO );
    attempt.setGrade( "" );
    attempt.setReadyToPost( true );
    attempts.updateAttemptGrade( attempt, membershipId, item.getId(), null );

    assertFalse( AttemptDAO.get().loadById( attempt.getId() ).isReadyToPost() );
  }

  @Test
  void attemptsInProgressAreExpectedToEndByTheDueDate() throws Exception
  {
    long key = 700000L + System.nanoTime() % 100000L;
    Id courseId = Id.generateId( Course.DATA_TYPE, key );
    new JdbcQueryHelper( "INSERT INTO gradebook_translator (crsmain_pk1, title, scale_type, user_defined)"
                         + " VALUES (?, ?, 'S', 'N')" ).setId( 1, courseId )
        .setString( 2, BaseGradingSchema.Type.SCORE.getTitle() ).executeUpdate();
    GradableItem item = new GradableItem();
    item.setCourseId( courseId );
    item.setTitle( "Timed 1" );
    item.setPointsBigDecimal( new BigDecimal( "10" ) );
    Calendar due = Calendar.getInstance();
    // The due date is now cut to whole seconds plus one day: 12345 ms becomes 12000 + 86400000 =
    // 86412000 ms. Dropping the milliseconds lets the exact comparison below hold if the stored
    // date keeps only whole seconds.
    due.setTimeInMillis( due.getTimeInMillis() / 1000 * 1000 + 86400000L );
    item.setDueDate( due );
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( item );
    AttemptDetail attempt = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck()
        .createAttempt( item.getId(), Id.generateId( CourseMembership.DATA_TYPE, key ) );

    // syncExpectedEndDate runs over stored attempts; this in-progress attempt is expected to take
    // its item's due date as its expected end date.
    AttemptDAO.get().syncExpectedEndDate();
    assertEquals( due.getTimeInMillis(), AttemptDAO.get().loadById( attempt.getId() ).getExpectedEndDate().getTimeInMillis() );
  }
}
