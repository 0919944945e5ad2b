/*
 * Holds the values a tool passes to describe one notification, as plain fields with a getter and
 * setter each. Nothing is checked or derived, so each getter returns exactly what its setter last
 * stored, or the field's default when it was never set.
 */
package blackboard.platform.nautilus;

import blackboard.persist.Id;

import java.util.Calendar;

/**
 * A notification as a tool describes it when it asks the discovery service to update or resend
 * notifications: title, dates and the ids it refers to. Every field is optional.
 */
public class SimpleNotificationItem
{
  /**
   * The title and every id start as null, so a reader must treat null as "not given".
   */
  private String _title;
  private Id _courseId;
  private Id _contentId;
  private Id _gradableItemId;
  private Id _attemptId;
  private Id _groupAttemptId;
  private Id _courseMembershipId;
  private Id _ownId;
  /**
   * Dates are stored and returned by reference, not copied. Changing a Calendar after passing it
   * in, or one taken from a getter, changes this item too.
   */
  private Calendar _startDate;
  private Calendar _dueDate;
  private Calendar _endDate;
  /**
   * Being a primitive, this reads false when never set rather than null.
   */
  private boolean _isGroupContent;

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public Id getContentId()
  {
    return _contentId;
  }

  public void setContentId(Id contentId)
  {
    _contentId = contentId;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId(Id attemptId)
  {
    _attemptId = attemptId;
  }

  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId)
  {
    _groupAttemptId = groupAttemptId;
  }

  public Id getCourseMembershipId()
  {
    return _courseMembershipId;
  }

  public void setCourseMembershipId(Id courseMembershipId)
  {
    _courseMembershipId = courseMembershipId;
  }

  /**
   * @return the id of the object the notification itself is about (the module decides which)
   */
  public Id getOwnId()
  {
    return _ownId;
  }

  public void setOwnId(Id ownId)
  {
    _ownId = ownId;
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

  /**
   * No check relates the end date to the start or due date, so any order, or null, is kept as
   * given.
   */
  public void setEndDate(Calendar endDate)
  {
    _endDate = endDate;
  }

  public boolean getIsGroupContent()
  {
    return _isGroupContent;
  }

  public void setIsGroupContent(boolean isGroupContent)
  {
    _isGroupContent = isGroupContent;
  }
}
