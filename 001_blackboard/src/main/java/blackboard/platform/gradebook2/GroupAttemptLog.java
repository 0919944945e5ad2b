/*
 * Maps one row of group_attempt_log: the group attempt, the user and the last access time, held as
 * two ids and a Calendar with plain getters and setters.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * Records that a group member opened a group attempt, and when; old records expire.
 */
@Table("group_attempt_log")
public class GroupAttemptLog extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(GroupAttemptLog.class);

  /**
   * Foreign key to the group attempt row; RefersTo names the type the Id points to.
   */
  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;

  /**
   * Foreign key to the users row of the member who opened the attempt.
   */
  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId;

  @Column("last_accessed_date")
  private Calendar _lastAccessedDate;

  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId)
  {
    _groupAttemptId = groupAttemptId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public Calendar getLastAccessedDate()
  {
    return _lastAccessedDate;
  }

  /**
   * Keeps the caller's Calendar object itself, so changing that object later also changes this
   * record.
   */
  public void setLastAccessedDate(Calendar lastAccessedDate)
  {
    _lastAccessedDate = lastAccessedDate;
  }
}
