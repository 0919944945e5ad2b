package blackboard.platform.nautilus.internal;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * One recipient of a stored notification: the user, whether the user sends (for example an
 * instructor who has to act) or receives it, and how far the notification has been processed for
 * the user.
 */
public class NotificationItemRecipient
{
  public static final DataType DATA_TYPE = new DataType(NotificationItemRecipient.class);

  /**
   * Role of the recipient in the notification.
   */
  public enum Type
  {
    SENDER, RECEIVER
  }

  /**
   * Processing state of the notification for the recipient.
   */
  public enum Status
  {
    /** Not yet handed to the distributors. */
    UNPROCESSED,
    /** Handed to the distributors. */
    NOTIFIED,
    /** Shown, but never sent by the distributors. */
    NEUTER
  }

  private Id _id;
  private Id _notificationItemId;
  private Id _userId;
  private Type _type;
  private Status _status;
  /**
   * This is the recipient's own flag, separate from NotificationItem.isImportant; it starts false.
   */
  private boolean _important;
  private Id _groupId;

  public NotificationItemRecipient()
  {
  }

  /**
   * Leaves the id, importance and group unset. The id stays null until set, importance is false,
   * and a null group means the user got the notification in person.
   */
  public NotificationItemRecipient(Id notificationItemId, Id userId, Type type, Status status)
  {
    _notificationItemId = notificationItemId;
    _userId = userId;
    _type = type;
    _status = status;
  }

  public Id getId()
  {
    return _id;
  }

  public void setId(Id id)
  {
    _id = id;
  }

  public Id getNotificationItemId()
  {
    return _notificationItemId;
  }

  public void setNotificationItemId(Id notificationItemId)
  {
    _notificationItemId = notificationItemId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public Type getType()
  {
    return _type;
  }

  public void setType(Type type)
  {
    _type = type;
  }

  public Status getStatus()
  {
    return _status;
  }

  public void setStatus(Status status)
  {
    _status = status;
  }

  public boolean isImportant()
  {
    return _important;
  }

  public void setImportant(boolean important)
  {
    _important = important;
  }

  /**
   * @return the course group through which the user got the notification, or null when the user got
   *         it in person
   */
  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }
}
