package blackboard.platform.coursecontent;

/**
 * Thrown when a submission is made for an assignment attempt that has already been submitted.
 */
public class AssignmentAlreadySubmittedException extends Exception
{
  /**
   * A fixed value, so serialized instances stay readable while the class is unchanged.
   */
  private static final long serialVersionUID = 1L;

  public AssignmentAlreadySubmittedException()
  {
    super();
  }

  public AssignmentAlreadySubmittedException(String message)
  {
    super(message);
  }
}
