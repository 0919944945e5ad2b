package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Internal extension of {@link CourseDbLoader}: loads that ignore the row status. Registered under
 * the same type as CourseDbLoader.
 */
public interface CourseDbLoaderEx extends CourseDbLoader
{
  /**
   * Returns the course whatever its row status, so a disabled course is found too; these loads
   * never put the course into the course cache.
   */
  Course loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException;

  Course loadByIdIgnoreRowStatus(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException,
      PersistenceException;

  Course loadByCourseIdIgnoreRowStatus(String courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader, cast to the extended interface.
   */
  public static final class Default
  {
    public static CourseDbLoaderEx getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // This cast only works while the loader registered under CourseDbLoader.TYPE implements this
      // interface; any other registration throws ClassCastException here.
      return (CourseDbLoaderEx) pm.getLoader(CourseDbLoader.TYPE);
    }
  }
}
