package blackboard.platform.nautilus.internal;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.PrimaryKey;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.nautilus.SourceId;

import java.util.Calendar;

/**
 * A stored notification: what it is about (source id, course, content), who raised it, its dates
 * and how its recipients start out. Mapped on the table notification_item; the source id is kept
 * there as its parent id, source id string and source type (with the event type).
 */
@Table("notification_item")
public class NotificationItem
{
  public static final blackboard.persist.DataType DATA_TYPE = new blackboard.persist.DataType(NotificationItem.class);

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

  @PrimaryKey
  @Column("pk1")
  private Id _id;
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  @Column("title")
  private String _title;
  @Column("owner_users_pk1")
  @RefersTo(User.class)
  private Id _ownerUserId;
  /**
   * This field is not mapped. For an item read from the table it is built from the stored columns
   * and _eventType on first access.
   */
  private SourceId _sourceIdentifier;
  /** The stored form of the source id: its parent id, id string and type. */
  @Column("parent_id")
  private String _storedParentId;
  @Column("source_id")
  private String _storedSourceId;
  @Column("source_type")
  private String _storedSourceType;
  @Column("course_contents_pk1")
  @RefersTo(Content.class)
  private Id _courseContentId;
  @Column("parent_content_pk1")
  @RefersTo(Content.class)
  private Id _parentContentId;
  @Column("date_added")
  private Calendar _dateAdded;
  @Column("start_date")
  private Calendar _startDate;
  @Column("due_date")
  private Calendar _dueDate;
  @Column("end_date")
  private Calendar _endDate;
  @Column(value = "important_ind", def = "important_ind")
  private boolean _important;
  /**
   * Starts true for an item built in code.
   */
  @Column(value = "can_replace_ind", def = "can_replace_ind")
  private boolean _canReplace = true;
  @Column("override_settings_ind")
  private boolean _overrideSettings;
  @Column("item_type")
  private Type _type;
  @Column("event_type")
  private String _eventType;
  @Column("default_sender_status")
  private NotificationItemRecipient.Status _defaultSenderStatus;
  @Column("default_receiver_status")
  private NotificationItemRecipient.Status _defaultReceiverStatus;
  /**
   * Holds the content loaded by getContent, and is cleared when the content id changes.
   */
  private transient Content _content;

  /**
   * Leaves every field unset except _canReplace, which starts true.
   */
  public NotificationItem()
  {
  }

  public NotificationItem(Id courseId, String title, Id ownerUserId, SourceId sourceIdentifier, Id courseContentId,
                          Calendar dateAdded, boolean important)
  {
    _courseId = courseId;
    _title = title;
    _ownerUserId = ownerUserId;
    // Calls the setter so that the three stored columns are filled from the source id.
    setSourceIdentifier(sourceIdentifier);
    _courseContentId = courseContentId;
    _dateAdded = dateAdded;
    _important = important;
    // The event type is taken from the source id only here. setSourceIdentifier leaves _eventType
    // alone, so replacing the source id later keeps the old event type.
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

  /**
   * @return the source id; for an item read from the table, the one its stored columns describe
   */
  public SourceId getSourceIdentifier()
  {
    // The source id is built once and then reused, so a later setEventType does not change it.
    // When no source id string is stored, the result is null even if a parent id is stored.
    if (_sourceIdentifier == null && _storedSourceId != null)
    {
      // Argument order is parent id, source id string, source type, event type.
      _sourceIdentifier = new SourceId(_storedParentId, _storedSourceId, _storedSourceType, _eventType);
    }
    return _sourceIdentifier;
  }

  public void setSourceIdentifier(SourceId sourceIdentifier)
  {
    _sourceIdentifier = sourceIdentifier;
    // Keeps the stored columns in step with the object, so a saved item reloads as the same source
    // id. Passing null clears all three.
    _storedParentId = sourceIdentifier == null ? null : sourceIdentifier.getParentIdString();
    _storedSourceId = sourceIdentifier == null ? null : sourceIdentifier.getSourceIdString();
    _storedSourceType = sourceIdentifier == null ? null : sourceIdentifier.getSourceType();
  }

  /**
   * @return the parent id string of the source (e.g. the forum of a discussion post), or null when
   *         the notification has no parent
   */
  public String getParentId()
  {
    return getSourceIdentifier() == null ? null : getSourceIdentifier().getParentIdString();
  }

  /**
   * @return the source id string (see {@link SourceId#getSourceIdString()}), or null
   */
  public String getSourceId()
  {
    return getSourceIdentifier() == null ? null : getSourceIdentifier().getSourceIdString();
  }

  /**
   * @return the type id of the module that raised the notification, or null
   */
  public String getSourceType()
  {
    return getSourceIdentifier() == null ? null : getSourceIdentifier().getSourceType();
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

  /**
   * Returns the same value as getCourseContentId.
   */
  public Id getContentId()
  {
    return _courseContentId;
  }

  public void setCourseContentId(Id courseContentId)
  {
    _courseContentId = courseContentId;
    // The cached content is dropped so that getContent loads the item for the new id.
    _content = null;
  }

  /**
   * @return the content item of the notification, loaded on first call; null when there is none
   */
  public Content getContent()
  {
    // Id.isValid keeps an unset or invalid content id from being loaded; such an item returns
    // null. A failed load is rethrown unchecked and leaves the cache empty, so the next call tries
    // again.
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
    // This prints the cached field. For a loaded item whose source id has not yet been read, it
    // shows null.
    return "NotificationItem[" + _id + ", " + _sourceIdentifier + ", course=" + _courseId + "]";
  }
}
