package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.GroupAttemptLog;

import java.util.Calendar;

/**
 * Data access for the access records of group attempts. Records older than the expiry period are
 * purged before new ones are written.
 */
public class GroupAttemptLogDAO extends SimpleDAO<GroupAttemptLog>
{
  /** Records older than this are expired: two minutes, like group attempt activities. */
  public static final int EXPIRED_PERIOD_MS = 2 * 60 * 1000;

  private static final String DELETE_EXPIRED = "DELETE FROM group_attempt_log WHERE last_accessed_date < ?";

  private static final String DELETE_BY_GROUP_ATTEMPT = "DELETE FROM group_attempt_log WHERE group_attempt_pk1 = ?";

  private GroupAttemptLogDAO()
  {
    super(GroupAttemptLog.class, "Grade");
  }

  public static GroupAttemptLogDAO get()
  {
    return new GroupAttemptLogDAO();
  }

  /**
   * Deletes the records last touched before the expiry period.
   */
  public void deleteExpiredActivities()
  {
    Calendar expired = Calendar.getInstance();
    // The cutoff is now minus 120,000 ms. Rows strictly before it are deleted, so a record touched
    // exactly two minutes ago survives.
    expired.add(Calendar.MILLISECOND, -EXPIRED_PERIOD_MS);
    new JdbcQueryHelper(DELETE_EXPIRED).setCalendar(1, expired).executeUpdate();
  }

  public void deleteByGroupAttemptId(Id groupAttemptId)
  {
    // Removes every record of the group attempt, whatever its age.
    new JdbcQueryHelper(DELETE_BY_GROUP_ATTEMPT).setId(1, groupAttemptId).executeUpdate();
  }
}
