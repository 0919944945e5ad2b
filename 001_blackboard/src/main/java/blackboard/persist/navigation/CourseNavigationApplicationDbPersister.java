package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Saves the tool (application) settings of courses.
 */
public interface CourseNavigationApplicationDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "CourseNavigationApplicationDbPersister";

  void persist(CourseNavigationApplication app) throws ValidationException, PersistenceException;

  /**
   * Static accessor for the registered persister.
   */
  public static final class Default
  {
    public static CourseNavigationApplicationDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Fetched on every call. ClassCastException results if the object under TYPE is not this
      // persister type.
      return (CourseNavigationApplicationDbPersister) pm.getPersister(CourseNavigationApplicationDbPersister.TYPE);
    }
  }
}
