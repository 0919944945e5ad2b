package blackboard.data.navigation;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.plugin.ContentHandler;

/**
 * The settings of a tool or content handler in one course: the course's own values reconciled
 * with those of the levels above it (system and institution nodes), whose locked values win.
 */
public class CourseToolSettings extends ToolSettings
{
  /**
   * Whether the settings are those of an application (tool) or of a content handler.
   */
  public enum CourseToolType
  {
    Application, ContentHandler
  }

  private final Course _course;
  private final CourseNavigationApplication _courseApplication;
  private final CourseContentHandler _courseContentHandler;

  /**
   * Settings of an application in a course.
   */
  public CourseToolSettings( Course course, NavigationApplication application,
                             CourseNavigationApplication courseApplication, SettingsAttribute toolEnabledSetting,
                             SettingsAttribute guestAllowedSetting, SettingsAttribute observerAllowedSetting )
  {
    // Organizations get the Organization level, and every other course gets the Course level.
    super( application, course.isOrganization() ? Type.Organization : Type.Course, toolEnabledSetting,
           guestAllowedSetting, observerAllowedSetting );
    _course = course;
    _courseApplication = courseApplication;
    _courseContentHandler = null;
  }

  /**
   * Settings of a content handler in a course.
   */
  public CourseToolSettings( Course course, ContentHandler contentHandler, CourseContentHandler courseContentHandler,
                             SettingsAttribute toolEnabledSetting )
  {
    // A content handler carries only the enabled setting. It has no guest or observer settings.
    super( contentHandler, toolEnabledSetting );
    _course = course;
    _courseApplication = null;
    _courseContentHandler = courseContentHandler;
  }

  public Course getCourse()
  {
    return _course;
  }

  /**
   * Returns the course's row of the application, or null for content handler settings.
   */
  public CourseNavigationApplication getCourseApplication()
  {
    return _courseApplication;
  }

  /**
   * Returns the course's row of the content handler, or null for application settings.
   */
  public CourseContentHandler getCourseContentHandler()
  {
    return _courseContentHandler;
  }

  public Id getCourseId()
  {
    return _course.getId();
  }

  /**
   * Returns the id of the course's row of the application, or null when there is none.
   */
  public Id getCourseApplicationId()
  {
    return _courseApplication == null ? null : _courseApplication.getId();
  }

  /**
   * Returns whether the tool is shown in the course's tool list (content handlers always are).
   */
  public boolean isVisible()
  {
    // This is also true for an application that has no course row.
    return _courseApplication == null || _courseApplication.getIsVisible();
  }

  public CourseToolType getCourseToolType()
  {
    // Because && binds before ||, a course content handler row alone makes this ContentHandler.
    // Failing that, it is ContentHandler when there is no application row and the base holds a
    // content handler. Every other case is Application.
    return _courseContentHandler != null || _courseApplication == null && getContentHandler() != null
        ? CourseToolType.ContentHandler : CourseToolType.Application;
  }

  /**
   * Turns a course-level on/off value into a setting: on is DefaultOn, off is DefaultOff. Course
   * values are never locked.
   */
  public static CourseSettingsAttribute translate( boolean isOn )
  {
    // The result has a null node id.
    return new CourseSettingsAttribute( Availability.getAvailability( isOn, false ) );
  }

  /**
   * A setting at course level. Unlike the levels above, where only LockedOff makes a tool
   * unavailable, a course setting is available only when it is on.
   */
  public static class CourseSettingsAttribute extends SettingsAttribute
  {
    public CourseSettingsAttribute( Availability availability )
    {
      super( availability, null );
    }

    /**
     * Takes the availability of a setting of the level above.
     */
    public CourseSettingsAttribute( SettingsAttribute parentSetting )
    {
      // This keeps the parent's node id as well as its availability.
      super( parentSetting.getAvailability(), parentSetting.getNodeId() );
    }

    @Override
    public boolean isAvailable()
    {
      // A missing availability counts as unavailable.
      return getAvailability() != null && getAvailability().isOn();
    }
  }
}
