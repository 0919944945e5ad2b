package blackboard.platform.nautilus;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationItem;

import java.util.Calendar;

/**
 * A notification tied to dates: the item becomes visible at the start date, is due at the due date
 * and ends at the end date.
 */
public class SchedulableItem extends DiscoverableItem
{
  private Calendar _startDate;
  private Calendar _dueDate;
  private Calendar _endDate;

  /**
   * The dates stay null here. Only the full constructor or the setters fill them.
   */
  public SchedulableItem(SourceId sourceId)
  {
    super(sourceId);
  }

  public SchedulableItem(Id courseId, String title, SourceId sourceId, Id originatorUserId, Id contentId,
                         Calendar startDate, Calendar dueDate, Calendar endDate, boolean important)
  {
    super(courseId, title, sourceId, originatorUserId, contentId, important);
    // Any date may be null. The Calendars are kept by reference, so later changes the caller makes
    // to them change this item.
    _startDate = startDate;
    _dueDate = dueDate;
    _endDate = endDate;
  }

  /**
   * Copies the stored fields of a persisted notification.
   */
  public SchedulableItem(NotificationItem notificationItem)
  {
    // Only what the parent constructor copies is taken. The three dates stay null.
    super(notificationItem);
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
}
