package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Bridge interface that provides methods to save and update {@link blackboard.data.course.Course} objects.
 *
 * <br /><strong>Entity:</strong> Course
 *
 */
@PublicAPI
public interface CourseDbPersister extends Persister
{
  /**
   * Type name for this bridge: CourseDbPersister
   */
  public static final String TYPE = "CourseDbPersister";

  /**
   * Duplicate course <code>BatchUid</code> constraint:
   * <code>course_main_ak1</code>
   */
  public static final String DUPLICATE_BATCHUID_CONSTRAINT = "course_main_ak1";
  /**
   * Duplicate course <code>CourseId</code> constraint:
   * <code>course_main_ak2</code>
   */
  public static final String DUPLICATE_COURSEID_CONSTRAINT = "course_main_ak2";
  /**
   * Duplicate course <code>lower(course_id)</code> constraint:
   * <code>course_main_ak3</code>. It is an unique index, not a constraint.
   */
  public static final String DUPLICATE_LOWER_COURSEID_CONSTRAINT = "course_main_ak3";

  /**
   * Persists a course. This method does not roll back the transaction
   * in the case of an intentional error.
   *
   * This is equivalent to calling persist(course, ((Course)null));
   *
   * @param course
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(Course course) throws ValidationException, PersistenceException;

  /**
   * Persists a course. This method does not roll back the transaction
   * in the case of an intentional error.
   *
   * If a prior Course object is provided, then the system will attempt to
   * only update the differences.
   *
   * It it is expected that the caller ensure the Course can make it here intact
   * with minimal processing.
   * @param course The course to persist/update.
   * @param oldCourse The prior reading of Course (pass null if not known)
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(Course course, Course oldCourse) throws ValidationException, PersistenceException;

  /**
   * Persists a course. This method does not roll back the transaction
   * in the case of an intentional error.
   *
   * This is equivalent to calling persist(course, ((Course)null));
   *
   * @param course
   * @param connection
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(Course course, Connection connection) throws ValidationException, PersistenceException;

  /**
   * Persists a course. This method does not roll back the transaction
   * in the case of an intentional error.
   *
   * If a prior Course object is provided, then the system will attempt to
   * only update the differences.
   *
   * It it is expected that the caller ensure the Course can make it here intact
   * with minimal processing.
   * @param course The course to persist/update.
   * @param oldCourse The prior reading of Course (pass null if not known)
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(Course course, Course oldCourse, Connection connection) throws ValidationException, PersistenceException;

  /**
   * Deletes the course identified by <code>courseId</code> by setting the course row status to CourseRowStatus.DISABLED. This method does not roll back the transaction
   * in the case of an intentional error.
   * @param courseId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes the course identified by <code>courseId</code> by setting the course row status to CourseRowStatus.DISABLED. This method does not roll back the transaction
   * in the case of an intentional error.
   * @param courseId
   * @param connection
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id courseId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * A static inner class that allows using the bridge like this:
   * <pre>
   * Course course = new Course();
   * CourseDbPersister.Default.getInstance().persist(course);
   * </pre>
   */
  public final static class Default
  {
    /**
     * Returns a configured instance of this interface.
     * @return blackboard.persist.course.CourseDbPersister instance
     * @throws PersistenceException
     */
    public static CourseDbPersister getInstance() throws PersistenceException
    {
      // The persistence manager is fetched from the service factory on every call and not cached
      // here. Callers that need one instance for many operations should keep the returned
      // persister themselves.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Persisters are looked up with getPersister, not getLoader, under the TYPE string. The cast
      // throws ClassCastException at runtime if whatever is registered under "CourseDbPersister"
      // does not implement this interface.
      return (CourseDbPersister) pm.getPersister(CourseDbPersister.TYPE);
    }
  }
}
