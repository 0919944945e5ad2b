/*
 * Holds one CourseCourseManagerImpl, created when the class loads, and returns that same object
 * from every getInstance call.
 */
package blackboard.data.course;

import blackboard.data.course.impl.CourseCourseManagerImpl;

/**
 * Gives the shared {@link CourseCourseManager}.
 */
public final class CourseCourseManagerFactory
{
  private static final CourseCourseManager INSTANCE = new CourseCourseManagerImpl();

  private CourseCourseManagerFactory()
  {
  }

  public static CourseCourseManager getInstance()
  {
    return INSTANCE;
  }
}
