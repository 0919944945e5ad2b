package blackboard.platform.nautilus;

/**
 * Thrown when the discovery service cannot read or change notifications.
 */
public class DiscoveryException extends NotificationException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked like its parent NotificationException, so callers need not declare or catch it.
   */
  public DiscoveryException(String message)
  {
    super(message);
  }

  public DiscoveryException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
