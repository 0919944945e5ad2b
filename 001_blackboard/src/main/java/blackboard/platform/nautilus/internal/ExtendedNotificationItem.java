package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;

/**
 * A stored notification together with the recipient it is shown or sent to.
 */
public class ExtendedNotificationItem extends NotificationItem
{
  /**
   * Null until setRecipient is called.
   */
  private NotificationItemRecipient _recipient;

  public NotificationItemRecipient getRecipient()
  {
    return _recipient;
  }

  public void setRecipient(NotificationItemRecipient recipient)
  {
    _recipient = recipient;
  }

  /**
   * @return the course group through which the recipient got the notification, or null
   */
  public Id getGroupId()
  {
    // Returns null rather than throwing when no recipient is set.
    return _recipient == null ? null : _recipient.getGroupId();
  }
}
