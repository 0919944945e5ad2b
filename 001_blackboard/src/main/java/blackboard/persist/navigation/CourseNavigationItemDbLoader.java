package blackboard.persist.navigation;

import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Loads the navigation items of courses (course menu tool entries).
 */
public interface CourseNavigationItemDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "CourseNavigationItemDbLoader";

  /**
   * Looks up a single item by course and internal handle. KeyNotFoundException is declared for
   * when there is none.
   */
  CourseNavigationItem loadByCourseIdAndInternalHandle(Id courseId, String internalHandle) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    public static CourseNavigationItemDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Fetched anew each call. The cast fails with ClassCastException on a mismatched
      // registration under TYPE.
      return (CourseNavigationItemDbLoader) pm.getLoader(CourseNavigationItemDbLoader.TYPE);
    }
  }
}
