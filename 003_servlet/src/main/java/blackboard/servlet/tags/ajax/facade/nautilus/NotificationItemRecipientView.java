package blackboard.servlet.tags.ajax.facade.nautilus;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;

/**
 * A recipient (sender, receiver or actor) of a notification as the dashboard script sees it.
 */
public class NotificationItemRecipientView
{
  private final String _id;
  private final String _notificationId;
  private final String _userId;
  private final String _type;
  private final String _status;
  private final boolean _important;

  public NotificationItemRecipientView(NotificationItemRecipient recipient)
  {
    _id = externalId(recipient.getId());
    _notificationId = externalId(recipient.getNotificationItemId());
    _userId = externalId(recipient.getUserId());
    _type = recipient.getType() == null ? null : recipient.getType().name();
    _status = recipient.getStatus() == null ? null : recipient.getStatus().name();
    _important = recipient.isImportant();
  }

  private static String externalId(Id id)
  {
    return id == null ? null : id.toExternalString();
  }

  public String getId()
  {
    return _id;
  }

  public String getNotificationId()
  {
    return _notificationId;
  }

  public String getUserId()
  {
    return _userId;
  }

  public String getType()
  {
    return _type;
  }

  public String getStatus()
  {
    return _status;
  }

  public boolean isImportant()
  {
    return _important;
  }
}
