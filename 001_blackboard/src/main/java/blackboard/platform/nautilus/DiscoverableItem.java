/*
 * Carries the description of one notification (course, content, originator, source id, title, date
 * added, stored notification id and four flags) that subclasses build in one of three ways: from
 * just a source id, from validated parts, or by copying a stored NotificationItem. Course content
 * is loaded lazily through a memoized supplier keyed on the content id, while the source-type,
 * event-type and id-string getters read through to the SourceId. Equality and hashing cover the
 * same eleven fields and ignore the content supplier.
 */
package blackboard.platform.nautilus;

import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.StringUtil;

import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Supplier;

/**
 * An object that will be discovered with a user identifier
 */
public abstract class DiscoverableItem
{
  /**
   * The interactive tool handlers in this package pass REPLACE_RELATED when adding available
   * notifications through the discovery manager.
   */
  public static enum RecipientDeletionPolicy {
    NONE,
    REPLACE_RELATED,
    REPLACE_ALL
  };

  /**
   * Various policies being considered when adding roles
   */
  public static enum RoleModifyPolicy {
    NONE,
    ADD,
    DELETE
  };

  /**
   * A single list instance is held by this constant, so every caller that reads it sees the same
   * object.
   */
  public static final List<CourseMembership.Role> EMPTY_ROLE_LIST = new ArrayList<CourseMembership.Role>();

  /**
   * Entitlement-based actor sets built once at class load. The learner set carries no recipient
   * status, while the two instructor sets differ only in status: UNPROCESSED versus NEUTER.
   */
  public static final NotificationActors defaultLearners = NotificationActors.createEntitlement(NautilusEntitlement.ENTITLEMENT_FOR_STUDENT_ROLE.getEntitlement(), null);
  public static final NotificationActors defaultInstructors = NotificationActors.createEntitlement(NautilusEntitlement.ENTITLEMENT_FOR_INSTRUCTOR_ROLE.getEntitlement(), NotificationItemRecipient.Status.UNPROCESSED);
  public static final NotificationActors defaultInstructorsNeuter = NotificationActors.createEntitlement(NautilusEntitlement.ENTITLEMENT_FOR_INSTRUCTOR_ROLE.getEntitlement(), NotificationItemRecipient.Status.NEUTER);

  protected Id _courseId;
  protected Id _contentId;
  protected Id _originatorUserId;
  protected SourceId _sourceId;
  protected String _title;
  protected Calendar _dateAdded;
  protected Id _notificationId;
  /**
   * Defaults: replaceable and adding actors are on; important and override-settings are off. The
   * NotificationItem constructor overwrites only the replace flag, so the other three keep these
   * defaults there.
   */
  protected boolean _canReplace = true;
  protected boolean _important = false;
  protected boolean _addActors = true;
  protected boolean _overrideSettings = false;
  /**
   * Runs at most once per instance on success, including when it returns null. The content id is
   * read at the first getContent call, so calling setContentId afterwards does not change the
   * cached content. A PersistenceException from the loader is rethrown unchecked.
   */
  private Supplier<Content> _contentSupplier = Suppliers.memoize(() -> {
    if (Id.isValid(getContentId()))
    {
      try
      {
        return ContentDbLoader.Default.getInstance().loadById(getContentId());
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    }
    return null;
  });

  /**
   * Leaves every field but the source id null or at its default; callers such as the interactive
   * tool handlers then fill title, originator and course through the setters.
   */
  public DiscoverableItem(SourceId sourceId)
  {
    super();
    this._sourceId = sourceId;
  }
   
  /**
   * Course id and originator must be valid Ids, the title non-empty and the source id non-null.
   * The content id is stored unchecked and may be null, and date added and notification id stay
   * null until set.
   */
  public DiscoverableItem(Id courseId, 
                          String title, 
                          SourceId sourceId, 
                          Id originatorUserId, 
                          Id contentId, 
                          boolean important)
  {
    super();
    NautilusToolbox.assertParam(Id.isValid(courseId), "courseId", null);
    NautilusToolbox.assertParam(StringUtil.notEmpty(title), "sourceId", "Must not be null");
    NautilusToolbox.assertParam(Id.isValid(originatorUserId), "originatorUserId", null);
    NautilusToolbox.assertNotNull(sourceId, "sourceId");

    this._courseId = courseId;
    this._title = title;
    this._sourceId = sourceId;
    this._originatorUserId = originatorUserId;
    this._contentId = contentId;
    this._important = important;

  }

  /**
   * Rebuilds an item from a persisted notification, including its stored id and date added, which
   * the other constructors leave unset.
   */
  public DiscoverableItem(NotificationItem notificationItem)
  {
    super();
    NautilusToolbox.assertNotNull(notificationItem, "notificationItem");

    this._notificationId = notificationItem.getId();
    this._dateAdded = notificationItem.getDateAdded();
    this._courseId = notificationItem.getCourseId();
    this._title = notificationItem.getTitle();
    this._sourceId = notificationItem.getSourceIdentifier();
    this._originatorUserId = notificationItem.getOwnerUserId();
    this._contentId = notificationItem.getCourseContentId();
    this._canReplace = notificationItem.getCanReplace();
  }

  /**
   * @return the courseId
   */
  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * @param courseId the courseId to set
   */
  public void setCourseId(Id courseId)
  {
    this._courseId = courseId;
  }

  /**
   * @return the contentId
   */
  public Id getContentId()
  {
    return _contentId;
  }

  /**
   * @param contentId the contentId to set
   */
  public void setContentId(Id contentId)
  {
    this._contentId = contentId;
  }

  /**
   * @return the originatorUserId
   */
  public Id getOriginatorUserId()
  {
    return _originatorUserId;
  }

  /**
   * @param originatingUserId the originatorUserId to set
   */
  public void setOriginatorUserId(Id originatingUserId)
  {
    this._originatorUserId = originatingUserId;
  }

  /**
   * @return the sourceId
   */
  public SourceId getSourceId()
  {
    return _sourceId;
  }

  /**
   * @param sourceId the sourceId to set
   */
  public void setSourceId(SourceId sourceId)
  {
    this._sourceId = sourceId;
  }

  /**
   * Get the id string from the underlying sourceId
   * @return the ins ource id string.
   */
  public String getSourceIdString()
  {
    // Returns null rather than failing when no source id has been set; the source-type and
    // event-type getters below follow the same rule.
    String id = null;
    if (_sourceId != null)
      id = _sourceId.getSourceIdString();
    return id;
  }

  /**
   * Get the data type from the underlying sourceId.
   * @return string represent theunderlying source id type. Null if none.
   */
  public String getSourceType()
  {
    String dataType = null;
    if (_sourceId != null)
      dataType = _sourceId.getSourceType();
    return dataType;
  }

  /**
   * Get the event type from the underlying sourceId.
   * @return string represent the underlying source event type. Null if none.
   */
  public String getEventType()
  {
    String eventType = null;
    if (_sourceId != null)
      eventType = _sourceId.getEventType();
    return eventType;
  }

  /**
   * @return the title
   */
  public String getTitle()
  {
    return _title;
  }

  /**
   * @param title the title to set
   */
  public void setTitle(String title)
  {
    this._title = title;
  }

  /**
   * @return the dateAdded
   */
  public Calendar getDateAdded()
  {
    return _dateAdded;
  }

  /**
   * @param added the dateAdded to set
   */
  public void setDateAdded(Calendar added)
  {
    this._dateAdded = added;
  }

  /**
   * @return the notificationId
   */
  public Id getNotificationId()
  {
    return _notificationId;
  }

  /**
   * @param id the notificationId to set
   */
  public void setNotificationId(Id id)
  {
    this._notificationId = id;
  }

  /**
   * @return the replace
   */
  public boolean getCanReplace()
  {
    return _canReplace;
  }

  /**
   * @param replace the replace to set
   */
  public void setCanReplace(boolean replace)
  {
    this._canReplace = replace;
  }

  /**
   * @return the important
   */
  public boolean isImportant()
  {
    return _important;
  }

  /**
   * @param important the important to set
   */
  public void setImportant(boolean important)
  {
    this._important = important;
  }

  /**
   * @return the addActors
   */
  public boolean getAddActors()
  {
    return _addActors;
  }

  /**
   * @param actors the addActors to set
   */
  public void setAddActors(boolean actors)
  {
    this._addActors = actors;
  }

  /**
   * @return the overrideSettings
   */
  public boolean getOverrideSettings()
  {
    return _overrideSettings;
  }

  /**
   * @param settings the overrideSettings to set
   */
  public void setOverrideSettings(boolean settings)
  {
    this._overrideSettings = settings;
  }

  /**
   * Delegates to the memoized supplier: null when the content id is null or invalid, otherwise the
   * content loaded on the first call and reused after that.
   */
  public Content getContent()
  {
    return _contentSupplier.get();
  }

  /**
   * Uses the same fields as equals, with 1231 and 1237 for true and false, the same values
   * Boolean.hashCode gives. Because every field is mutable, changing one through a setter changes
   * the hash of an item already stored in a hash-based collection.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + (_canReplace ? 1231 : 1237);
    result = prime * result + ((_contentId == null) ? 0 : _contentId.hashCode());
    result = prime * result + ((_courseId == null) ? 0 : _courseId.hashCode());
    result = prime * result + ((_dateAdded == null) ? 0 : _dateAdded.hashCode());
    result = prime * result + (_important ? 1231 : 1237);
    result = prime * result + (_addActors ? 1231 : 1237); 
    result = prime * result + (_overrideSettings ? 1231 : 1237);
    result = prime * result + ((_notificationId == null) ? 0 : _notificationId.hashCode());
    result = prime * result + ((_originatorUserId == null) ? 0 : _originatorUserId.hashCode());
    result = prime * result + ((_sourceId == null) ? 0 : _sourceId.hashCode());
    result = prime * result + ((_title == null) ? 0 : _title.hashCode());
    return result;
  }

  /**
   * The getClass comparison means instances of two different subclasses are never equal, even with
   * identical fields. Object fields are compared null-safely, so two nulls match, and the lazily
   * loaded content plays no part.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    DiscoverableItem other = (DiscoverableItem) obj;
    if (_canReplace != other._canReplace)
      return false;
    if (_contentId == null)
    {
      if (other._contentId != null)
        return false;
    }
    else if (!_contentId.equals(other._contentId))
      return false;
    if (_courseId == null)
    {
      if (other._courseId != null)
        return false;
    }
    else if (!_courseId.equals(other._courseId))
      return false;
    if (_dateAdded == null)
    {
      if (other._dateAdded != null)
        return false;
    }
    else if (!_dateAdded.equals(other._dateAdded))
      return false;
    if (_important != other._important)
      return false;
    if (_notificationId == null)
    {
      if (other._notificationId != null)
        return false;
    }
    else if (!_notificationId.equals(other._notificationId))
      return false;
    if (_originatorUserId == null)
    {
      if (other._originatorUserId != null)
        return false;
    }
    else if (!_originatorUserId.equals(other._originatorUserId))
      return false;
    if (_sourceId == null)
    {
      if (other._sourceId != null)
        return false;
    }
    else if (!_sourceId.equals(other._sourceId))
      return false;
    if (_title == null)
    {
      if (other._title != null)
        return false;
    }
    else if (!_title.equals(other._title))
      return false;
    
    if (_addActors != other._addActors)
      return false;
    if (_overrideSettings != other._overrideSettings)
      return false;
    return true;
  }
}
