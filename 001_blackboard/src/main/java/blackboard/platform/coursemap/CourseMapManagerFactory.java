package blackboard.platform.coursemap;

import blackboard.platform.coursemap.impl.CourseMapManagerImpl;

/**
 * <p>Title: CourseMapManagerFactory</p>
 *
 * <p>Description: The factory for accessing an instance of the CourseMapManager</p>
 *
 */
public class CourseMapManagerFactory
{
  /**
   * A single shared instance is created eagerly when the class loads. The implementation must
   * therefore hold no per-request state.
   */
  private static final CourseMapManager INSTANCE = new CourseMapManagerImpl();
  
  /**
   * Get the instance of the CourseMapManager
   * 
   * @return  {@link CourseMapManager}
   */
  public static CourseMapManager getInstance()
  {
    return CourseMapManagerFactory.INSTANCE;
  }
}
