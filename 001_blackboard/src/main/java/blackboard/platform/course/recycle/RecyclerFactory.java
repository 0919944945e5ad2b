package blackboard.platform.course.recycle;

import blackboard.data.course.Course;
import blackboard.platform.course.recycle.impl.RecyclerImpl;

/**
 * Makes recyclers.
 */
public final class RecyclerFactory
{
  /**
   * This class only holds the static factory method and is never instantiated.
   */
  private RecyclerFactory()
  {
  }

  /**
   * @param course the course to clear
   * @return a new recycler for the course, with no components yet
   */
  public static Recycler newInstance( Course course )
  {
    // Each call returns a separate recycler, so components added to one never reach another.
    return new RecyclerImpl( course );
  }
}
