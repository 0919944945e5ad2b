/*
 * Returns CourseManagerImpl.getInstance() typed as the narrower CourseManager interface, which
 * CourseManagerEx extends.
 */
package blackboard.data.course;

import blackboard.data.course.impl.CourseManagerImpl;

/**
 * Gives the shared {@link CourseManager}.
 */
public final class CourseManagerFactory
{
  private CourseManagerFactory()
  {
  }

  public static CourseManager getInstance()
  {
    return CourseManagerImpl.getInstance();
  }
}
