/*
 * Carries one user's discussion post counts, plus a payload of type T chosen by the caller. The
 * user id is fixed at construction. The data and the four counts are set one by one and stay null
 * and 0 until set. Nothing here keeps the counts consistent with each other.
 */
package blackboard.data.course;

import blackboard.persist.Id;

/**
 * The discussion activity of one user: all posts, thread starts, replies to thread starts and
 * deeper replies, with the user's data (of type T) attached.
 */
public class ReplyCountPerUser<T>
{
  private final Id _userId;
  private T _data;
  /**
   * Holds the total number of posts. It is not summed from the three counts below, so the caller
   * must set it separately.
   */
  private long _count;
  private long _initialPostCount;
  private long _topLevelReplyCount;
  private long _secondLevelReplyCount;

  public ReplyCountPerUser( Id userId )
  {
    _userId = userId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public T getData()
  {
    return _data;
  }

  public void setData( T data )
  {
    _data = data;
  }

  public long getCount()
  {
    return _count;
  }

  public void setCount( long count )
  {
    _count = count;
  }

  public long getInitialPostCount()
  {
    return _initialPostCount;
  }

  public void setInitialPostCount( long initialPostCount )
  {
    _initialPostCount = initialPostCount;
  }

  public long getTopLevelReplyCount()
  {
    return _topLevelReplyCount;
  }

  public void setTopLevelReplyCount( long topLevelReplyCount )
  {
    _topLevelReplyCount = topLevelReplyCount;
  }

  public long getSecondLevelReplyCount()
  {
    return _secondLevelReplyCount;
  }

  public void setSecondLevelReplyCount( long secondLevelReplyCount )
  {
    _secondLevelReplyCount = secondLevelReplyCount;
  }
}
