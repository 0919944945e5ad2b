package blackboard.platform.nautilus;

/**
 * Thrown by a {@link Distributor} when notifications cannot be handed to its delivery channel.
 */
public class DistributionException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Checked, unlike NotificationException, so every caller of postNotifications must handle a
   * channel failure.
   */
  public DistributionException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
