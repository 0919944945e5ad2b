package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.Conference;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * The <i>loader</i> interface to database items of type <code>Conference</code>, the discussion
 * board of a course or group that holds the forums.
 */
@PublicAPI
public interface ConferenceDbLoader extends Loader
{
  /** The <code>TYPE</code> constant represents the String ID of this loader. */
  public static final String TYPE = "ConferenceDbLoader";

  /**
   * @param id ID of the conference
   * @return the conference
   * @throws KeyNotFoundException when no conference has the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Conference loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * @param courseId ID of the course
   * @return the course's own conference (not a group's)
   * @throws KeyNotFoundException when the course has no conference
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Conference loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the loader that the persistence manager binds to {@link #TYPE}.
   */
  public static final class Default
  {
    /**
     * Looked up on every call, with no instance held.
     */
    public static ConferenceDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Throws ClassCastException if the loader bound to TYPE does not implement this interface.
      return (ConferenceDbLoader) bbPm.getLoader(TYPE);
    }
  }
}
