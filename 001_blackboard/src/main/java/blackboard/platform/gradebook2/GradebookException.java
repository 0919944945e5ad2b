package blackboard.platform.gradebook2;

/**
 * Unchecked exception for gradebook persist, load or configuration errors.
 */
public class GradebookException extends RuntimeException
{
  /**
   * Kept fixed so serialized exceptions stay readable while the class keeps its fields.
   */
  private static final long serialVersionUID = -2969232419617707734L;

  public GradebookException(String message)
  {
    super(message);
  }

  public GradebookException(Throwable cause)
  {
    super(cause);
  }

  public GradebookException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
