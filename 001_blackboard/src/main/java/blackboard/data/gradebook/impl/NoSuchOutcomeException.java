package blackboard.data.gradebook.impl;

/**
 * Thrown when an outcome definition holds no outcome for the course membership asked for.
 */
public class NoSuchOutcomeException extends Exception
{
  /**
   * A fixed serial version keeps serialized instances readable across builds.
   */
  private static final long serialVersionUID = 6170328718470126311L;

  public NoSuchOutcomeException(String message)
  {
    super(message);
  }
}
