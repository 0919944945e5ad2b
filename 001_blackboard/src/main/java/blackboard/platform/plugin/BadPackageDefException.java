package blackboard.platform.plugin;

/**
 * A package (a plug-in or a language pack) whose archive or manifest is missing, unreadable or not
 * what the platform expects; the message is meant for the administrator who uploaded it.
 */
public class BadPackageDefException extends PlugInException
{
  /**
   * A fixed serial version. Change it only when the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  public BadPackageDefException(String message)
  {
    super(message);
  }

  /**
   * Keeps the underlying failure, such as an unreadable archive, as the cause.
   */
  public BadPackageDefException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
