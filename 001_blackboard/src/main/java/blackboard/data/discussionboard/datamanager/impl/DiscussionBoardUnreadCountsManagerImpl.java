package blackboard.data.discussionboard.datamanager.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;

/**
 * Counts of discussion posts a user has not read yet, for the notification digest.
 */
public final class DiscussionBoardUnreadCountsManagerImpl
{
  private static final String UNREAD_IN_COURSE_SQL =
      "SELECT count(*) FROM msg_main m"
      + " JOIN forum_main f ON f.pk1 = m.forummain_pk1"
      + " JOIN conference_main c ON c.pk1 = f.confmain_pk1"
      + " WHERE c.crsmain_pk1 = ? AND m.lifecycle = 'PUBLISHED'"
      + " AND (m.users_pk1 IS NULL OR m.users_pk1 <> ?)"
      + " AND NOT EXISTS (SELECT 1 FROM user_msg_state s WHERE s.msgmain_pk1 = m.pk1 AND s.users_pk1 = ?"
      + " AND s.read_state_ind = 'Y')";

  private DiscussionBoardUnreadCountsManagerImpl()
  {
  }

  /**
   * @param userId the reader
   * @param courseId the course
   * @param methodKey the notification method the count is reported through ("EM" for the e-mail
   *          digest); the count is the same for every method
   * @return the published posts of others in the course's forums that the user has not read
   */
  public static int getDBTotalUnreadCountsForUserAndCourse(Id userId, Id courseId, String methodKey)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(UNREAD_IN_COURSE_SQL);
    try
    {
      query.setId(1, courseId);
      query.setId(2, userId);
      query.setId(3, userId);
      return query.next() ? query.getInt(1).intValue() : 0;
    }
    finally
    {
      query.close();
    }
  }
}
