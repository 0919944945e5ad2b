package blackboard.servlet.tags.ajax.facade.nautilus;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One row of the notification dashboard: the notifications of one event (such as "item available"
 * for one content item) grouped together, with the number of people they concern. The dashboard
 * script reads the getters.
 */
public class NotificationItemView
{
  private final long _viewId;
  private final List<String> _ids = new ArrayList<String>();
  private int _recipientCount = 1;
  private final String _title;
  private final String _courseId;
  private final String _sourceType;
  private final String _sourceId;
  private final String _eventType;
  private final String _contentId;
  private final Long _dateAdded;
  private final Long _startDate;
  private final Long _dueDate;
  private final Long _endDate;
  private final boolean _important;
  private final String _recipientType;
  private final String _recipientStatus;
  private final String _recipientId;

  /**
   * @param viewId number of the row, unique within one dashboard answer
   * @param item the first notification of the row
   */
  public NotificationItemView(long viewId, ExtendedNotificationItem item)
  {
    _viewId = viewId;
    addId(item.getId());
    _title = item.getTitle();
    _courseId = externalId(item.getCourseId());
    _sourceType = item.getSourceType();
    _sourceId = item.getSourceId();
    _eventType = item.getEventType();
    _contentId = externalId(item.getContentId());
    _dateAdded = millis(item.getDateAdded());
    _startDate = millis(item.getStartDate());
    _dueDate = millis(item.getDueDate());
    _endDate = millis(item.getEndDate());
    NotificationItemRecipient recipient = item.getRecipient();
    _important = item.isImportant() || (recipient != null && recipient.isImportant());
    _recipientType = recipient == null || recipient.getType() == null ? null : recipient.getType().name();
    _recipientStatus = recipient == null || recipient.getStatus() == null ? null : recipient.getStatus().name();
    _recipientId = recipient == null ? null : externalId(recipient.getId());
  }

  private static String externalId(Id id)
  {
    return id == null ? null : id.toExternalString();
  }

  private static Long millis(Calendar c)
  {
    return c == null ? null : c.getTimeInMillis();
  }

  /**
   * Adds another notification of the same event to the row.
   */
  public void addId(Id id)
  {
    String ext = externalId(id);
    if (ext != null && !_ids.contains(ext))
    {
      _ids.add(ext);
    }
  }

  /**
   * Counts one more person the row's notifications concern.
   */
  public void incrementRecipientCount()
  {
    _recipientCount++;
  }

  public long getViewId()
  {
    return _viewId;
  }

  /**
   * @return the ids of the notifications in the row
   */
  public List<String> getIds()
  {
    return _ids;
  }

  public int getRecipientCount()
  {
    return _recipientCount;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getCourseId()
  {
    return _courseId;
  }

  public String getSourceType()
  {
    return _sourceType;
  }

  public String getSourceId()
  {
    return _sourceId;
  }

  public String getEventType()
  {
    return _eventType;
  }

  public String getContentId()
  {
    return _contentId;
  }

  /** @return when the notification was added (milliseconds), or null */
  public Long getDateAdded()
  {
    return _dateAdded;
  }

  public Long getStartDate()
  {
    return _startDate;
  }

  public Long getDueDate()
  {
    return _dueDate;
  }

  public Long getEndDate()
  {
    return _endDate;
  }

  public boolean isImportant()
  {
    return _important;
  }

  /** @return SENDER or RECEIVER: how the current user is concerned */
  public String getRecipientType()
  {
    return _recipientType;
  }

  public String getRecipientStatus()
  {
    return _recipientStatus;
  }

  public String getRecipientId()
  {
    return _recipientId;
  }
}
