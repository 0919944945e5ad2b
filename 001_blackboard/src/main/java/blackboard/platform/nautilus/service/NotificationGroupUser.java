/*
 * Pairs a user id with a course group id, so one user reached through two groups gives two
 * distinct values.
 */
package blackboard.platform.nautilus.service;

import blackboard.persist.Id;

import java.util.Objects;

/**
 * A user taken as a member of a course group, as a notification recipient.
 */
public class NotificationGroupUser
{
  private final Id _userId;
  private final Id _groupId;

  public NotificationGroupUser(Id userId, Id groupId)
  {
    _userId = userId;
    _groupId = groupId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  /**
   * Equal when both ids match, nulls included through Objects.equals; hashCode uses the same two
   * fields, so instances work as set or map keys.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof NotificationGroupUser))
    {
      return false;
    }
    NotificationGroupUser other = (NotificationGroupUser) obj;
    return Objects.equals(_userId, other._userId) && Objects.equals(_groupId, other._groupId);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_userId, _groupId);
  }
}
