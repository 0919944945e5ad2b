package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * Unchecked exception thrown when a platform service is missing, not yet initialized, or fails in a way
 * that its caller cannot be expected to handle.
 */
@PublicAPI
public class RuntimeBbServiceException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public RuntimeBbServiceException(String message)
  {
    super(message);
  }

  /**
   * The message becomes the cause's toString(), or null for a null cause.
   */
  public RuntimeBbServiceException(Throwable cause)
  {
    super(cause);
  }

  public RuntimeBbServiceException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
