package blackboard.platform.blti;

/**
 * Thrown when a Basic LTI launch is refused, for example because the link has no key and secret
 * or a parameter filter rejects it. The message is meant for the user.
 */
public class BasicLTILaunchRejected extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so a filter can throw it from any LTIFilter method without declaring it.
   */
  public BasicLTILaunchRejected(String message)
  {
    super(message);
  }

  public BasicLTILaunchRejected(String message, Throwable cause)
  {
    super(message, cause);
  }
}
