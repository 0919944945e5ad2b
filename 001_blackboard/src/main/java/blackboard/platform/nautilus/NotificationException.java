package blackboard.platform.nautilus;

/**
 * Thrown when a notification cannot be added, updated, removed or read. Unchecked, so that the
 * notification hooks of the tools do not have to declare it.
 */
public class NotificationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public NotificationException(String message)
  {
    super(message);
  }

  /**
   * The message becomes the cause's toString(), or null when the cause is null.
   */
  public NotificationException(Throwable cause)
  {
    super(cause);
  }

  public NotificationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
