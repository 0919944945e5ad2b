package blackboard.platform.gradebook2;

import blackboard.persist.Id;

/**
 * A member of a course group as the grade center needs it: the group and the course membership.
 */
public class GroupMembershipView
{
  private Id _groupId;
  /**
   * Holds the course membership id, not the user id.
   */
  private Id _courseMembershipId;

  /**
   * Leaves both ids null until set.
   */
  public GroupMembershipView()
  {
  }

  public GroupMembershipView(Id groupId, Id courseMembershipId)
  {
    _groupId = groupId;
    _courseMembershipId = courseMembershipId;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }

  public Id getCourseMembershipId()
  {
    return _courseMembershipId;
  }

  public void setCourseMembershipId(Id courseMembershipId)
  {
    _courseMembershipId = courseMembershipId;
  }
}
