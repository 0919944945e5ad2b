package blackboard.platform.nautilus.service;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationItem;

/**
 * Hands notifications to the distributors (e-mail, SMS, ...) that send them out.
 */
public interface DistributionManager
{
  /**
   * Queues the notification for the distributors of its recipients.
   */
  void postReadyNotifications(NotificationItem item);

  /**
   * Sends the summary e-mail of a finished notification blitz.
   *
   * @param taskId id of the blitz task
   * @param checkUserSettings true to honour the recipients' notification settings
   */
  void postBlitzEmail(String taskId, boolean checkUserSettings);

  /**
   * @return true when the distributor with the key is switched on and the user has not opted out
   *         of it
   */
  boolean isDistributorAvailable(String distributorKey, Id userId);
}
