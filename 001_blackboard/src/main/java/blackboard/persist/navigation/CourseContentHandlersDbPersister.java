package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseContentHandler;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Saves the content handler settings of courses.
 */
public interface CourseContentHandlersDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "CourseContentHandlersDbPersister";

  /**
   * ValidationException is declared separately from PersistenceException, so invalid settings can
   * be told apart from storage failures.
   */
  void persist(CourseContentHandler handler) throws ValidationException, PersistenceException;

  /** Creates the course's settings for every content handler that has none yet. */
  void populateCourseContentHandlers(Course course) throws PersistenceException;

  /**
   * Static accessor for the registered persister.
   */
  public static final class Default
  {
    public static CourseContentHandlersDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The persister is fetched anew on each call. A wrong registration under TYPE fails here
      // with ClassCastException.
      return (CourseContentHandlersDbPersister) pm.getPersister(CourseContentHandlersDbPersister.TYPE);
    }
  }
}
