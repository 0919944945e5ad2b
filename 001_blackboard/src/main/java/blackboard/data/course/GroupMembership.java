/*
 * Maps onto the group_users table through annotations. Each instance is one row whose groups_pk1
 * and course_users_pk1 columns hold a group id and a course membership id. Apart from the identity
 * inherited from AbstractIdentifiable, it carries no data of its own.
 */
package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The membership of a course member in a group: it ties a course membership to a group.
 */
@Table( "group_users" )
public class GroupMembership extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( GroupMembership.class );

  @Column( "groups_pk1" )
  @RefersTo( Group.class )
  private Id _groupId;

  @Column( "course_users_pk1" )
  @RefersTo( CourseMembership.class )
  private Id _courseMembershipId;

  /**
   * Leaves both ids null. They must be set through the setters before the row links a member to a
   * group.
   */
  public GroupMembership()
  {
  }

  /**
   * Neither id is checked here, so a null is stored as given.
   */
  public GroupMembership( Id groupId, Id courseMembershipId )
  {
    _groupId = groupId;
    _courseMembershipId = courseMembershipId;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId( Id groupId )
  {
    _groupId = groupId;
  }

  public Id getCourseMembershipId()
  {
    return _courseMembershipId;
  }

  public void setCourseMembershipId( Id courseMembershipId )
  {
    _courseMembershipId = courseMembershipId;
  }
}
