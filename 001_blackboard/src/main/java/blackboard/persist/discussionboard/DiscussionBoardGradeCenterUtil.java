package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.UserForumSettings;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.registry.ForumRegistryEntryDbLoader;
import blackboard.platform.log.LogServiceFactory;

/**
 * Grade center questions answered from the discussion board's own data.
 */
public final class DiscussionBoardGradeCenterUtil
{
  /** Registry key under which a forum stores the link id of its grade column. */
  public static final String FORUM_GRADE_HANDLE = "FORUM_GRADE_HANDLE";

  /**
   * Static helpers only; no instances.
   */
  private DiscussionBoardGradeCenterUtil()
  {
  }

  /**
   * Tells whether the user is a grader of the discussion graded by a grade column: the column's
   * link id names a graded forum (through the forum's registry) or a graded thread, and the user
   * holds the GRADER role in that forum.
   *
   * @param courseId the course of the grade column
   * @param linkId the link id of the grade column
   * @param userId the user
   * @return true when the user is assigned as grader of that forum
   */
  public static boolean isGrader(Id courseId, String linkId, Id userId)
  {
    // Only courseId is not checked here; it is passed on to the lookups as given.
    if (linkId == null || linkId.isEmpty() || userId == null)
    {
      return false;
    }
    try
    {
      // A link id that names no graded forum or thread means the user is not a grader.
      Id forumId = findForumId(courseId, linkId);
      if (forumId == null)
      {
        return false;
      }
      // Reads the first matching row; a user with no settings row gets null, so the result is
      // false.
      JdbcQueryHelper helper = new JdbcQueryHelper(
          "select forum_role from user_forum_settings where forummain_pk1 = ? and users_pk1 = ?");
      helper.setId(1, forumId);
      helper.setId(2, userId);
      String role = helper.getFirstString(null);
      // Called on the constant, so a null role gives false rather than an exception.
      return UserForumSettings.ForumRole.GRADER.getFieldName().equals(role);
    }
    catch (PersistenceException | PersistenceRuntimeException e)
    {
      // A lookup failure is logged and answered as false, so callers never see the exception.
      LogServiceFactory.getInstance().logError("Could not check the forum grader for link " + linkId, e);
      return false;
    }
  }

  /**
   * @return the forum graded through the link id, or null when there is none
   */
  private static Id findForumId(Id courseId, String linkId) throws PersistenceException
  {
    // The forum registry is checked first; a thread is looked up only when no forum entry matches.
    ForumRegistryEntry entry = ForumRegistryEntryDbLoader.Default.getInstance()
        .loadByLinkRefIdAndKey(FORUM_GRADE_HANDLE, courseId, linkId);
    if (entry != null)
    {
      return entry.getForumId();
    }
    Message thread = MessageDbLoader.Default.getInstance().loadThreadByLinkRefId(courseId, linkId);
    // A thread with no match gives null, which the caller treats as having no forum.
    return thread == null ? null : thread.getForumId();
  }
}
