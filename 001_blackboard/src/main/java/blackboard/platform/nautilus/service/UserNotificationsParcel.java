package blackboard.platform.nautilus.service;

import blackboard.platform.nautilus.internal.ExtendedNotificationItem;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * The notifications of a user as a dashboard view gets them, with the time they were read (shown as
 * "last refreshed").
 */
public class UserNotificationsParcel
{
  private final Collection<ExtendedNotificationItem> _availableNotifications;
  private final Date _createDate;

  public UserNotificationsParcel(Collection<ExtendedNotificationItem> availableNotifications, Date createDate)
  {
    // Fields are never null: a missing collection becomes empty, and a missing date becomes the
    // construction time.
    _availableNotifications = availableNotifications == null ? Collections.<ExtendedNotificationItem> emptyList()
                                                             : availableNotifications;
    _createDate = createDate == null ? new Date() : createDate;
  }

  /**
   * @return the notifications currently available to the user
   */
  public Collection<ExtendedNotificationItem> getAvailableNotifications()
  {
    return _availableNotifications;
  }

  /**
   * @return when the notifications were read
   */
  public Date getCreateDate()
  {
    // Returns a copy, so callers cannot change the stored time. The collection, by contrast, is
    // returned exactly as it was passed in.
    return new Date(_createDate.getTime());
  }
}
