package blackboard.platform.nautilus.internal;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.nautilus.SourceId;

import java.util.Calendar;

/**
 * A stored notification: what it is about (source id, course, content), who raised it, its dates
 * and how its recipients start out.
 */
public class NotificationItem
{
  /**
   * Kind of notification.
   */
  public enum Type
  {
    /** Something has become available. */
    AVAILABLE,
    /** Something is due at a date. */
    SCHEDULED
  }

  private Id _id;
  private Id _courseId;
  private String _title;
  private Id _ownerUserId;
  private SourceId _sourceIdentifier;
  private Id _courseContentId;
  private Id _parentContentId;
  private Calendar _dateAdded;
  private Calendar _startDate;
  private Calendar _dueDate;
  private Calendar _endDate;
  private boolean _important;
  private boolean _canReplace = true;
  private boolean _overrideSettings;
  private Type _type;
  private String _eventType;
  private NotificationItemRecipient.Status _defaultSenderStatus;
  private NotificationItemRecipient.Status _defaultReceiverStatus;
  private transient Content _content;

  public NotificationItem()
  {
  }

  public NotificationItem(Id courseId, String title, Id ownerUserId, SourceId sourceIdentifier, Id courseContentId,
                          Calendar dateAdded, boolean important)
  {
    _courseId = courseId;
    _title = title;
    _ownerUserId = ownerUserId;
    _sourceIdentifier = sourceIdentifier;
    _courseContentId = courseContentId;
    _dateAdded = dateAdded;
    _important = important;
    _eventType = sourceIdentifier == null ? null : sourceIdentifier.getEventType();
  }

  public Id getId()
  {
    return _id;
  }

  public void setId(Id id)
  {
    _id = id;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public Id getOwnerUserId()
  {
    return _ownerUserId;
  }

  public void setOwnerUserId(Id ownerUserId)
  {
    _ownerUserId = ownerUserId;
  }

  public SourceId getSourceIdentifier()
  {
    return _sourceIdentifier;
  }

  public void setSourceIdentifier(SourceId sourceIdentifier)
  {
    _sourceIdentifier = sourceIdentifier;
  }

  /**
   * @return the source id string (see {@link SourceId#getSourceIdString()}), or null
   */
  public String getSourceId()
  {
    return _sourceIdentifier == null ? null : _sourceIdentifier.getSourceIdString();
  }

  /**
   * @return the type id of the module that raised the notification, or null
   */
  public String getSourceType()
  {
    return _sourceIdentifier == null ? null : _sourceIdentifier.getSourceType();
  }

  public String getEventType()
  {
    return _eventType;
  }

  public void setEventType(String eventType)
  {
    _eventType = eventType;
  }

  public Id getCourseContentId()
  {
    return _courseContentId;
  }

  public Id getContentId()
  {
    return _courseContentId;
  }

  public void setCourseContentId(Id courseContentId)
  {
    _courseContentId = courseContentId;
    _content = null;
  }

  /**
   * @return the content item of the notification, loaded on first call; null when there is none
   */
  public Content getContent()
  {
    if (_content == null && Id.isValid(_courseContentId))
    {
      try
      {
        _content = ContentDbLoader.Default.getInstance().loadById(_courseContentId);
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    }
    return _content;
  }

  public Id getParentContentId()
  {
    return _parentContentId;
  }

  public void setParentContentId(Id parentContentId)
  {
    _parentContentId = parentContentId;
  }

  public Calendar getDateAdded()
  {
    return _dateAdded;
  }

  public void setDateAdded(Calendar dateAdded)
  {
    _dateAdded = dateAdded;
  }

  public Calendar getStartDate()
  {
    return _startDate;
  }

  public void setStartDate(Calendar startDate)
  {
    _startDate = startDate;
  }

  public Calendar getDueDate()
  {
    return _dueDate;
  }

  public void setDueDate(Calendar dueDate)
  {
    _dueDate = dueDate;
  }

  public Calendar getEndDate()
  {
    return _endDate;
  }

  public void setEndDate(Calendar endDate)
  {
    _endDate = endDate;
  }

  public boolean isImportant()
  {
    return _important;
  }

  public void setImportant(boolean important)
  {
    _important = important;
  }

  public boolean getCanReplace()
  {
    return _canReplace;
  }

  public void setCanReplace(boolean canReplace)
  {
    _canReplace = canReplace;
  }

  public boolean getOverrideSettings()
  {
    return _overrideSettings;
  }

  public void setOverrideSettings(boolean overrideSettings)
  {
    _overrideSettings = overrideSettings;
  }

  public Type getType()
  {
    return _type;
  }

  public void setType(Type type)
  {
    _type = type;
  }

  public NotificationItemRecipient.Status getDefaultSenderStatus()
  {
    return _defaultSenderStatus;
  }

  public void setDefaultSenderStatus(NotificationItemRecipient.Status status)
  {
    _defaultSenderStatus = status;
  }

  public NotificationItemRecipient.Status getDefaultReceiverStatus()
  {
    return _defaultReceiverStatus;
  }

  public void setDefaultReceiverStatus(NotificationItemRecipient.Status status)
  {
    _defaultReceiverStatus = status;
  }

  @Override
  public String toString()
  {
    return "NotificationItem[" + _id + ", " + _sourceIdentifier + ", course=" + _courseId + "]";
  }
}
