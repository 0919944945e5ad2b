package blackboard.data.course;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One change to a group set sent by the client, matching the group operations of the user
 * interface: create a group, update it, undo an earlier change, delete it, or move members from
 * one group to another.
 */
public class GroupUpdate
{
  /** The group operation. */
  public enum Operation
  {
    CREATE, UPDATE, UNDO, DELETE, MOVE
  }

  private final Operation _operation;
  private Id _groupId;
  private Id _targetGroupId;
  private String _title;
  /**
   * This list only grows through addMemberId, and duplicates are not checked.
   */
  private final List<Id> _memberIds = new ArrayList<Id>();

  /**
   * The operation is fixed at construction and must not be null. The other fields stay unset until
   * they are set, and which of them matter depends on the operation.
   */
  public GroupUpdate(Operation operation)
  {
    if (null == operation)
    {
      throw new IllegalArgumentException("Missing operation");
    }
    _operation = operation;
  }

  public Operation getOperation()
  {
    return _operation;
  }

  /**
   * @return the group the operation applies to (for a move, the group the members leave); unset
   *         for a create
   */
  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }

  /**
   * @return for a move, the group the members join
   */
  public Id getTargetGroupId()
  {
    return _targetGroupId;
  }

  public void setTargetGroupId(Id targetGroupId)
  {
    _targetGroupId = targetGroupId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  /**
   * @return the course memberships that the operation concerns (the members of a created or
   *         updated group, the members moved)
   */
  public List<Id> getMemberIds()
  {
    // Callers cannot change the list through this read-only view.
    return Collections.unmodifiableList(_memberIds);
  }

  public void addMemberId(Id memberId)
  {
    _memberIds.add(memberId);
  }
}
