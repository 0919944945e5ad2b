package blackboard.servlet.tags.ajax.facade.nautilus;

/**
 * A notification dashboard request failed; the message is localized and shown to the user.
 */
public class NautilusViewException extends Exception
{
  private static final long serialVersionUID = 1L;

  public NautilusViewException(String message)
  {
    super(message);
  }

  public NautilusViewException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
