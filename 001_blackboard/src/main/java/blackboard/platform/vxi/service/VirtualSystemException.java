package blackboard.platform.vxi.service;

import blackboard.platform.api.PublicAPI;

/**
 * Thrown when a virtual installation or host cannot be found or examined.
 */
@PublicAPI
public class VirtualSystemException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so methods need not declare it; callers catch it where a missing installation or
   * host can be handled.
   */
  public VirtualSystemException(String message)
  {
    super(message);
  }

  public VirtualSystemException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public VirtualSystemException(Throwable cause)
  {
    super(cause);
  }
}
