package blackboard.platform.nautilus;

import blackboard.persist.Id;

import java.util.Objects;

/**
 * What a module learns about a notification when a user acts on it: the course, the source id
 * string, the source type and event, and the acting user.
 */
public class NotificationEventInfo
{
  private final Id _courseId;
  /**
   * Not final, because the grouping constructor leaves it null until setSourceId is called.
   */
  private String _sourceId;
  private final String _parentId;
  private final Id _courseContentId;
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
    // This form has no parent or content id. getCourseContentId then derives the content id from
    // the source id string.
    _parentId = null;
    _courseContentId = null;
  }

  /**
   * The event of a notification as a dashboard view groups notifications: by parent, course,
   * content item, source type and event type; the source id is set only where notifications are not
   * grouped.
   */
  public NotificationEventInfo(String parentId, Id courseId, Id courseContentId, String sourceType, String eventType)
  {
    _parentId = parentId;
    _courseId = courseId;
    _courseContentId = courseContentId;
    _sourceType = sourceType;
    _eventType = eventType;
    // Grouped events have no acting user, so getUserId returns null for them.
    _userId = null;
  }

  public void setSourceId(String sourceId)
  {
    _sourceId = sourceId;
  }

  /**
   * @return the parent id string of the notification's source, or null
   */
  public String getParentId()
  {
    return _parentId;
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

  /**
   * @return the source of the notification as the id of a content item, for the notifications of
   *         content items
   */
  public Id getCourseContentId()
  {
    // An explicit content id wins. Otherwise the content id comes from the source id string alone,
    // since no source Id object is kept here.
    return _courseContentId != null ? _courseContentId : ContentIds.toContentId( null, _sourceId );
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

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof NotificationEventInfo))
    {
      return false;
    }
    NotificationEventInfo other = (NotificationEventInfo) obj;
    // All seven fields count, including the settable source id. Set the source id before using the
    // object as a hash key, because changing it afterwards changes hashCode.
    return Objects.equals(_parentId, other._parentId) && Objects.equals(_courseId, other._courseId)
           && Objects.equals(_courseContentId, other._courseContentId) && Objects.equals(_sourceId, other._sourceId)
           && Objects.equals(_sourceType, other._sourceType) && Objects.equals(_eventType, other._eventType)
           && Objects.equals(_userId, other._userId);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_parentId, _courseId, _courseContentId, _sourceId, _sourceType, _eventType, _userId);
  }
}
