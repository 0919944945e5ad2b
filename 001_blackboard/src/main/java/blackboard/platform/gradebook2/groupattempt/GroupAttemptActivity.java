package blackboard.platform.gradebook2.groupattempt;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.Calendar;

/**
 * One user's place in the editing queue of a group attempt. The group attempt points at the
 * activity that holds the lock; an activity not touched for a while expires.
 */
@Table("group_attempt_activity")
public class GroupAttemptActivity extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(GroupAttemptActivity.class);

  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;

  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId;

  @Column("last_accessed_date")
  private Calendar _lastAccessedDate = Calendar.getInstance();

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

  /**
   * @return when the user last worked on the attempt; the activity expires a while after it
   */
  public Calendar getLastAccessedDate()
  {
    return _lastAccessedDate;
  }

  public void setLastAccessedDate(Calendar lastAccessedDate)
  {
    _lastAccessedDate = lastAccessedDate;
  }
}
