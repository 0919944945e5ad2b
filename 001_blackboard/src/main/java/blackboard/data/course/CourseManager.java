package blackboard.data.course;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

/**
 * Reads courses. Obtain it through {@link CourseManagerFactory#getInstance()}.
 */
public interface CourseManager
{
  /**
   * Loads the (enabled) course with the given id.
   *
   * @throws KeyNotFoundException when there is no such course
   */
  public Course getCourse( Id courseId ) throws KeyNotFoundException, PersistenceException;
}
