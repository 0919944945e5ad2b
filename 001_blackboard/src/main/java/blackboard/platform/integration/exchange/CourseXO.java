package blackboard.platform.integration.exchange;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.BbServiceManager;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;

/**
 * The view of a course that other parts of the interface (portal modules, notifications) use to link to
 * it.
 */
public class CourseXO
{
  /** Address of the launcher that opens a course in its frameset. */
  public static final String LAUNCHER_URL = "/webapps/blackboard/execute/launcher";

  private final Course _course;

  public CourseXO(Course course)
  {
    _course = course;
  }

  public Course getCourse()
  {
    return _course;
  }

  /**
   * @return the address that opens the course: the launcher with type Course and the course's id
   */
  public String getLaunchUrl()
  {
    // The address ends with an empty url parameter. The course and its id must not be null.
    return LAUNCHER_URL + "?type=Course&id=" + _course.getId().toExternalString() + "&url=";
  }

  /**
   * @return the id of the tab group the current request is on (so that the course opens under the same
   *         tab), or an empty string when there is none
   */
  public String getTabTabGroupStr()
  {
    // The service check lets this run where no context manager is initialized, such as outside a
    // request, returning an empty string instead of failing.
    if (BbServiceManager.isServiceInitialized(ContextManager.class.getName()))
    {
      ContextManager cm = ContextManagerFactory.getInstance();
      if (cm.isContextSet())
      {
        Id id = cm.getContext().getTabTabGroupId();
        if (Id.isValid(id))
        {
          return id.toExternalString();
        }
      }
    }
    return "";
  }
}
