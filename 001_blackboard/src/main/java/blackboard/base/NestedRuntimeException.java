package blackboard.base;

/**
 * Unchecked exception that wraps another (usually checked) exception, so it can pass through
 * methods that do not declare it. The wrapped exception is the cause.
 */
public class NestedRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public NestedRuntimeException(String message)
  {
    super(message);
  }

  /**
   * With only a cause, the message becomes the cause's toString, per Throwable.
   */
  public NestedRuntimeException(Throwable cause)
  {
    super(cause);
  }

  public NestedRuntimeException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
