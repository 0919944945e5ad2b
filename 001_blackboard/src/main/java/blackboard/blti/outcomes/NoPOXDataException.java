package blackboard.blti.outcomes;

/**
 * Thrown when a POX document is missing, empty or lacks a required element.
 */
public class NoPOXDataException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Used for a null or blank document, before any parsing.
   */
  public NoPOXDataException()
  {
    super("No POX data");
  }

  public NoPOXDataException(String message)
  {
    super(message);
  }

  public NoPOXDataException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
