package blackboard.platform.gradebook2;

import blackboard.persist.Id;

/**
 * A light reference to an attempt: the attempt, the course membership it belongs to and, for a
 * group attempt, the group.
 */
public class AttemptDTO
{
  /**
   * Membership and attempt are fixed at construction. The group fields start as null and stay null
   * for an individual attempt.
   */
  private final Id _courseMembershipId;
  private final Id _attemptId;
  private Id _groupAttemptId;
  private Id _groupId;
  /**
   * Filled only by the setters, so it is null unless the caller sets it.
   */
  private String _groupName;

  public AttemptDTO(Id courseMembershipId, Id attemptId)
  {
    _courseMembershipId = courseMembershipId;
    _attemptId = attemptId;
  }

  public Id getCourseMembershipId()
  {
    return _courseMembershipId;
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  /**
   * @return the group attempt the attempt belongs to, or null for an individual attempt
   */
  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId)
  {
    _groupAttemptId = groupAttemptId;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }

  public String getGroupName()
  {
    return _groupName;
  }

  public void setGroupName(String groupName)
  {
    _groupName = groupName;
  }
}
