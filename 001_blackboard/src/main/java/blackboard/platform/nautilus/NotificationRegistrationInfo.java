package blackboard.platform.nautilus;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.service.NotificationActors;

/**
 * A data structure containing information about the actors involved in an notification and relevant to each other.
 *
 */
public class NotificationRegistrationInfo
{
  private DiscoverableItem _notification;
  /**
   * The senders of the associated notification and their relevant data
   */
  private NotificationActors _senders;
  /**
   * The receivers of the associated notification and their relevant data
   */
  private NotificationActors _receivers;

  /**
   * Creates the registration info; none of the arguments may be null.
   *
   * @param notification
   * @param senders
   * @param receivers
   */
  public NotificationRegistrationInfo(DiscoverableItem notification, NotificationActors senders,
      NotificationActors receivers)
  {
    // All three are checked together, and the log line shows which were null before the exception
    // is thrown.
    if(receivers == null || notification == null || senders == null)
    {
      LogServiceFactory.getInstance().logError(
          String.format("The value of notification: %s, senders: %s, receivers: %s", notification, senders,
              receivers));
      throw new IllegalArgumentException("Neither of notification, senders nor receivers should be null");
    }

    // Once built, the fields are never reassigned, so the getters never return null.
    this._notification = notification;
    this._senders = senders;
    this._receivers = receivers;
  }

  /**
   * Returns the notification
   *
   * @return the notification
   */
  public DiscoverableItem getNotification()
  {
    return _notification;
  }

  /**
   * Returns the senders actors
   *
   * @return the senders of the notification
   */
  public NotificationActors getSenders()
  {
    return _senders;
  }

  /**
   * Returns the recipient actors
   *
   * @return the recipients of the notification
   */
  public NotificationActors getReceivers()
  {
    return _receivers;
  }

}
