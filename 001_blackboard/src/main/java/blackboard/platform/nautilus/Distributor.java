package blackboard.platform.nautilus;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;

import java.util.List;

/**
 * A delivery channel of notifications (e-mail, SMS): it sends the messages of its recipients and
 * tells whether it is switched on.
 */
public interface Distributor
{
  /**
   * Sends each message to its target users.
   *
   * @throws DistributionException when the channel fails
   */
  void postNotifications(List<DistributionMessage> messages) throws DistributionException;

  /**
   * @return true when the administrator switched the channel on
   */
  boolean isEnabled();

  /**
   * @return null when the user can receive notifications through the channel, otherwise the
   *         message telling why not (possibly empty)
   */
  String isEnabledForUser(Id userId);

  /**
   * @return true when notifications of the source and event type can go to the user through the
   *         channel in the given kind of course
   */
  boolean isNotificationAvailable(String sourceType, String eventType, Id userId,
                                  NotificationMethodSetting.ContextType contextType);

  /**
   * @return where the channel delivers to the user (an address, a phone number), or null
   */
  String getDestination(Id userId);

  /**
   * @return the key, labels and admin settings of the channel, for the settings pages
   */
  DistributorCharacteristics getDistributorCharacteristics();
}
