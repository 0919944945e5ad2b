package blackboard.servlet.tags.ajax.facade.nautilus;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEventType;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.UserNotificationsParcel;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;

import java.util.Collections;

/**
 * The counts of the "What's New" module: the new items (notifications that something became
 * available) that the user received, by source (tool).
 */
public final class WhatsNewUtils
{
  private WhatsNewUtils()
  {
  }

  /**
   * @param courseId the course the module is shown in, or null for all the user's courses
   * @param userId the user
   * @return the counts by source type (the texts are set by the caller)
   */
  public static NautilusUnreadCountViewInfo getUnreadCountInfo(Id courseId, Id userId)
  {
    UserNotificationsParcel parcel = InternalNotificationStoreManagerFactory.getInstance()
        .getUserNotifications(userId, courseId, null, Collections.<NautilusEventType> emptyList(), false, true, false);
    NautilusUnreadCountViewInfo info = new NautilusUnreadCountViewInfo();
    for (ExtendedNotificationItem item : parcel.getAvailableNotifications())
    {
      NotificationItemRecipient recipient = item.getRecipient();
      boolean received = recipient == null || recipient.getType() == NotificationItemRecipient.Type.RECEIVER;
      if (received && item.getType() == NotificationItem.Type.AVAILABLE && item.getSourceType() != null)
      {
        info.addUnreadCount(item.getSourceType(), 1);
      }
    }
    return info;
  }
}
