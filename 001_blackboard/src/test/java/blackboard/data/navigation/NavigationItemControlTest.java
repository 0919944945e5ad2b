/*
 * Builds navigation rows whose names end in a per-run timestamp, then checks what
 * NavigationItemControl and NavigationApplicationUtil report for them. rows runs once before any
 * test. It starts the platform and makes a course, three course tools through app, a parent item
 * with two children through item, one course menu entry and one per-course tool switch. Tests that
 * need a course switch the shared request context through setCourseContext and set it back to no
 * course in a finally block. That context and the database rows are the state the tests share.
 */
package blackboard.data.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The navigation chain behind the caret lists: an item's children, whether its tool is available,
 * the course menu's label and redirect for it, and the course tool rules, on rows made here.
 */
class NavigationItemControlTest
{
  /**
   * Suffix for every handle and course name made here, so rows left by earlier runs never clash
   * with this run's.
   */
  private static final String S = Long.toString( System.nanoTime() );
  /**
   * Set once in rows and read by every test.
   */
  private static Id _courseId;

  @BeforeAll
  static void rows() throws Exception
  {
    PlatformTestSupport.start();
    _courseId = GradebookTestData.course( "nav-" + S, null );
    // The arguments after the handle map to disabled_ind, course_enabled and course_guest_enabled.
    // This tool is enabled and tool_off is disabled; tool_crs_off is enabled globally but switched
    // off for the test course below.
    app( "tool_on_" + S, "N", "DefaultOn", "DefaultOff" );
    app( "tool_off_" + S, "Y", "DefaultOn", "DefaultOff" );
    app( "tool_crs_off_" + S, "N", "DefaultOn", "DefaultOn" );
    // The parent is its own family, and both children point at it through family. child_b is
    // inserted first, so the a-then-b order expected later is not insertion order.
    item( "parent_" + S, "parent_" + S, null );
    item( "child_b_" + S, "parent_" + S, "tool_off_" + S );
    item( "child_a_" + S, "parent_" + S, "tool_on_" + S );
    // Ties a course menu label and URL to child_a's handle, in the test course only; the parent
    // gets no such entry.
    new JdbcQueryHelper( "INSERT INTO course_toc (crsmain_pk1, label, internal_handle, url, target_type)"
                         + " VALUES (?, 'Our Tool', ?, 'http://example.org/ours', 'APPLICATION')" )
        .setId( 1, _courseId ).setString( 2, "child_a_" + S ).executeUpdate();
    // Turns tool_crs_off off for this course alone, while its global course_enabled stays
    // DefaultOn.
    new JdbcQueryHelper( "INSERT INTO course_application (crsmain_pk1, application, enable_ind) VALUES (?, ?, 'N')" )
        .setId( 1, _courseId ).setString( 2, "tool_crs_off_" + S ).executeUpdate();
  }

  /**
   * Inserts a course tool whose label equals its handle.
   */
  private static void app( String handle, String disabled, String courseEnabled, String guest ) throws Exception
  {
    new JdbcQueryHelper( "INSERT INTO navigation_application (application, label, course_tool_ind, disabled_ind,"
                         + " course_enabled, course_guest_enabled) VALUES (?, ?, 'Y', ?, ?, ?)" )
        .setString( 1, handle ).setString( 2, handle ).setString( 3, disabled ).setString( 4, courseEnabled )
        .setString( 5, guest ).executeUpdate();
  }

  /**
   * Inserts a course navigation item with a fixed href; application may be null, as it is for the
   * parent.
   */
  private static void item( String handle, String family, String application ) throws Exception
  {
    new JdbcQueryHelper( "INSERT INTO navigation_item (internal_handle, label, href, family, application, navigation_type)"
                         + " VALUES (?, ?, '/webapps/x', ?, ?, 'COURSE')" )
        .setString( 1, handle ).setString( 2, handle ).setString( 3, family ).setString( 4, application ).executeUpdate();
  }

  @Test
  void childrenToolsAndCourseMenuEntry() throws Exception
  {
    NavigationItemControl parent = NavigationItemControl.createInstance( "parent_" + S );
    List<NavigationItemControl> children = parent.loadChildren();
    assertEquals( List.of( "child_a_" + S, "child_b_" + S ),
                  children.stream().map( NavigationItemControl::getHandle ).collect( Collectors.toList() ) );

    NavigationItemControl withTool = children.get( 0 );
    // child_a uses tool_on, which is not disabled, so it is available; child_b uses the disabled
    // tool_off and is not.
    assertTrue( withTool.isNavItemAndToolAvailable() );
    assertFalse( children.get( 1 ).isNavItemAndToolAvailable() );
    assertNull( withTool.getBLTIPlacement() );

    // Outside a course no menu entry applies; in the course its label and URL do.
    assertNull( withTool.getUserLabel() );
    // The lookups from here on are made within the test course, through the request context.
    setCourseContext( _courseId );
    try
    {
      assertEquals( "Our Tool", withTool.getUserLabel() );
      assertEquals( "http://example.org/ours", withTool.getRedirectUrl() );
      // The parent has no course_toc row, so it has no redirect.
      assertNull( parent.getRedirectUrl() );
    }
    finally
    {
      // Leaves the context without a course even when an assertion fails, so later tests start
      // outside any course.
      setCourseContext( Id.UNSET_ID );
    }
  }

  @Test
  void courseToolRules() throws Exception
  {
    // true means the tool is filtered out. The disabled tool and a handle with no row at all are
    // filtered out; the enabled tool is not.
    assertFalse( NavigationApplicationUtil.filterNavigationApplication( "tool_on_" + S ) );
    assertTrue( NavigationApplicationUtil.filterNavigationApplication( "tool_off_" + S ) );
    assertTrue( NavigationApplicationUtil.filterNavigationApplication( "no_such_tool_" + S ) );

    // tool_on has no course_application row and keeps its global setting; tool_crs_off is off
    // through its row for this course.
    assertTrue( NavigationApplicationUtil.isCourseAppEnabled( "tool_on_" + S, _courseId ) );
    assertFalse( NavigationApplicationUtil.isCourseAppEnabled( "tool_crs_off_" + S, _courseId ) );

    Course course = CourseDbLoader.Default.getInstance().loadById( _courseId );
    User admin = UserDbLoader.Default.getInstance().loadByUserName( "administrator" );
    assertTrue( NavigationApplicationUtil.isCourseAppVisibleToUser( course, admin, null, "tool_on_" + S ) );
    // Even the administrator does not see a tool that is switched off in the course.
    assertFalse( NavigationApplicationUtil.isCourseAppVisibleToUser( course, admin, null, "tool_crs_off_" + S ) );
  }

  @Test
  void accessIsThatOfTheGivenUser() throws Exception
  {
    // An item that requires the system.admin.VIEW entitlement and names no application.
    new JdbcQueryHelper( "INSERT INTO navigation_item (internal_handle, label, href, family, entitlement_uid, navigation_type)"
                         + " VALUES (?, 'x', '/webapps/x', 'x', 'system.admin.VIEW', 'COURSE')" ).setString( 1, "ent_" + S ).executeUpdate();
    User plain = UserDbLoader.Default.getInstance().loadById( GradebookTestData.user( "nav-" + S, "Plain" ) );
    Course course = CourseDbLoader.Default.getInstance().loadById( _courseId );
    // the request's user is the administrator, who holds the entitlement; the given user does not
    assertFalse( NavigationItemControl.createInstance( "ent_" + S ).userHasAccess( plain, course, null ) );
  }

  /**
   * Releases the current context before setting the new one on the default virtual host, always as
   * the administrator. Passing Id.UNSET_ID as the course leaves the context without a course.
   */
  private static void setCourseContext( Id courseId ) throws Exception
  {
    ContextManagerServerImpl cMgr = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    Id hostId = VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId();
    User admin = UserDbLoader.Default.getInstance().loadByUserName( "administrator" );
    cMgr.releaseContext();
    cMgr.setContext( hostId, courseId, admin.getId(), Id.UNSET_ID, Id.UNSET_ID );
  }
}
