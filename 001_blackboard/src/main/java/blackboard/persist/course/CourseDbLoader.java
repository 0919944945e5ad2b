package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads {@link Course} objects (courses and organizations). Only rows whose row status is enabled
 * are returned; a missing course raises KeyNotFoundException.
 */
@PublicAPI
public interface CourseDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "CourseDbLoader";

  Course loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * A course whose row status is not enabled is treated like a missing one.
   */
  Course loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * @param bHeavy true also loads the parts kept outside course_main (none are kept here, the
   *          flag is accepted for the callers)
   */
  Course loadById(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  /** Loads by the course identifier (course_id), the name the users see. */
  Course loadByCourseId(String courseId) throws KeyNotFoundException, PersistenceException;

  Course loadByCourseId(String courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * bHeavy is accepted for the same reason as in loadById and loads nothing extra.
   */
  Course loadByCourseId(String courseId, Connection con, boolean bHeavy) throws KeyNotFoundException,
      PersistenceException;

  Course loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException;

  Course loadByBatchUid(String batchUid, Connection con) throws KeyNotFoundException, PersistenceException;

  /** Loads the courses the user has an enabled enrollment in. */
  BbList<Course> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * Only enabled enrollments count, so a user with none gets no courses.
   */
  BbList<Course> loadByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException;

  /** Loads the courses that belong to the term. */
  List<Course> loadByTermId(Id termId) throws KeyNotFoundException, PersistenceException;

  /** Loads the system course, the one course whose service level is SYSTEM. */
  Course loadSystemCourse() throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    /**
     * Returns the loader registered under {@link CourseDbLoader#TYPE}.
     */
    public static CourseDbLoader getInstance() throws PersistenceException
    {
      // The cast holds only while the manager registers a CourseDbLoader under TYPE.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (CourseDbLoader) pm.getLoader(CourseDbLoader.TYPE);
    }
  }
}
