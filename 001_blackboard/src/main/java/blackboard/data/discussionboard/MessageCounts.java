package blackboard.data.discussionboard;

import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * How many published messages a set (a forum, a conference, a thread or a list of messages) holds,
 * and how many of them a user has read. Loaded from the count queries of discussionboard/message,
 * whose columns are named readCount and totalCount.
 */
@Table( "msg_main" )
public class MessageCounts
{
  @Column( "readCount" )
  private int _readCount;

  @Column( "totalCount" )
  private int _totalCount;

  public int getReadCount()
  {
    return _readCount;
  }

  public void setReadCount( int readCount )
  {
    _readCount = readCount;
  }

  public int getTotalCount()
  {
    return _totalCount;
  }

  public void setTotalCount( int totalCount )
  {
    _totalCount = totalCount;
  }

  /** The messages of the set that the user has not read. */
  public int getUnreadCount()
  {
    // Derived, not stored: for example, 10 total and 4 read give 6 unread.
    return _totalCount - _readCount;
  }
}
