package blackboard.data;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.validation.ConstraintViolation;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when a data object fails validation. It collects the {@link ValidationWarning}s found; its
 * message is the one given when it was made, else the warnings, one per line.
 */
public class ValidationException extends Exception
{
  private static final long serialVersionUID = -6418215623431316097L;

  /**
   * The list is final and getWarnings hands out this same list, so anything a caller adds to it
   * also shows up in getMessage.
   */
  private final List<ValidationWarning> _warnings = new ArrayList<ValidationWarning>();

  public ValidationException()
  {
    super();
  }

  public ValidationException( String message )
  {
    super( message );
  }

  public ValidationException( String message, Throwable cause )
  {
    super( message, cause );
  }

  public void addWarning( ValidationWarning warning )
  {
    _warnings.add( warning );
  }

  /**
   * Returns the warnings collected so far; the list is the exception's own.
   */
  public List<ValidationWarning> getWarnings()
  {
    return _warnings;
  }

  /**
   * Adds one warning per constraint violation. The warning's name is the bundle's text for the
   * given key (the key itself when the bundle has none); its message is the violation's message.
   *
   * @param key bundle key of the warning name, for example "maxlength"
   * @param violations the violations found by the validator; null or empty adds nothing
   * @param bundle the bundle with the text for the key; may be null
   */
  public void addConstraintViolations( String key, ConstraintViolation[] violations, BbResourceBundle bundle )
  {
    if ( violations == null || violations.length == 0 )
    {
      return;
    }
    // Falls back to the key when there is no bundle or the bundle's text for the key is null or
    // empty. For example, "maxlength" then stays "maxlength".
    String name = key;
    if ( bundle != null )
    {
      String text = bundle.getString( key );
      if ( text != null && text.length() > 0 )
      {
        name = text;
      }
    }
    // Every violation gets the same name, so the warnings differ only in their messages.
    for ( ConstraintViolation violation : violations )
    {
      addWarning( new ValidationWarning( name, violation.getMessage() ) );
    }
  }

  @Override
  public String getMessage()
  {
    String message = super.getMessage();
    // A message given at construction always wins over the warnings. With no message and no
    // warnings, null is returned.
    if ( message != null || _warnings.isEmpty() )
    {
      return message;
    }
    StringBuilder str = new StringBuilder();
    for ( ValidationWarning warning : _warnings )
    {
      // The separator goes only between entries. Warnings "a: x" and "b: y" give two lines with no
      // trailing line break.
      if ( str.length() > 0 )
      {
        str.append( System.lineSeparator() );
      }
      str.append( warning.toString() );
    }
    return str.toString();
  }
}
