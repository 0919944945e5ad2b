/*
 * Declares the lookups for course tool settings, by course or by course and application name. The
 * nested Default class fetches the implementation registered under TYPE from the database
 * persistence manager.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * Loads the tool (application) settings of courses.
 */
public interface CourseNavigationApplicationDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "CourseNavigationApplicationDbLoader";

  List<CourseNavigationApplication> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  CourseNavigationApplication loadByCourseIdAndApplication(Id courseId, String application) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    public static CourseNavigationApplicationDbLoader getInstance() throws PersistenceException
    {
      // The manager is looked up again on every call; nothing is cached here.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // If the object registered under TYPE does not implement this interface, the cast throws
      // ClassCastException.
      return (CourseNavigationApplicationDbLoader) pm.getLoader(CourseNavigationApplicationDbLoader.TYPE);
    }
  }
}
