package blackboard.platform.plugin;

/**
 * Thrown when a plug-in cannot be found, read or configured.
 */
public class PlugInException extends Exception
{
  /**
   * A checked exception, so callers must catch or declare it; the id keeps serialized forms
   * compatible.
   */
  private static final long serialVersionUID = 1L;

  public PlugInException(String message)
  {
    super(message);
  }

  public PlugInException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public PlugInException(Throwable cause)
  {
    super(cause);
  }
}
