package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * Bridge interface that provides methods to save and update {@link blackboard.data.course.Course} objects.
 *
 * <br /><strong>Entity:</strong> Course
 */
public interface CourseDbPersisterEx extends CourseDbPersister
{

  /**
   * Factory that provides configured instances of this interface.
   */
  public final static DbPersisterFactory<CourseDbPersisterEx> Default = DbPersisterFactory.newInstance(CourseDbPersisterEx.class, CourseDbPersister.TYPE);

  /**
   * Persists a course. This method does not roll back the transaction
   * in the case of an intentional error.
   *
   * This is equivalent to calling persist(course, ((Course)null));
   *
   * @param course
   * @param courseId
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(Course course, Id courseId) throws ValidationException, PersistenceException;

    /**
     * Persists a course. This method does not roll back the transaction
     * in the case of an intentional error.
     *
     * It is expected that the caller ensures that the Course object can
     * make it here with minimum processing.
     *
     * @param course
     * @param courseId
     * @param oldCourse
     * @throws ValidationException
     * @throws PersistenceException
     */
    public void persist(Course course, Id courseId, Course oldCourse) throws ValidationException, PersistenceException;

    /**
     * Persists a course. This method does not roll back the transaction
     * in the case of an intentional error.
     *
     * This is equivalent to calling persist(course, ((Course)null));
     *
     * @param course
     * @param courseId
     * @param connection
     * @throws ValidationException
     * @throws PersistenceException
     */
    public void persist(Course course, Id courseId, Connection connection) throws ValidationException, PersistenceException;

    /**
     * Persists a course. This method does not roll back the transaction
     * in the case of an intentional error.
     *
     * It is expected that the caller ensures that the Course object can
     * make it here with minimum processing.
     *
     */
    public void persist(Course course, Id courseId, Course oldCourse, Connection connection) throws ValidationException, PersistenceException;

    /**
     * Course with an assessment upgrade constraint violation needs to have the assessment upgrade info persisted manually.
     * @param course
     */
    public void persistAssessmentUpgradeInfo(Course course);
}
