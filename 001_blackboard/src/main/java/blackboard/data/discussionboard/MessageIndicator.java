package blackboard.data.discussionboard;

import blackboard.data.content.Content;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Marks a discussion that has something new for the user: the course content item that links to
 * it, and the group when it is a group discussion (discussionboard/message/loadIndicators.byCourseId).
 */
@Table( "msg_main" )
public class MessageIndicator
{
  /**
   * Both ids start as UNSET_ID rather than null. The group id keeps that value unless the row sets
   * one.
   */
  @Column( "course_contents_pk1" )
  @RefersTo( Content.class )
  private Id _courseContentId = Id.UNSET_ID;

  @Column( "group_pk1" )
  @RefersTo( Group.class )
  private Id _groupId = Id.UNSET_ID;

  public Id getCourseContentId()
  {
    return _courseContentId;
  }

  public void setCourseContentId( Id courseContentId )
  {
    _courseContentId = courseContentId;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId( Id groupId )
  {
    _groupId = groupId;
  }
}
