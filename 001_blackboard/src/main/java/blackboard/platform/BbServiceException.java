package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * Checked exception thrown by a platform service when it cannot carry out a request, start up or shut
 * down.
 */
@PublicAPI
public class BbServiceException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Checked, unlike RuntimeBbServiceException. BbServiceManager.init wraps it in
   * InitializationException when serviceInit or serviceStartup throws it.
   */
  public BbServiceException()
  {
    super();
  }

  public BbServiceException(String message)
  {
    super(message);
  }

  public BbServiceException(Throwable cause)
  {
    super(cause);
  }

  public BbServiceException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
