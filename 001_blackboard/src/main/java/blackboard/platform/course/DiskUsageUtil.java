package blackboard.platform.course;

import blackboard.data.course.Course;

/**
 * Disk quota values of courses. A limit of zero or less means no limit is set.
 */
public final class DiskUsageUtil
{
  private DiskUsageUtil()
  {
  }

  /**
   * @return the course's soft limit in bytes: above it the instructors are notified, but uploads
   *         still work
   */
  public static long getSoftLimitSize(Course course)
  {
    // A null course gives 0, which isDiskLimitSet reads as no limit.
    return course == null ? 0L : course.getSoftLimit();
  }

  /**
   * @return whether a limit of this size restricts anything
   */
  public static boolean isDiskLimitSet(long limitSize)
  {
    // Zero and negative values both mean no limit.
    return limitSize > 0;
  }
}
