package blackboard.platform.nautilus;

import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseNavigationApplicationType;

import java.util.Set;

/**
 * One notification type as the notification settings pages show it: its localized name, the
 * course tool it belongs to and the course roles it applies to.
 */
public class DiscoverableModuleSettingEvent
{
  private final String _name;
  private final CourseNavigationApplicationType _parentTool;
  /**
   * The field is final, but the set is stored as given, not copied, so changes by whoever holds it
   * show through getApplicableRoles; null is kept and returned as null.
   */
  private final Set<CourseMembership.Role> _applicableRoles;

  /**
   * @param name localized name of the notification type
   * @param parentTool course tool hosting the content of the notification
   * @param applicableRoles roles the setting applies to; may be null
   */
  public DiscoverableModuleSettingEvent(String name, CourseNavigationApplicationType parentTool,
                                        Set<CourseMembership.Role> applicableRoles)
  {
    _name = name;
    _parentTool = parentTool;
    _applicableRoles = applicableRoles;
  }

  public String getName()
  {
    return _name;
  }

  public CourseNavigationApplicationType getParentTool()
  {
    return _parentTool;
  }

  /**
   * @return the roles the setting applies to, or null when none were given
   */
  public Set<CourseMembership.Role> getApplicableRoles()
  {
    return _applicableRoles;
  }
}
