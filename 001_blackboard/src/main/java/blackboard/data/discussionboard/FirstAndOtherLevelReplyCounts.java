package blackboard.data.discussionboard;

import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The replies of a forum, split into replies to a thread's first post (first level) and replies to
 * replies (other levels). Columns firstLevelReplyCount and otherLevelReplyCount.
 */
@Table( "msg_main" )
public class FirstAndOtherLevelReplyCounts
{
  /**
   * These column names must match the aliases of the query that fills this object; both counts
   * stay 0 until that query sets them.
   */
  @Column( "firstLevelReplyCount" )
  private int _firstLevelReplyCount;

  @Column( "otherLevelReplyCount" )
  private int _otherLevelReplyCount;

  public int getFirstLevelReplyCount()
  {
    return _firstLevelReplyCount;
  }

  public void setFirstLevelReplyCount( int firstLevelReplyCount )
  {
    _firstLevelReplyCount = firstLevelReplyCount;
  }

  public int getOtherLevelReplyCount()
  {
    return _otherLevelReplyCount;
  }

  public void setOtherLevelReplyCount( int otherLevelReplyCount )
  {
    _otherLevelReplyCount = otherLevelReplyCount;
  }
}
