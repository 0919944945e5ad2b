/*
 * Returns CourseManagerImpl's own shared instance typed as CourseManagerEx and keeps no instance
 * itself.
 */
package blackboard.data.course;

import blackboard.data.course.impl.CourseManagerImpl;

/**
 * Gives the shared {@link CourseManagerEx}.
 */
public final class CourseManagerExFactory
{
  private CourseManagerExFactory()
  {
  }

  public static CourseManagerEx getInstance()
  {
    return CourseManagerImpl.getInstance();
  }
}
