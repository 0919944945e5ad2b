package blackboard.platform.telephony;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;

/**
 * Builds the SMS text of notifications of one source type (grade column, assessment, course
 * message, ...).
 */
public interface SmsMessageAssembleStrategy
{
  /**
   * @param sourceType the notification's source type, e.g. "GB"
   * @return true when this strategy assembles notifications of that source type
   */
  boolean isSupported(String sourceType);

  /**
   * Sets the SMS title of the notification.
   *
   * @return the notification to send, or null when nothing is to be sent for it
   */
  NotificationDistributionInfo assemble(NotificationDistributionInfo info);

  /**
   * @param courseId the course of the notification
   * @return the text that points the recipient to the course
   */
  String generateSmsLinkMessage(Id courseId);
}
