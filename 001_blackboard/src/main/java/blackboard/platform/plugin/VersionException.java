package blackboard.platform.plugin;

/**
 * Thrown when a version string cannot be parsed.
 */
public class VersionException extends Exception
{
  private static final long serialVersionUID = 1L;

  public VersionException(String message)
  {
    super(message);
  }

  /**
   * Keeps the parse failure of a numeric part as the cause.
   */
  public VersionException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
