package blackboard.platform.nautilus;

import blackboard.data.course.Course;
import blackboard.util.GeneralUtil;

import java.util.Calendar;

public class NotificationCleanupUtil
{
  public static final String DELETE_NOTIFICATIONS_COURSES = "feature.delete.notifications.courses";
  private static final int GRACE_PERIOD_FOR_COURSE_CLEANUP = 21;

  /**
   * Returns whether the course is available for cleanup based on the course end date
   *
   * @param course the Course
   * @return whether the course is available for cleanup
   */
  public static boolean courseIsAvailableForNotificationCleanup(Course course)
  {
    // A null course or the development feature being switched off both mean no cleanup.
    if(course == null || !GeneralUtil.isDevelopmentFeatureEnabled(DELETE_NOTIFICATIONS_COURSES))
    {
      return false;
    }

    Course.Duration durationType = course.getDurationType();
    // Only date-range courses have an end date to measure from; every other duration type is never
    // cleaned up.
    if(durationType.equals(Course.Duration.DATE_RANGE))
    {
      Calendar cleanupCriteria = course.getEndDate();
      // This adds the grace period to the calendar returned by getEndDate, e.g. an end date of the
      // 1st becomes the 22nd.
      cleanupCriteria.add(Calendar.DAY_OF_MONTH, GRACE_PERIOD_FOR_COURSE_CLEANUP);

      Calendar todaysDate = Calendar.getInstance();
      // This is strictly after, so a course becomes eligible only once the current moment passes
      // end date plus 21 days.
      return todaysDate.after(cleanupCriteria);
    }
    else
    {
      return false;
    }
  }
}
