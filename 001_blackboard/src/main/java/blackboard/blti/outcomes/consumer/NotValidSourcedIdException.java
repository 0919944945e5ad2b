package blackboard.blti.outcomes.consumer;

/**
 * Thrown when the sourcedId of an outcomes request does not resolve to a gradable item.
 */
public class NotValidSourcedIdException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * It is checked, so every caller that resolves a sourcedId must handle the unresolved case.
   */
  public NotValidSourcedIdException(String message)
  {
    super(message);
  }

  public NotValidSourcedIdException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
