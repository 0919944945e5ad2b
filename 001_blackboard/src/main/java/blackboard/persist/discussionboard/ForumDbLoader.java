package blackboard.persist.discussionboard;

import blackboard.base.BbList;
import blackboard.data.discussionboard.Forum;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads discussion board forums. A forum belongs to a conference (the board of a course or a
 * group); the graded loads look at the grade center columns that grade a forum or its threads.
 */
public interface ForumDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "ForumDbLoader";

  /**
   * Loads a forum by id on a connection taken by the loader.
   */
  Forum loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * As loadById(Id), run on the caller's connection.
   */
  Forum loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /** Loads the forums of a conference in their position order. */
  BbList<Forum> loadByConferenceId(Id conferenceId) throws KeyNotFoundException, PersistenceException;

  /** Loads the available forums of the course's boards that the user may see. */
  List<Forum> loadEnabledByCourseIdAndUserId(Id courseId, Id userId) throws KeyNotFoundException,
      PersistenceException;

  /** Loads the forum if it is graded as a whole and its grade column has the given deleted state. */
  Forum loadByForumIdAndGradedForumDeletedStatus(Id forumId, boolean deleted) throws KeyNotFoundException,
      PersistenceException;

  /** Loads the forum if one of its threads is graded and that column has the given deleted state. */
  Forum loadByForumIdAndGradedThreadDeletedStatus(Id forumId, boolean deleted) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Only this forum-level variant takes the course; the thread-level one takes forum ids alone.
   */
  List<Forum> loadByForumIdsAndGradedForumDeletedStatus(Id courseId, Id[] forumIds, boolean deleted)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the forums among the ids that have a graded thread whose column has the given deleted
   * state.
   */
  List<Forum> loadByForumIdsAndGradedThreadDeletedStatus(Id[] forumIds, boolean deleted)
      throws KeyNotFoundException, PersistenceException;

  /** Loads the graded forums of the group's board. */
  List<Forum> loadGradableForumsByGroupId(Id courseId, Id groupId) throws KeyNotFoundException,
      PersistenceException;

  /** Loads the forums of the group's board that have graded threads. */
  List<Forum> loadForumsWithGradableThreadsByGroupId(Id courseId, Id groupId) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    /**
     * Looked up from the persistence manager on every call.
     */
    public static ForumDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Throws ClassCastException if the loader bound to TYPE does not implement this interface.
      return (ForumDbLoader) pm.getLoader(ForumDbLoader.TYPE);
    }
  }
}
