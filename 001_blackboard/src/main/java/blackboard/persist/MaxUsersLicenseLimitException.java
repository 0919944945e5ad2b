package blackboard.persist;

/**
 * Raised when a new user cannot be stored because the number of users has reached the limit the
 * licence allows. The message is meant for the person who tried to add the user.
 */
public class MaxUsersLicenseLimitException extends PersistenceException
{
  private static final long serialVersionUID = 1L;

  public MaxUsersLicenseLimitException(String message, Throwable cause)
  {
    // The message is passed through unchanged because it is shown to the user. The cause keeps the
    // underlying failure.
    super(message, cause);
  }
}
