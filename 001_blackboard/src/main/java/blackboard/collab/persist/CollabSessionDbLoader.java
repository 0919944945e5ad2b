package blackboard.collab.persist;

import blackboard.collab.data.CollabSession;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * The <i>loader</i> interface to collaboration sessions (virtual classroom sessions of a course).
 */
public interface CollabSessionDbLoader extends Loader
{
  /** The <code>TYPE</code> constant represents the String ID of this loader. */
  public static final String TYPE = "CollabSessionDbLoader";

  /**
   * @param courseId the course
   * @param availableOnly true to leave out the sessions that are not available
   * @return the course's sessions by start date
   * @throws PersistenceException if a persistence-related error occurs
   */
  List<CollabSession> loadByCourseId(Id courseId, boolean availableOnly) throws PersistenceException;

  /**
   * Returns the loader that the persistence manager binds to {@link #TYPE}.
   */
  public static final class Default
  {
    /**
     * The loader is looked up by TYPE on every call. The cast throws ClassCastException if
     * something else is registered under that name.
     */
    public static CollabSessionDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (CollabSessionDbLoader) bbPm.getLoader(TYPE);
    }
  }
}
