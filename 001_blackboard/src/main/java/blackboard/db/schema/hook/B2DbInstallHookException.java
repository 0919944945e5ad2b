package blackboard.db.schema.hook;

/**
 * Thrown when a building block's database install hook cannot be loaded or fails.
 */
public class B2DbInstallHookException extends Exception
{
  /**
   * Fixed serial version; change it only when the serialized form of the exception changes.
   */
  private static final long serialVersionUID = 1L;

  public B2DbInstallHookException( String message )
  {
    super( message );
  }

  public B2DbInstallHookException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
