package blackboard.platform.gradebook2;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * A course group as the grade center lists it: id, title and, when asked for, its members.
 */
public class GroupView
{
  private Id _id;
  private String _title;
  /**
   * Never null: it starts empty, and the setter turns null into an empty list.
   */
  private List<GroupMembershipView> _memberships = new ArrayList<>();

  public GroupView()
  {
  }

  public GroupView(Id id, String title)
  {
    _id = id;
    _title = title;
  }

  public Id getId()
  {
    return _id;
  }

  public void setId(Id id)
  {
    _id = id;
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
   * @return the members; empty when the group was loaded without them
   */
  public List<GroupMembershipView> getMemberships()
  {
    // Returns the list itself, so changes by the caller change this view.
    return _memberships;
  }

  public void setMemberships(List<GroupMembershipView> memberships)
  {
    _memberships = (memberships != null) ? memberships : new ArrayList<>();
  }
}
