package blackboard.data.navigation;

/**
 * Thrown when tool settings cannot be loaded or changed: the tool does not exist, does not apply
 * to the asked type, a locked setting would be overridden, or the institutional hierarchy is not
 * available.
 */
public class ToolSettingsException extends Exception
{
  private static final long serialVersionUID = 3851269070361427706L;

  /**
   * Why the operation failed.
   */
  public enum ErrorKey
  {
    /**
     * The constructors that take only a message or a cause use Other.
     */
    NotFound, UnsupportedTypeForTool, CannotOverrideLockedSetting, Other
  }

  private final ErrorKey _errorKey;

  public ToolSettingsException( String message )
  {
    this( ErrorKey.Other, message );
  }

  public ToolSettingsException( ErrorKey errorKey )
  {
    // The message is the key's name, for example "NotFound".
    this( errorKey, errorKey.name() );
  }

  public ToolSettingsException( ErrorKey errorKey, String message )
  {
    super( message );
    _errorKey = errorKey;
  }

  public ToolSettingsException( ErrorKey errorKey, String message, Throwable cause )
  {
    super( message, cause );
    _errorKey = errorKey;
  }

  /**
   * Wraps the failure of the institutional hierarchy (or another cause).
   */
  public ToolSettingsException( Throwable cause )
  {
    // As with Throwable, the message is taken from the cause's toString.
    super( cause );
    _errorKey = ErrorKey.Other;
  }

  public ToolSettingsException( String message, Throwable cause )
  {
    super( message, cause );
    _errorKey = ErrorKey.Other;
  }

  public ErrorKey getErrorKey()
  {
    return _errorKey;
  }
}
