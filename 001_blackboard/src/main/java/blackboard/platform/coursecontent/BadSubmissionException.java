package blackboard.platform.coursecontent;

/**
 * Thrown when a submission carries nothing to submit or is not allowed.
 */
public class BadSubmissionException extends Exception
{
  /**
   * A fixed value, so serialized instances stay readable while the class is unchanged.
   */
  private static final long serialVersionUID = 1L;

  public BadSubmissionException()
  {
    super();
  }

  public BadSubmissionException(String message)
  {
    super(message);
  }
}
