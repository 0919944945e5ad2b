package blackboard.platform.nautilus.internal;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.log.LogServiceFactory;

/**
 * What a distributor needs to send one notification to one recipient: the stored notification item
 * plus the display values (course, owner, formatted dates) looked up while reading the batch.
 */
public class NotificationDistributionInfo
{
  private final NotificationItem _item;
  private String _title;
  private String _courseName;
  private String _courseIdentifier;
  private String _courseDescription;
  private boolean _courseDescriptionLoaded;
  private Course.ServiceLevel _courseServiceLevel;
  private String _owner;
  /**
   * Dates are held as strings that are already formatted; nothing is formatted here.
   */
  private String _startDate;
  private String _endDate;
  private String _dueDate;
  private Id _groupId;
  private String _groupName;
  private Id _userId;

  public NotificationDistributionInfo(NotificationItem item)
  {
    _item = item;
    // The title is copied once, so setTitle changes what is sent while the item keeps its own
    // title. A null item gives a null title, and every getter that reads _item then throws
    // NullPointerException.
    _title = item == null ? null : item.getTitle();
  }

  public NotificationItem getItem()
  {
    return _item;
  }

  public String getTitle()
  {
    return _title;
  }

  /**
   * Replaces the title to send; the stored item keeps its own.
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  public Id getCourseId()
  {
    return _item.getCourseId();
  }

  public Id getContentId()
  {
    return _item.getContentId();
  }

  public String getSourceId()
  {
    return _item.getSourceId();
  }

  public String getSourceType()
  {
    return _item.getSourceType();
  }

  public String getEventType()
  {
    return _item.getEventType();
  }

  /**
   * @return the external form of the source's parent id, or null when the item has none
   */
  public String getParentId()
  {
    // A null source id or a null parent id both give null, and no NullPointerException is thrown.
    if (_item.getSourceIdentifier() == null || _item.getSourceIdentifier().getParentId() == null)
    {
      return null;
    }
    return _item.getSourceIdentifier().getParentId().toExternalString();
  }

  /**
   * An item without an owner was raised anonymously, so its anonymous body is sent.
   */
  public boolean isAnonymousOwner()
  {
    return _item.getOwnerUserId() == null;
  }

  public String getCourseName()
  {
    return _courseName;
  }

  public void setCourseName(String courseName)
  {
    _courseName = courseName;
  }

  public String getCourseIdentifier()
  {
    return _courseIdentifier;
  }

  public void setCourseIdentifier(String courseIdentifier)
  {
    _courseIdentifier = courseIdentifier;
  }

  /**
   * @return the description of the item's course, loaded on first use; null when the course has
   *         none or cannot be loaded
   */
  public String getCourseDescription()
  {
    // The flag is set before loading, so a failed load or a null description is not retried on
    // later calls. Without a course id the flag stays unset and null is returned. There is no
    // synchronization, so concurrent first calls may each load the course.
    if (!_courseDescriptionLoaded && getCourseId() != null)
    {
      _courseDescriptionLoaded = true;
      try
      {
        // Only a PersistenceException is caught; it is logged and the description stays null.
        _courseDescription = CourseDbLoader.Default.getInstance().loadById(getCourseId()).getDescription();
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Could not load the course of notification " + _item.getId(), e);
      }
    }
    return _courseDescription;
  }

  public Course.ServiceLevel getCourseServiceLevel()
  {
    return _courseServiceLevel;
  }

  public void setCourseServiceLevel(Course.ServiceLevel courseServiceLevel)
  {
    _courseServiceLevel = courseServiceLevel;
  }

  /**
   * @return the owner's formatted name
   */
  public String getOwner()
  {
    return _owner;
  }

  public void setOwner(String owner)
  {
    _owner = owner;
  }

  public String getStartDate()
  {
    return _startDate;
  }

  public void setStartDate(String startDate)
  {
    _startDate = startDate;
  }

  public String getEndDate()
  {
    return _endDate;
  }

  public void setEndDate(String endDate)
  {
    _endDate = endDate;
  }

  public String getDueDate()
  {
    return _dueDate;
  }

  public void setDueDate(String dueDate)
  {
    _dueDate = dueDate;
  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }

  public String getGroupName()
  {
    return _groupName;
  }

  public void setGroupName(String groupName)
  {
    _groupName = groupName;
  }

  /**
   * @return the recipient
   */
  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }
}
