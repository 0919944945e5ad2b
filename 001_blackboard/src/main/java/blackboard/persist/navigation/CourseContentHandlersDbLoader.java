package blackboard.persist.navigation;

import blackboard.data.navigation.CourseContentHandler;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * Loads the content handler settings of courses (which content types a course offers).
 */
public interface CourseContentHandlersDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "CourseContentHandlersDbLoader";

  List<CourseContentHandler> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Gives one setting for a course and handle. KeyNotFoundException is declared for the case where
   * there is none.
   */
  CourseContentHandler loadByHandleAndCourseId(String handle, Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    public static CourseContentHandlersDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Looked up on every call. The cast throws ClassCastException if the object registered under
      // TYPE does not implement this interface.
      return (CourseContentHandlersDbLoader) pm.getLoader(CourseContentHandlersDbLoader.TYPE);
    }
  }
}
