/*
 * Keeps one CourseContentManagerImpl, built when the class initializes, and returns that same
 * object from every getInstance call.
 */
package blackboard.platform.coursecontent;

import blackboard.platform.coursecontent.impl.CourseContentManagerImpl;

/**
 * Hands out the shared CourseContentManager instance.
 */
public class CourseContentManagerFactory
{
  private static final CourseContentManager INSTANCE = new CourseContentManagerImpl();

  /**
   * Private, so the class is never instantiated.
   */
  private CourseContentManagerFactory()
  {
  }

  public static CourseContentManager getInstance()
  {
    return INSTANCE;
  }
}
