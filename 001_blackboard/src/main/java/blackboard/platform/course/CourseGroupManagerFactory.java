package blackboard.platform.course;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.course.impl.CourseGroupManagerImpl;

/**
 * Hands out the shared CourseGroupManager, wrapped so that its @Transaction methods run in a
 * transaction.
 */
public class CourseGroupManagerFactory
{
  /**
   * Built once when the class loads; every caller of getInstance shares this one wrapped instance.
   */
  private static final CourseGroupManager _manager = TransactionInterfaceFactory.getInstance(
      CourseGroupManager.class, new CourseGroupManagerImpl());

  private CourseGroupManagerFactory()
  {
  }

  public static CourseGroupManager getInstance()
  {
    return _manager;
  }
}
