package blackboard.platform.course;

import blackboard.data.course.Course;

/**
 * Tells what kind of course space a course is: a normal (Original) course, an organization, an
 * Ultra course.
 */
public final class CourseChecker
{
  private final Course _course;

  private CourseChecker( Course course )
  {
    _course = course;
  }

  /**
   * @return a checker for the given course
   */
  public static CourseChecker getInstance( Course course )
  {
    // Rejecting null here means no other method needs a null check on _course.
    if ( course == null )
    {
      throw new IllegalArgumentException( "A course is needed" );
    }
    return new CourseChecker( course );
  }

  /**
   * @return true for an organization (service level COMMUNITY)
   */
  public boolean isOrganization()
  {
    return _course.isOrganization();
  }

  /**
   * @return true for a course in the Ultra view (decided or in preview)
   */
  public boolean isUltraCourse()
  {
    Course.UltraStatus status = _course.getUltraStatus();
    return status == Course.UltraStatus.ULTRA_DECIDED || status == Course.UltraStatus.ULTRA_PREVIEW;
  }

  /**
   * @return true for a course that is neither an organization, a system course nor an Ultra course
   */
  public boolean isNormalCourse()
  {
    // System courses are neither organizations nor Ultra courses, so they need their own check to
    // be excluded.
    return !isOrganization() && _course.getServiceLevelType() != Course.ServiceLevel.SYSTEM && !isUltraCourse();
  }
}
