package blackboard.platform.script;

/**
 * Thrown when a script cannot be compiled or fails while it runs.
 */
public class ScriptingException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ScriptingException( Throwable cause )
  {
    // Only wraps the cause; the message becomes the cause's toString().
    super( cause );
  }
}
