package blackboard.base;

/**
 * Thrown when a service, logger or other component cannot be initialized.
 */
public class InitializationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public InitializationException()
  {
    super();
  }

  public InitializationException(String message)
  {
    super(message);
  }

  /**
   * With only a cause, the message becomes the cause's toString, per Throwable.
   */
  public InitializationException(Throwable cause)
  {
    super(cause);
  }

  public InitializationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
