package blackboard.platform.discussionboard;

import blackboard.data.course.Course;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.registry.ForumRegistryEntryDbLoader;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

/**
 * Helper class for discussion board specific grade functions.
 */
public class DiscussionGradeHelper {

  /**
   * Static helpers only, so instances are prevented.
   */
  private DiscussionGradeHelper() {

  }

  /**
   * Loads a discussion from the grade tables using the score provider item information. It determines which course it is in.  If the
   * course is ultra, it will look up the forum by the top level thread id.  If the course is classic, it will look for the discussion on the
   * registry entry, finally it looks up the forum by the top level thread.
   *
   * @param gradableItem the score provider item
   * @return the forum or null if no matching forum could be found
   */
  public static Forum loadGradedForum(ScoreProviderTool.GradableItemInfo gradableItem) {
    Id courseId = gradableItem.getCourseId();
    String linkId = gradableItem.getLinkId();
    Forum forum = null;

    // Only discussion board score providers with a non-empty link id are resolved. Anything else
    // returns null.
    if (StringUtil.notEmpty(linkId) && ScoreProvider.DISCUSSION_BOARD.equals(gradableItem.getScoreProviderHandle())) {
      try {
        Course course = CourseDbLoader.Default.getInstance().loadById(courseId);

        // Ultra courses always resolve through the top thread and never consult the registry.
        if (course.getUltraStatus().isUltra()) {
          forum = loadGradedForumByTopThread(courseId, linkId);
        } else {
          // Classic courses first look for a registry entry under the grade-handle key for this
          // course and link. They fall back to the top thread when none exists.
          ForumRegistryEntry fre = ForumRegistryEntryDbLoader.Default.getInstance()
              .loadByLinkRefIdAndKey("FORUM_GRADE_HANDLE", courseId, linkId);
          if (fre == null) {
            forum = loadGradedForumByTopThread(courseId, linkId);
          } else {
            forum = ForumDbLoader.Default.getInstance().loadById(fre.getForumId());
          }
        }
      } catch (PersistenceException p) {
        // Persistence errors are logged and the method returns null instead of throwing.
        LogServiceFactory.getInstance()
            .logError("Error loading forum for linkId: [" + linkId + "] and courseId: [" + courseId
                .toExternalString() + "].", p);
      }
    }

    return forum;
  }

  /**
   * Loads the forum of the top level thread found by linkId and courseId.
   *
   * @param courseId the course id
   * @param linkId the link id
   * @return the forum or null if it could not be loaded
   */
  private static Forum loadGradedForumByTopThread(Id courseId, String linkId) {
    Forum forum = null;
    try {
      // The thread is found by course and link id, and its forum id gives the forum.
      Message topThread = MessageDbLoader.Default.getInstance().loadThreadByLinkRefId(courseId, linkId);
      // loadThreadByLinkRefId gives null when no thread has the link id: then there is no forum
      if (topThread != null) {
        forum = ForumDbLoader.Default.getInstance().loadById(topThread.getForumId());
      }
    } catch (PersistenceException p) {
      // Errors are logged and null is returned.
      LogServiceFactory.getInstance().logError("Could not find forum by thread for linkId: [" + linkId + "] and courseId: [" + courseId
          .toExternalString() + "].", p);
    }
    return forum;
  }

  /**
   * Retrieves the top level thread using linkId and courseId.
   *
   * @param gradableItem the score provider item
   * @return the thread or null if one could not be loaded
   */
  public static Message loadGradedThread(ScoreProviderTool.GradableItemInfo gradableItem) {
    Message message = null;

    try {
      // Every exception, not only persistence ones, is swallowed, and null is returned.
      message = MessageDbLoader.Default.getInstance()
          .loadThreadByLinkRefId(gradableItem.getCourseId(), gradableItem.getLinkId());
    } catch (Exception e) {
      // any failure yields null
    }

    return message;
  }
}
