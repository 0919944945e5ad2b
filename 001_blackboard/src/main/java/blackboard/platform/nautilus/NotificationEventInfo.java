package blackboard.platform.nautilus;

import blackboard.persist.Id;

/**
 * What a module learns about a notification when a user acts on it: the course, the source id
 * string, the source type and event, and the acting user.
 */
public class NotificationEventInfo
{
  private final Id _courseId;
  private final String _sourceId;
  private final String _sourceType;
  private final String _eventType;
  private final Id _userId;

  public NotificationEventInfo(Id courseId, String sourceId, String sourceType, String eventType, Id userId)
  {
    _courseId = courseId;
    _sourceId = sourceId;
    _sourceType = sourceType;
    _eventType = eventType;
    _userId = userId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * @return the source id string of the notification (see {@link SourceId#getSourceIdString()})
   */
  public String getSourceId()
  {
    return _sourceId;
  }

  public String getSourceType()
  {
    return _sourceType;
  }

  public String getEventType()
  {
    return _eventType;
  }

  /**
   * @return the user acting on the notification
   */
  public Id getUserId()
  {
    return _userId;
  }
}
