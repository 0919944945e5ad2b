package blackboard.data;

import java.io.Serializable;

/**
 * One message of an inline receipt: its text, its kind (success, warning or error) and, for an
 * error, the exception behind it if there is one.
 */
public class ReceiptMessage implements Serializable
{
  private static final long serialVersionUID = -4377219203845164702L;

  /**
   * The kinds of receipt message.
   */
  public enum Type
  {
    SUCCESS, WARNING, ERROR
  }

  private final String _message;
  private final Type _type;
  /**
   * Null when the message has no cause; hasException() tests for it.
   */
  private final Throwable _exception;

  public ReceiptMessage( String message, Type type )
  {
    // No exception; success and warning messages are made this way.
    this( message, type, null );
  }

  public ReceiptMessage( String message, Type type, Throwable exception )
  {
    _message = message;
    // A null type makes all three is-methods false, so ReceiptOptions counts such a message as an
    // error.
    _type = type;
    _exception = exception;
  }

  public String getMessage()
  {
    return _message;
  }

  public Type getType()
  {
    return _type;
  }

  /**
   * Returns true for a success message; warnings and errors are not successes.
   */
  public boolean isSuccess()
  {
    return _type == Type.SUCCESS;
  }

  public boolean isWarning()
  {
    return _type == Type.WARNING;
  }

  public boolean isError()
  {
    return _type == Type.ERROR;
  }

  public boolean hasException()
  {
    return _exception != null;
  }

  public Throwable getException()
  {
    return _exception;
  }

  @Override
  public String toString()
  {
    // Type first, for example "ERROR: text".
    return _type + ": " + _message;
  }
}
