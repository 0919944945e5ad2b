package blackboard.platform.impl.services.task;

/**
 * Raised when a task cannot be created, registered or reached through the
 * {@link TaskManagerService}.
 */
public class TaskException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * The message-only form leaves no cause in the chain.
   */
  public TaskException(String message)
  {
    super(message);
  }

  public TaskException(Throwable cause)
  {
    super(cause);
  }

  /**
   * Use this form to keep both a readable message and the underlying failure.
   */
  public TaskException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
