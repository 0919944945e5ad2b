package blackboard.data.navigation;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseToolSettings.CourseToolType;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.user.impl.GuestUtil;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether course tools (applications) are enabled in a course and open to a user.
 */
public final class NavigationApplicationUtil
{
  private NavigationApplicationUtil()
  {
  }

  /**
   * Returns whether the application is enabled in the course.
   */
  public static boolean isCourseAppEnabled( String application, Id courseId )
  {
    try
    {
      CourseToolSettings settings = ToolSettingsManagerFactory.getInstance()
          .loadCourseToolSettings( courseId, application, CourseToolType.Application );
      // Only an availability that is on counts; a missing setting counts as off.
      return isOn( settings.getToolEnabledSetting() );
    }
    catch ( ToolSettingsException e )
    {
      // Not a tool that can be set for courses.
      return false;
    }
    catch ( PersistenceException e )
    {
      // callers check tools inline, without declaring persistence errors
      throw new PersistenceRuntimeException( e );
    }
  }

  /**
   * Returns whether the application is turned off for the whole system, so that the items opening
   * it are left out; an application that cannot be found is left out too.
   */
  public static boolean filterNavigationApplication( String application )
  {
    try
    {
      // A tool disabled for the whole system makes the check return true, so its items are left
      // out.
      return NavigationApplicationDbLoader.Default.getInstance().loadByApplication( application ).isDisabled();
    }
    catch ( blackboard.persist.KeyNotFoundException e )
    {
      // An unknown handle is also left out, rather than failing the navigation.
      return true;
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  /**
   * Returns whether the user may enter the course: system administrators always, enrolled users
   * when their membership is available and the course is (or they teach it), others when the
   * course admits guests (guest users) or observers (observers).
   */
  public static boolean userHasAccess( Course course, User user, CourseMembership membership )
  {
    // Administrators are checked first, so they pass even unavailable courses and missing
    // memberships.
    if ( RoleUtil.isUserSystemAdmin( user ) )
    {
      return true;
    }
    // A real (non-guest) membership decides alone. Its instructor role may enter an unavailable
    // course; the course's guest and observer flags do not apply to it.
    if ( membership != null && !GuestUtil.isGuest( user, membership ) )
    {
      return membership.getIsAvailable()
             && ( course.getIsAvailable() || RoleUtil.isInstructorRole( membership.getRole() ) );
    }
    // Without a membership, an unavailable course is closed to everyone left, observers included.
    if ( !course.getIsAvailable() )
    {
      return false;
    }
    // Observers without a membership depend only on allowObservers, never on allowGuests. A null
    // user falls through to the guest rule.
    if ( user != null && ObserverUtil.isObserver( user ) )
    {
      return course.getAllowObservers();
    }
    return course.getAllowGuests();
  }

  /**
   * Returns whether the application is enabled in the course and open to the user.
   */
  public static boolean isCourseAppVisibleToUser( Course course, User user, CourseMembership membership,
                                                  String application )
    throws PersistenceException
  {
    try
    {
      CourseToolSettings settings = ToolSettingsManagerFactory.getInstance()
          .loadCourseToolSettings( course, application, CourseToolType.Application );
      // This overload lets PersistenceException reach the caller, unlike the overload below.
      return isVisible( settings, user, membership, false, false );
    }
    catch ( ToolSettingsException e )
    {
      return false;
    }
  }

  /**
   * Returns whether the application is enabled in the course and open to the user.
   *
   * @param ignoreMembership when true, only the course's settings count, not the guest or
   *          observer settings that apply to the user
   * @param considerVisibility when true, a tool hidden from the course's tool list counts as not
   *          visible
   */
  public static boolean isCourseAppVisibleToUser( Course course, User user, CourseMembership membership,
                                                  String application, boolean ignoreMembership,
                                                  boolean considerVisibility )
  {
    try
    {
      CourseToolSettings settings = ToolSettingsManagerFactory.getInstance()
          .loadCourseToolSettings( course, application, CourseToolType.Application );
      return isVisible( settings, user, membership, ignoreMembership, considerVisibility );
    }
    catch ( ToolSettingsException | PersistenceException e )
    {
      // Here persistence errors are only logged at debug level and the tool counts as not visible.
      LogServiceFactory.getInstance().logDebug( "Tool " + application + " is not available: " + e.getMessage() );
      return false;
    }
  }

  /**
   * Returns whether the application is enabled in the course and open to the user for the given
   * membership: for an observer, the membership of the student observed.
   */
  public static boolean isCourseAppAvailableToUser( Course course, User user, CourseMembership membership,
                                                    String application )
  {
    return isCourseAppVisibleToUser( course, user, membership, application, false, false );
  }

  /**
   * Keeps the settings of the tools the filter selects: ALL keeps every tool, BB only the tools of
   * the platform itself (not provided by a plug-in or proxy tool), any other filter only the tools
   * provided by a plug-in or proxy tool.
   *
   * @param availableOnly when true, tools that are not available in the course are left out too
   */
  public static List<CourseToolSettings> applyFilter( List<CourseToolSettings> settings,
                                                      NavigationApplicationDbLoader.Filter filter,
                                                      boolean availableOnly )
  {
    List<CourseToolSettings> result = new ArrayList<CourseToolSettings>();
    for ( CourseToolSettings setting : settings )
    {
      // Unavailable tools are dropped before the filter is applied.
      if ( availableOnly && !setting.getToolEnabledSetting().isAvailable() )
      {
        continue;
      }
      NavigationApplication app = setting.getApplication();
      // A null application counts as a platform tool.
      boolean isExtension = app != null && ( Id.isValid( app.getPlugInId() ) || Id.isValid( app.getProxyToolId() ) );
      // For example, filter BB keeps a tool with isExtension false (true != false). Any other
      // non-ALL filter keeps a tool with isExtension true (false != true).
      if ( filter == NavigationApplicationDbLoader.Filter.ALL
           || ( filter == NavigationApplicationDbLoader.Filter.BB ) != isExtension )
      {
        result.add( setting );
      }
    }
    return result;
  }

  private static boolean isVisible( CourseToolSettings settings, User user, CourseMembership membership,
                                    boolean ignoreMembership, boolean considerVisibility )
  {
    // The enabled check comes before the administrator check, so a disabled tool is hidden from
    // administrators too.
    if ( !isOn( settings.getToolEnabledSetting() ) )
    {
      return false;
    }
    // A tool with no course application entry counts as visible.
    if ( considerVisibility && settings.getCourseApplication() != null
         && !settings.getCourseApplication().getIsVisible() )
    {
      return false;
    }
    // ignoreMembership skips every user-specific rule below.
    if ( ignoreMembership || RoleUtil.isUserSystemAdmin( user ) )
    {
      return true;
    }
    // The guest check comes before the observer check, so a user matching both rules is judged by
    // the guest setting.
    if ( GuestUtil.isGuest( user, membership ) )
    {
      return isOn( settings.getGuestAllowedSetting() );
    }
    // An observer with a membership is not held to the observer setting.
    if ( membership == null && user != null && ObserverUtil.isObserver( user ) )
    {
      return isOn( settings.getObserverAllowedSetting() );
    }
    // Members and all other users see any enabled tool.
    return true;
  }

  private static boolean isOn( ToolSettings.SettingsAttribute setting )
  {
    // A null setting or a null availability counts as off.
    return setting != null && setting.getAvailability() != null && setting.getAvailability().isOn();
  }
}
