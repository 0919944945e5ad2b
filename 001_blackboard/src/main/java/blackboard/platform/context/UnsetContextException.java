package blackboard.platform.context;

import blackboard.platform.api.PublicAPI;

/**
 * Thrown when a context is asked for before one was set on the thread.
 */
@PublicAPI
public class UnsetContextException extends RuntimeException
{
  /**
   * This exception is unchecked, so callers of the context getters need not declare it.
   */
  private static final long serialVersionUID = 1L;

  public UnsetContextException(String message)
  {
    super(message);
  }

  public UnsetContextException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
