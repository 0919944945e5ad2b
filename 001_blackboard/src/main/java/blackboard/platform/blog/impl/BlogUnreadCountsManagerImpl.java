package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;

import java.util.Calendar;

/**
 * Counts of blog posts and journal entries a user has not read yet, for the notification digest.
 * Only posted entries count; an entry counts as read once it has a row in blog_entry_read for
 * the user.
 */
public final class BlogUnreadCountsManagerImpl
{
  private static final BlogUnreadCountsManagerImpl INSTANCE = new BlogUnreadCountsManagerImpl();

  private static final String UNREAD_SQL =
      "SELECT count(*) FROM blog_entry e JOIN blogs b ON b.pk1 = e.blog_pk1"
      + " WHERE b.crsmain_pk1 = ? AND b.journal_ind = ? AND (e.creator_user_id IS NULL OR e.creator_user_id <> ?)"
      + " AND e.status = 2 AND e.creation_date >= ?"
      + " AND NOT EXISTS (SELECT 1 FROM blog_entry_read r WHERE r.blog_entry_pk1 = e.pk1 AND r.users_pk1 = ?)";

  private BlogUnreadCountsManagerImpl()
  {
  }

  public static BlogUnreadCountsManagerImpl getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param userId the reader
   * @param courseId the course
   * @param journals true to count journal entries, false for blog posts
   * @param methodKey the notification method the count is reported through ("EM" for the e-mail
   *          digest); the count is the same for every method
   * @param since count only entries made since then; null for all
   * @return the entries of others in the course's blogs or journals that the user has not read
   */
  public int getBlogUnreadPostsCountByUserAndCourse(Id userId, Id courseId, boolean journals, String methodKey,
                                                    Calendar since)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(UNREAD_SQL);
    try
    {
      Calendar from = since;
      if (from == null)
      {
        from = Calendar.getInstance();
        from.setTimeInMillis(0L);
      }
      query.setId(1, courseId);
      query.setYesNo(2, journals);
      query.setId(3, userId);
      query.setCalendar(4, from);
      query.setId(5, userId);
      return query.next() ? query.getInt(1).intValue() : 0;
    }
    finally
    {
      query.close();
    }
  }
}
