package blackboard.data;

import java.io.Serializable;

/**
 * One problem found while validating a data object: a short name (for example "Required field not
 * set") and a message that says which value is wrong.
 */
public class ValidationWarning implements Serializable
{
  private static final long serialVersionUID = 2903416787315946405L;

  /**
   * Either field may be null; toString then prints "null" in its place.
   */
  private final String _name;
  private final String _message;

  /**
   * A warning that is only its message; the message also serves as its name.
   */
  public ValidationWarning( String message )
  {
    this( message, message );
  }

  public ValidationWarning( String name, String message )
  {
    _name = name;
    _message = message;
  }

  public String getName()
  {
    return _name;
  }

  public String getMessage()
  {
    return _message;
  }

  @Override
  public String toString()
  {
    // For example, name "Title" with message "too long" gives "Title: too long".
    return _name + ": " + _message;
  }
}
