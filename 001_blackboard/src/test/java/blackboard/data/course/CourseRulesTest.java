/*
 * Creates one course, one student and that student's membership once, and shares them in static
 * fields with every test. It also adds two course tools and two menu items that all the tests
 * read. The availability test changes only a freshly loaded copy of the course and saves nothing,
 * so the shared course keeps its stored state. The bypass test swaps the platform context for a
 * new user and restores the previous host and user in a finally block.
 */
package blackboard.data.course;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.coursemap.CourseNavigationUtil;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Course rules: availability by duration and bypass (CourseUtil), tool availability for a member
 * (CourseToolUtil) and course menu items (CourseNavigationUtil), on a course and tools made here.
 */
class CourseRulesTest
{
  /**
   * One suffix per run is shared by every handle made here, so each menu item can name its tool
   * and the tests can rebuild the same handles.
   */
  private static final String S = Long.toString( System.nanoTime() );
  /**
   * The course, student and membership are set once in rows() and are only read afterwards.
   */
  private static Course _course;
  private static User _student;
  private static CourseMembership _membership;

  @BeforeAll
  static void rows() throws Exception
  {
    PlatformTestSupport.start();
    // isUltraCourse is expected to be true for the course created here.
    Id courseId = GradebookTestData.course( "rules-" + S, "U" );
    Id userId = GradebookTestData.user( "rules-student-" + S, "Student" );
    GradebookTestData.student( courseId, userId );
    _course = CourseDbLoader.Default.getInstance().loadById( courseId );
    _student = UserDbLoader.Default.getInstance().loadById( userId );
    _membership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId( courseId, userId );

    // The first tool is on by default and carries the tree icon that the menu test expects; the
    // second is locked off and has no icon.
    tool( "rules_on_" + S, "DefaultOn", "/images/ci/icons/rules_tree.gif" );
    tool( "rules_off_" + S, "LockedOff", null );
    // Both menu items belong to the enabled tool, so only their course-level enabled_ind ('Y' or
    // 'N') makes them differ.
    navItem( "rules_item_on_" + S, "rules_on_" + S, "Y" );
    navItem( "rules_item_off_" + S, "rules_on_" + S, "N" );
  }

  /**
   * Inserts a navigation_application row flagged as a course tool, using the handle as its label;
   * a null icon is stored as null.
   */
  private static void tool( String handle, String courseEnabled, String treeIcon ) throws Exception
  {
    new JdbcQueryHelper( "INSERT INTO navigation_application (application, label, course_tool_ind, course_enabled, tree_icon)"
                         + " VALUES (?, ?, 'Y', ?, ?)" )
        .setString( 1, handle ).setString( 2, handle ).setString( 3, courseEnabled ).setString( 4, treeIcon ).executeUpdate();
  }

  /**
   * Uses _course, so it must run after rows() has loaded the course.
   */
  private static void navItem( String handle, String application, String enabledInCourse ) throws Exception
  {
    new JdbcQueryHelper( "INSERT INTO navigation_item (internal_handle, label, href, family, application, navigation_type)"
                         + " VALUES (?, ?, '/webapps/x', ?, ?, 'COURSE')" )
        .setString( 1, handle ).setString( 2, handle ).setString( 3, handle ).setString( 4, application ).executeUpdate();
    // INSERT ... SELECT takes the pk1 of the navigation_item just inserted under this handle; if
    // no item matched, no course row would be written.
    new JdbcQueryHelper( "INSERT INTO course_navigation_item (crsmain_pk1, navigation_item_pk1, internal_handle, enabled_ind)"
                         + " SELECT ?, pk1, internal_handle, ? FROM navigation_item WHERE internal_handle = ?" )
        .setId( 1, _course.getId() ).setString( 2, enabledInCourse ).setString( 3, handle ).executeUpdate();
  }

  /**
   * Moves the current time by whole days and keeps the time of day, so -1 gives this moment
   * yesterday.
   */
  private static Calendar daysFromNow( int days )
  {
    Calendar c = Calendar.getInstance();
    c.add( Calendar.DAY_OF_MONTH, days );
    return c;
  }

  @Test
  void courseAvailability() throws Exception
  {
    // Works on a reloaded copy, so the availability and duration changes below never reach _course
    // or the database.
    Course course = CourseDbLoader.Default.getInstance().loadById( _course.getId() );
    course.setIsAvailable( true );
    course.setDurationType( Course.Duration.DATE_RANGE );
    course.setStartDate( daysFromNow( -1 ) );
    course.setEndDate( daysFromNow( 1 ) );
    // The window runs from yesterday to tomorrow, so now falls inside it; two days ahead falls
    // past the end date.
    assertTrue( CourseUtil.courseIsAvailableByDuration( false, course, new Date(), null, _membership ) );
    assertFalse( CourseUtil.courseIsAvailableByDuration( false, course, daysFromNow( 2 ).getTime(), null, _membership ) );

    // A member who may bypass the course's availability keeps access after the end date.
    CourseMembership bypassing = new CourseMembership();
    bypassing.setCourseId( course.getId() );
    bypassing.setIsAvailable( true );
    // A bypass date three days out still covers a check made two days out, after the course's end
    // date.
    bypassing.setBypassDate( daysFromNow( 3 ) );
    assertTrue( CourseUtil.courseIsAvailableByDuration( false, course, daysFromNow( 2 ).getTime(), null, bypassing ) );

    // Once the course itself is unavailable, the shared membership has no bypass and is refused,
    // while the bypassing one is let in.
    course.setIsAvailable( false );
    assertFalse( CourseUtil.isCourseAvailableIgnoringDuration( course, _membership, false ) );
    assertTrue( CourseUtil.isCourseAvailableIgnoringDuration( course, bypassing, false ) );

    course.setIsAvailable( true );
    // With FIXED_NUM_DAYS, access is counted from the member's enrollment date: enrolling 10 days
    // ago exceeds the 5 days of use, and enrolling 2 days ago is within them.
    course.setDurationType( Course.Duration.FIXED_NUM_DAYS );
    course.setNumDaysOfUse( 5 );
    CourseMembership enrolled = new CourseMembership();
    enrolled.setCourseId( course.getId() );
    enrolled.setEnrollmentDate( daysFromNow( -10 ) );
    assertFalse( CourseUtil.courseIsAvailableByDuration( false, course, new Date(), null, enrolled ) );
    enrolled.setEnrollmentDate( daysFromNow( -2 ) );
    assertTrue( CourseUtil.courseIsAvailableByDuration( false, course, new Date(), null, enrolled ) );

    assertTrue( CourseUtil.isUltraCourse( _course.getId() ) );
    // Dots, hyphens and underscores are accepted in a course id; a space is rejected.
    assertTrue( CourseUtil.isValidCourseId( "BIO-101.a_1" ) );
    assertFalse( CourseUtil.isValidCourseId( "BIO 101" ) );
    // 1,572,864 bytes is 1.5 in units of 1,048,576, and the expected text is "1", so the fraction
    // is not shown.
    assertEquals( "1", CourseUtil.bytesToMB( 1572864L ) );
    // A negative megabyte string gives -1 rather than a negative byte count.
    assertEquals( -1L, CourseUtil.mbToBytes( "-5" ) );
  }

  @Test
  void bypassOfTheContextCourseDoesNotOpenAnotherCourse() throws Exception
  {
    // A second student whose bypass date is written straight into course_users for the shared
    // course.
    Id userId = GradebookTestData.user( "rules-bypass-" + S, "Student" );
    Id membershipId = GradebookTestData.student( _course.getId(), userId );
    new JdbcQueryHelper( "UPDATE course_users SET bypass_course_avail_until = ? WHERE pk1 = ?" )
        .setCalendar( 1, daysFromNow( 3 ) ).setId( 2, membershipId ).executeUpdate();
    // The other course is made unavailable only in memory.
    Course other = CourseDbLoader.Default.getInstance().loadById( GradebookTestData.course( "rules-other-" + S, "U" ) );
    other.setIsAvailable( false );

    // The server implementation is needed for purgeContext and setContext; the current host and
    // user are saved first so they can be restored.
    ContextManagerServerImpl cMgr = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    Context ctx = cMgr.getContext();
    Id hostId = ctx.getVirtualHost().getId();
    Id ctxUserId = ctx.getUserId();
    cMgr.purgeContext();
    // The context now names the shared course and the bypassing user, and no membership is passed
    // below, so the checks depend on the context alone.
    cMgr.setContext( hostId, _course.getId(), userId, Id.UNSET_ID, Id.UNSET_ID );
    try
    {
      assertTrue( CourseUtil.isCourseBypassed( _course, null ) );
      // The bypass held for the context course must not open a different, unavailable course.
      assertFalse( CourseUtil.isCourseAvailableIgnoringDuration( other, null, false ) );
    }
    finally
    {
      // Restores the saved host and user with no course set, so later tests run under the previous
      // user.
      cMgr.purgeContext();
      cMgr.setContext( hostId, Id.UNSET_ID, ctxUserId, Id.UNSET_ID, Id.UNSET_ID );
    }
  }

  @Test
  void toolsForAMember() throws Exception
  {
    // An empty tool handle is expected to count as available.
    assertTrue( CourseToolUtil.isToolAvailableForCourseUser( "", _student, _course, _membership ) );
    assertTrue( CourseToolUtil.isToolAvailableForCourseUser( "rules_on_" + S, _student, _course, _membership ) );
    // The tool whose course_enabled is LockedOff is refused to the member.
    assertFalse( CourseToolUtil.isToolAvailableForCourseUser( "rules_off_" + S, _student, _course, _membership ) );
    // The overload without a membership argument gives the same answer for the enabled tool.
    assertTrue( CourseToolUtil.isToolAvailableForCourseUser( "rules_on_" + S, _student, _course ) );
    // Listing a course's tools needs a learning licence, which this installation does not have.
    assertTrue( CourseToolUtil.getCourseToolsByTypeAndFilter( _course.getId(), NavigationApplicationDbLoader.Type.COURSE,
                                                              null, false ).isEmpty() );
  }

  @Test
  void courseMenuItems() throws Exception
  {
    // Loads each menu item by the internal handle given in navItem.
    NavigationItemControl on = NavigationItemControl.createInstance( "rules_item_on_" + S );
    NavigationItemControl off = NavigationItemControl.createInstance( "rules_item_off_" + S );
    // Both items belong to the same enabled tool, so the result follows only the course row's
    // enabled_ind.
    assertTrue( CourseNavigationUtil.isNavigationItemAvailableInCourse( on, _student, _course, _membership, true ) );
    assertFalse( CourseNavigationUtil.isNavigationItemAvailableInCourse( off, _student, _course, _membership, true ) );
    assertFalse( CourseNavigationUtil.isNavigationItemFromPlugin( on.getNavigationItem() ) );
    assertFalse( CourseNavigationUtil.isNavigationItemLTIPlacement( on.getNavigationItem() ) );
    // The icon comes from the tree_icon of the item's tool.
    assertEquals( "/images/ci/icons/rules_tree.gif", CourseNavigationUtil.getTreeIconForNavigationItem( on ) );
  }
}
