package blackboard.platform.nautilus.internal;

/**
 * A stored notification together with the recipient it is shown or sent to.
 */
public class ExtendedNotificationItem extends NotificationItem
{
  private NotificationItemRecipient _recipient;

  public NotificationItemRecipient getRecipient()
  {
    return _recipient;
  }

  public void setRecipient(NotificationItemRecipient recipient)
  {
    _recipient = recipient;
  }
}
