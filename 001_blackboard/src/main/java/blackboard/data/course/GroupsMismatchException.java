package blackboard.data.course;

/**
 * Thrown when the groups that a client sends with a group set update do not match the groups of
 * the set in the database (a group was added or removed meanwhile).
 */
public class GroupsMismatchException extends Exception
{
  /**
   * Because this exception is checked, every caller of an update that throws it must catch or
   * declare it.
   */
  private static final long serialVersionUID = 1L;

  public GroupsMismatchException(String message)
  {
    super(message);
  }

  public GroupsMismatchException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
