package blackboard.platform.reporting;

/**
 * Failure while preparing, describing or running a report. Unchecked: prompt builders throw it
 * from methods that declare nothing.
 */
public class ReportingException extends RuntimeException
{
  /**
   * Fixed so serialized instances stay readable while the class keeps a compatible shape.
   */
  private static final long serialVersionUID = 1L;

  public ReportingException(String message)
  {
    super(message);
  }

  /**
   * The message becomes the cause's toString, or null without a cause.
   */
  public ReportingException(Throwable cause)
  {
    super(cause);
  }

  public ReportingException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
