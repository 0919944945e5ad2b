/*
 * Exercises the grade center manager on a fresh course: it checks the default frozen-column count,
 * adds a user-defined category, adds a column due five days ago, then creates two grading periods
 * and reorders them. The period helper builds each period from day offsets relative to now, so the
 * dates fit whenever the test runs. The first period spans 10 to 1 days ago and so covers the
 * column's due date, and the test expects the column to carry that period's id.
 */
package blackboard.platform.gradebook2.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Settings, categories and grading periods of a course's grade center: a category is added, two
 * grading periods are created (the first takes the column due inside its dates) and the second is
 * moved in front of the first.
 */
class GradingPeriodManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  private static GradingPeriod period( Id courseId, String title, int fromDaysAgo, int toDaysAgo )
  {
    GradingPeriod p = new GradingPeriod();
    p.setCourseId( courseId );
    p.setTitle( title );
    Calendar start = Calendar.getInstance();
    // Offsets are subtracted, so positive values lie in the past and negative ones in the future:
    // (0, -10) gives a period from now to ten days ahead.
    start.add( Calendar.DAY_OF_MONTH, -fromDaysAgo );
    Calendar end = Calendar.getInstance();
    end.add( Calendar.DAY_OF_MONTH, -toDaysAgo );
    p.setStartDate( start );
    p.setEndDate( end );
    return p;
  }

  @Test
  void categoriesPeriodsAndSettingsOfACourse() throws Exception
  {
    // 900000 plus nanoTime modulo 100000 changes from run to run, so the course's identifier is
    // unlikely to clash with one left by an earlier run.
    long key = 900000L + System.nanoTime() % 100000L;
    Id courseId = GradebookTestData.course( "GP-" + key, null );
    GradebookManager gb = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    // A newly made course is expected to start with two frozen columns.
    assertEquals( 2, gb.getGradebookSettings( courseId ).getNumFrozenColumns() );

    GradebookType labs = new GradebookType();
    labs.setCourseId( courseId );
    labs.setTitle( "Labs" );
    labs.setUserDefined( true );
    gb.persist( labs );
    assertTrue( gb.getGradebookTypeForCourse( courseId ).stream().anyMatch( t -> "Labs".equals( t.getTitle() ) ) );

    GradableItem item = new GradableItem();
    item.setCourseId( courseId );
    item.setTitle( "Lab 1" );
    item.setPointsBigDecimal( new BigDecimal( "10" ) );
    Calendar due = Calendar.getInstance();
    due.add( Calendar.DAY_OF_MONTH, -5 );
    item.setDueDate( due );
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( item );

    GradingPeriod first = period( courseId, "First half", 10, 1 );
    // Only this call passes true, and the assertion below expects the column due five days ago,
    // inside this period, to be tied to it.
    gb.createGradingPeriod( first, true );
    GradingPeriod second = period( courseId, "Second half", 0, -10 );
    gb.createGradingPeriod( second, false );
    assertEquals( first.getId(),
                  GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().getGradebookItem( item.getId() ).getGradingPeriodId() );

    // saving the second period at position 1 puts it before the first
    second.setPosition( 1 );
    // The same create call is reused on an existing period, and the first period is expected to
    // shift from 1 to 2 to make room.
    gb.createGradingPeriod( second, false );
    List<GradingPeriod> periods = gb.getGradingPeriods( courseId );
    // Two, not three: saving the second period again keeps one row for it rather than adding
    // another.
    assertEquals( 2, periods.size() );
    assertEquals( "Second half", periods.get( 0 ).getTitle() );
    assertEquals( 1, periods.get( 0 ).getPosition() );
    assertEquals( 2, gb.getGradingPeriod( first.getId() ).getPosition() );
  }
}
