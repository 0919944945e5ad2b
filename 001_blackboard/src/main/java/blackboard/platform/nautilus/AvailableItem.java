package blackboard.platform.nautilus;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationItem;

import java.util.Calendar;

/**
 * A notification that an item has become available; it may end at a given date.
 */
public class AvailableItem extends DiscoverableItem
{
  /**
   * No constructor here sets it, not even the one copying a persisted notification; it stays null
   * until setEndDate.
   */
  private Calendar _endDate;

  public AvailableItem(SourceId sourceId)
  {
    super(sourceId);
  }

  public AvailableItem(Id courseId, String title, SourceId sourceId, Id originatorUserId, Id contentId,
                       boolean important)
  {
    super(courseId, title, sourceId, originatorUserId, contentId, important);
  }

  /**
   * Copies the stored fields of a persisted notification.
   */
  public AvailableItem(NotificationItem notificationItem)
  {
    super(notificationItem);
  }

  /**
   * @return the date after which the item is no longer available, or null
   */
  public Calendar getEndDate()
  {
    return _endDate;
  }

  public void setEndDate(Calendar endDate)
  {
    // Stored as given, not copied, so changing the caller's calendar afterwards changes this
    // item's end date.
    _endDate = endDate;
  }
}
