/*
 * Maps one result row of a per-author message count query onto fields, using their column
 * annotations. Each count is a boxed Long, so a column that has no value mapped stays null rather
 * than becoming zero. Callers must check for null before they unbox any of these counts.
 */
package blackboard.data.discussionboard;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * One row of the per-author message counts of a forum or thread
 * (discussionboard/message/loadMessageCounts.groupByUserIdWhereColumnEquals): the author and the
 * counts of all posts, thread starts, replies to thread starts and deeper replies.
 */
@Table( "msg_main" )
public class MessageGroupByUserIdWhereColumnEquals
{
  /**
   * The author's id, typed as a User id through RefersTo; it stays Id.UNSET_ID when no value is
   * mapped.
   */
  @Column( "users_pk1" )
  @RefersTo( User.class )
  private Id _userPk1 = Id.UNSET_ID;

  @Column( "msg_count" )
  private Long _count;

  @Column( "initial_post_count" )
  private Long _initialPostCount;

  @Column( "top_level_reply_count" )
  private Long _topLevelReplyCount;

  @Column( "second_level_reply_count" )
  private Long _secondLevelReplyCount;

  public Id getUserPk1()
  {
    return _userPk1;
  }

  public void setUserPk1( Id userPk1 )
  {
    _userPk1 = userPk1;
  }

  /**
   * Returns null, not 0, when no count was mapped; assigning that to a long throws
   * NullPointerException on unboxing.
   */
  public Long getCount()
  {
    return _count;
  }

  public void setCount( Long count )
  {
    _count = count;
  }

  /**
   * Like the other counts, this can be null when no value was mapped.
   */
  public Long getInitialPostCount()
  {
    return _initialPostCount;
  }

  public void setInitialPostCount( Long initialPostCount )
  {
    _initialPostCount = initialPostCount;
  }

  public Long getTopLevelReplyCount()
  {
    return _topLevelReplyCount;
  }

  public void setTopLevelReplyCount( Long topLevelReplyCount )
  {
    _topLevelReplyCount = topLevelReplyCount;
  }

  public Long getSecondLevelReplyCount()
  {
    return _secondLevelReplyCount;
  }

  public void setSecondLevelReplyCount( Long secondLevelReplyCount )
  {
    _secondLevelReplyCount = secondLevelReplyCount;
  }
}
