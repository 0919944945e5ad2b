/*
 * Checks that navigation tools, a course's tool settings, course menu items and design templates
 * survive a round trip through their persisters and loaders against the running platform database.
 * Every handle ends in the run suffix S, so rows left by earlier runs never match and the lookups
 * stay exact. The first test builds on its own earlier steps: the tool `own_` is saved before a
 * course row refers to it, and a menu item is saved before it is reloaded. The mass-update test
 * saves a disabled course row and then checks that the tool settings manager switched it on.
 */
package blackboard.persist.navigation.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.data.navigation.DesignTemplate;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettings.Availability;
import blackboard.persist.Id;
import blackboard.persist.navigation.CourseNavigationApplicationDbLoader;
import blackboard.persist.navigation.CourseNavigationApplicationDbPersister;
import blackboard.persist.navigation.CourseNavigationItemDbLoader;
import blackboard.persist.navigation.CourseNavigationItemDbPersister;
import blackboard.persist.navigation.DesignTemplateDbLoader;
import blackboard.persist.navigation.DesignTemplateDbPersister;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tools, a course's tool settings and course navigation items saved through the bound persisters
 * and read back through the bound loaders.
 */
class NavigationPersistenceTest
{
  /**
   * A per-run suffix from the nanosecond clock, appended to every handle and course id so that
   * each run writes new rows. A lookup by handle therefore finds only this run's row.
   */
  private static final String S = Long.toString( System.nanoTime() );

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void savedToolsAndCourseSettingsLoadBack() throws Exception
  {
    // One tool has no plug-in id and one has a fixed plug-in id. The filter and plug-in assertions
    // below tell the two apart.
    NavigationApplication own = tool( "own_" + S, null );
    tool( "plugin_" + S, Id.generateId( PlugIn.DATA_TYPE, 999999 ) );
    // The same object is persisted a second time after the change. The load below must return the
    // later status, LockedOff, and not the status from the first save.
    own.setCourseEnabledStatus( Availability.LockedOff );
    NavigationApplicationDbPersister.Default.getInstance().persist( own );

    NavigationApplicationDbLoader loader = NavigationApplicationDbLoader.Default.getInstance();
    assertEquals( Availability.LockedOff, loader.loadByApplication( "own_" + S ).getCourseEnabledStatus() );
    // The assertions show that the BB filter lists the tool without a plug-in id and leaves out
    // the tool that has one.
    List<String> bbTools = handles( loader.loadByTypeAndFilter( NavigationApplicationDbLoader.Type.COURSE,
                                                                NavigationApplicationDbLoader.Filter.BB ) );
    assertTrue( bbTools.contains( "own_" + S ) );
    assertFalse( bbTools.contains( "plugin_" + S ) );
    // Every run reuses plug-in id 999999, so this load also returns `plugin_` tools from earlier
    // runs. Keeping only the handles that end in S leaves exactly this run's tool.
    assertEquals( List.of( "plugin_" + S ),
                  handles( loader.loadByPluginId( Id.generateId( PlugIn.DATA_TYPE, 999999 ) ) ).stream()
                      .filter( h -> h.endsWith( S ) ).collect( Collectors.toList() ) );

    // A new course for this run, so the course-level count below can be exactly 1.
    Id courseId = GradebookTestData.course( "navp-" + S, null );
    CourseNavigationApplication courseApp = new CourseNavigationApplication();
    courseApp.setCourseId( courseId );
    courseApp.setApplication( "own_" + S );
    courseApp.setIsEnabled( false );
    // The course-level row for the tool is saved disabled. Both the lookup by course and handle
    // and the list for the course must reflect it.
    CourseNavigationApplicationDbPersister.Default.getInstance().persist( courseApp );
    assertFalse( CourseNavigationApplicationDbLoader.Default.getInstance()
        .loadByCourseIdAndApplication( courseId, "own_" + S ).getIsEnabled() );
    assertEquals( 1, CourseNavigationApplicationDbLoader.Default.getInstance().loadByCourseId( courseId ).size() );

    CourseNavigationItem item = new CourseNavigationItem();
    item.setCourseId( courseId );
    item.setInternalHandle( "menu_" + S );
    item.setIsEnabled( false );
    CourseNavigationItemDbPersister.Default.getInstance().persist( item );
    // Drops the cached menu items of the course before the load. The loader then reads the item
    // just persisted and not an earlier cached result.
    NavigationCache.getInstance().flushCourseNavItemsByCourseId( courseId );
    CourseNavigationItem loaded = CourseNavigationItemDbLoader.Default.getInstance()
        .loadByCourseIdAndInternalHandle( courseId, "menu_" + S );
    // The persist gave `item` its id. Equal ids show that the load returned this row.
    assertEquals( item.getId(), loaded.getId() );
    assertFalse( loaded.getIsEnabled() );
  }

  /**
   * Saves a course tool whose label equals its handle. The plug-in id is set only when one is
   * given, and the saved object is returned for further changes.
   */
  private static NavigationApplication tool( String handle, Id pluginId ) throws Exception
  {
    NavigationApplication app = new NavigationApplication();
    app.setApplication( handle );
    app.setLabel( handle );
    app.setIsCourseTool( true );
    if ( pluginId != null )
    {
      app.setPlugInId( pluginId );
    }
    NavigationApplicationDbPersister.Default.getInstance().persist( app );
    return app;
  }

  /**
   * Maps tools to their application handles, keeping the loader's order, for contains and equality
   * checks.
   */
  private static List<String> handles( List<NavigationApplication> apps )
  {
    return apps.stream().map( NavigationApplication::getApplication ).collect( Collectors.toList() );
  }

  @Test
  void savedDesignTemplateLoadsByItsUid() throws Exception
  {
    DesignTemplate template = new DesignTemplate();
    template.setTemplateUid( "tpl_" + S );
    template.setLocale( "en_US" );
    DesignTemplateDbPersister.Default.getInstance().persist( template );

    // The locale is set only on save, so reading it back by the unique template UID proves the
    // saved row was found.
    assertEquals( "en_US", DesignTemplateDbLoader.Default.getInstance().loadByTemplateUid( "tpl_" + S ).getLocale() );
  }

  @Test
  void massUpdateTurnsAToolOnInTheCourses() throws Exception
  {
    // A separate course and tool handle from the first test, so the mass update touches only this
    // row.
    Id courseId = GradebookTestData.course( "navm-" + S, null );
    CourseNavigationApplication courseApp = new CourseNavigationApplication();
    courseApp.setCourseId( courseId );
    courseApp.setApplication( "mass_" + S );
    courseApp.setIsEnabled( false );
    CourseNavigationApplicationDbPersister.Default.getInstance().persist( courseApp );

    // Marks the course tool `mass_`+S as available. The course row saved disabled just above must
    // then load as enabled.
    ToolSettingsManagerFactory.getInstance().updateCourseToolSettingsAvailability(
        List.of( new SimpleToolSettings( ToolSettings.Type.Course, "mass_" + S, true ) ) );
    assertTrue( CourseNavigationApplicationDbLoader.Default.getInstance()
        .loadByCourseIdAndApplication( courseId, "mass_" + S ).getIsEnabled() );
  }
}
