package blackboard.persist.content;

import blackboard.data.content.ContentStatus;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * The <code>ContentStatusDbLoader</code> defines the <i>loader</i> interface to database items of
 * type <code>ContentStatus</code>.
 */

@PublicAPI
public interface ContentStatusDbLoader extends Loader
{
  /**
   * The <code>TYPE</code> constant represents the string ID of this loader.
   */
  public static final String TYPE = "ContentStatusDbLoader";

  /**
   * Retrieves a List of content status for the passed in Content Id.
   * 
   * @param contentId
   * @return List - collection of content status for the Content ID
   * @throws PersistenceException
   */
  public List<ContentStatus> loadByContentId(Id contentId) throws PersistenceException;

  /**
   * Retrieves a List of content status for a Content Id.
   * 
   * @param contentId
   * @param connection connection to use
   * @return List - of content status for the Content ID
   * @throws PersistenceException
   */
  public List<ContentStatus> loadByContentId(Id contentId, Connection connection) throws PersistenceException;

  /**
   * Retrieves the status for a user and content
   * 
   * @param contentId
   * @param userId
   * @return ContentStatus
   * @throws PersistenceException
   */
  public ContentStatus loadByContentIdAndUserId(Id contentId, Id userId) throws PersistenceException;

  /**
   * Retrieves the status for a user and content
   * 
   * @param contentId
   * @param userId
   * @param connection - Database connection to use
   * @return ContentStatus
   * @throws PersistenceException
   */
  public ContentStatus loadByContentIdAndUserId(Id contentId, Id userId, Connection connection) throws PersistenceException;

  /**
   * Retrieves content status for all combinations of given content and user IDs
   *
   * @param contentIds list of content ids for which to retrieve status
   * @param userIds list of user ids for which to retrieve status
   * @param connection - Database connection to use
   * @return ContentStatus Collection of ContentStatus, possibly empty
   * @throws PersistenceException
   */
  public List<ContentStatus> loadByContentIdsAndUserIds(List<Id> contentIds, List<Id> userIds, Connection connection) throws PersistenceException;

  /**
   * Retrieves content status for given list of content ids for a user
   *
   * @param contentIds list of content ids for which to retrieve status
   * @param userId user id
   * @param connection - Database connection to use
   * @return ContentStatus Collection of ContentStatus, possibly empty
   * @throws PersistenceException
   */
  public List<ContentStatus> loadByContentIdsAndUserId(List<Id> contentIds, Id userId, Connection connection) throws PersistenceException;

  /**
   * Retrieves content status for given list of user ids for a content item
   *
   * @param contentId content id
   * @param userIds list of user ids
   * @param connection - Database connection to use
   * @return ContentStatus Collection of ContentStatus, possibly empty
   * @throws PersistenceException
   */
  public List<ContentStatus> loadByContentIdAndUserIds(Id contentId, List<Id> userIds, Connection connection) throws PersistenceException;

  /**
   * Retrieves the list for a course
   * 
   * @param courseId
   * @return List - collection of content status for a course
   * @throws PersistenceException
   */
  public List<ContentStatus> loadByCourseId(Id courseId) throws PersistenceException;

  /**
   * Retrieves the list for a course
   * 
   * @param courseId
   * @param connection connection to use
   * @return List - collection of content status for a course
   * @throws PersistenceException
   */
  public List<ContentStatus> loadByCourseId(Id courseId, Connection connection) throws PersistenceException;

  /**
   * Retrieves a list of the status rows for a course and user
   *
   * @param userId
   * @return List - of course status for a content course
   * @throws PersistenceException
   */
  public List<ContentStatus> loadByCourseIdAndUserId(Id courseId, Id userId) throws PersistenceException;

  /**
   * Retrieves a list of the status rows for a course and user
   *
   * @param connection connection to use
   * @param userId
   * @return List - of course status for a content course
   * @throws PersistenceException
   */
  public List<ContentStatus> loadByCourseIdAndUserId(Id courseId, Id userId, Connection connection) throws PersistenceException;

  /**
   * Loads all the status rows for a piece of content.
   * 
   * @param contentId
   * @return List - of content status for the content
   * @throws PersistenceException
   */
  public List<ContentStatus> loadStatusByContentId(Id contentId) throws PersistenceException;

  /**
   * Function to return an instance of the ContentStatusDbLoader provided by the content system.
   */
  public static final class Default
  {
    /**
     * Returns the appropriate ContentStatusDbLoader.
     * 
     * @return ContentStatusDbLoader
     * @throws PersistenceException if a persistence-related error occurs
     */
    public static ContentStatusDbLoader getInstance()
        throws PersistenceException
    {
      // Resolve the loader through the database persistence manager each time, so every caller
      // gets its own instance as the loader contract expects.
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast depends on the registration under TYPE implementing ContentStatusDbLoader.
      // Changing the TYPE constant without changing that registration makes this lookup fail for
      // all callers.
      return (ContentStatusDbLoader) bbPm.getLoader(TYPE);
    }
  }
}
