package blackboard.platform.course;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.course.impl.CourseEnrollmentManagerImpl;

/**
 * Hands out the shared CourseEnrollmentManager, wrapped so that its @Transaction methods run in a
 * transaction.
 */
public class CourseEnrollmentManagerFactory
{
  /**
   * Built once when the class loads; every caller of getInstance gets this same wrapped instance.
   */
  private static final CourseEnrollmentManager _manager = TransactionInterfaceFactory.getInstance(
      CourseEnrollmentManager.class, new CourseEnrollmentManagerImpl());

  private CourseEnrollmentManagerFactory()
  {
  }

  public static CourseEnrollmentManager getInstance()
  {
    return _manager;
  }
}
