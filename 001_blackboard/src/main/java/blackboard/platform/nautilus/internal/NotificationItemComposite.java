package blackboard.platform.nautilus.internal;

import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.service.NotificationActors;

/**
 * A notification together with the change to its senders and receivers that the store is to
 * apply.
 */
public class NotificationItemComposite
{
  /**
   * How the actors are applied.
   */
  public enum ActorOperation
  {
    /** The notification is new; its actors are added. */
    ADD_NEW,
    /** The actors are added to the existing ones. */
    APPEND,
    /** The actors replace the existing ones. */
    REPLACE
  }

  /**
   * This field is not final, so setNotificationItem can swap in another item while the actors and
   * policies stay fixed.
   */
  private NotificationItem _notificationItem;
  private final NotificationActors _senders;
  private final NotificationActors _receivers;
  private final DiscoverableItem.RecipientDeletionPolicy _recipientDeletionPolicy;
  private final DiscoverableItem.RoleModifyPolicy _roleModifyPolicy;
  /**
   * A new composite starts as ADD_NEW with actors added. Callers change both settings for an
   * existing notification; nothing here keeps them consistent.
   */
  private ActorOperation _actorOperation = ActorOperation.ADD_NEW;
  private boolean _addActors = true;
  /**
   * When this is left null, the actors keep their own statuses.
   */
  private NotificationItemRecipient.Status _statusOverride;
  /**
   * Null unless setUUID is called.
   */
  private String _uuid;

  public NotificationItemComposite(NotificationItem item, NotificationActors senders, NotificationActors receivers,
                                   DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy)
  {
    // Without a role modify policy, the composite uses RoleModifyPolicy.NONE.
    this(item, senders, receivers, recipientDeletionPolicy, DiscoverableItem.RoleModifyPolicy.NONE);
  }

  public NotificationItemComposite(NotificationItem item, NotificationActors senders, NotificationActors receivers,
                                   DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy,
                                   DiscoverableItem.RoleModifyPolicy roleModifyPolicy)
  {
    _notificationItem = item;
    _senders = senders;
    _receivers = receivers;
    _recipientDeletionPolicy = recipientDeletionPolicy;
    _roleModifyPolicy = roleModifyPolicy;
  }

  public NotificationItem getNotificationItem()
  {
    return _notificationItem;
  }

  public void setNotificationItem(NotificationItem notificationItem)
  {
    _notificationItem = notificationItem;
  }

  public NotificationActors getSenders()
  {
    return _senders;
  }

  public NotificationActors getReceivers()
  {
    return _receivers;
  }

  public DiscoverableItem.RecipientDeletionPolicy getRecipientDeletionPolicy()
  {
    return _recipientDeletionPolicy;
  }

  public DiscoverableItem.RoleModifyPolicy getRoleModifyPolicy()
  {
    return _roleModifyPolicy;
  }

  public ActorOperation getActorOperation()
  {
    return _actorOperation;
  }

  public void setActorOperation(ActorOperation actorOperation)
  {
    _actorOperation = actorOperation;
  }

  public boolean getAddActors()
  {
    return _addActors;
  }

  public void setAddActors(boolean addActors)
  {
    _addActors = addActors;
  }

  /**
   * @return the status every recipient gets, overriding the actors' own; null to keep theirs
   */
  public NotificationItemRecipient.Status getStatusOverride()
  {
    return _statusOverride;
  }

  public void setStatusOverride(NotificationItemRecipient.Status statusOverride)
  {
    _statusOverride = statusOverride;
  }

  /**
   * @return the id of the blitz task that adds the notification, or null
   */
  public String getUUID()
  {
    return _uuid;
  }

  public void setUUID(String uuid)
  {
    _uuid = uuid;
  }
}
