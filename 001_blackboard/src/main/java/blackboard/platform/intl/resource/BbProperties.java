package blackboard.platform.intl.resource;

/**
 * Helpers for the text of bundle properties. Bundle messages follow the MessageFormat rule that a
 * literal single quote is written twice ("''").
 */
public final class BbProperties
{
  private BbProperties()
  {
  }

  /**
   * Turns each doubled single quote of a bundle message into one single quote, giving the text as
   * a reader sees it; used where the message is shown or edited as is, not run through
   * MessageFormat.
   *
   * @param value a bundle message; null gives null
   * @return the message with "''" replaced by "'"
   */
  public static String handleSingleQuotes( String value )
  {
    // With no doubled quote, the same string comes back and no copy is made.
    if ( value == null || value.indexOf( "''" ) < 0 )
    {
      return value;
    }
    // Replacement runs left to right without overlap, so "''''" gives "''" and "'''" gives "''".
    return value.replace( "''", "'" );
  }
}
