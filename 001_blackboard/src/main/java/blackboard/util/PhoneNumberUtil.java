package blackboard.util;

/**
 * Splits international phone numbers into country code and national number.
 */
public final class PhoneNumberUtil
{
  /** Country code of numbers written without one (North American numbering plan). */
  public static final String DEFAULT_COUNTRY_CODE = "1";

  private PhoneNumberUtil()
  {
  }

  /**
   * Reads a number such as "+44 20 7946 0958", "0044-20-7946-0958" or "(555) 010-4477": a leading
   * "+" or "00" introduces the country code, which is separated from the rest by a space, dash, dot
   * or parenthesis; a number without one gets the default country code.
   * @return { country code, national number }, both digits only; null elements for a null or
   *         digitless number
   */
  public static String[] parseIntlNumber( String number )
  {
    // A number with no digit at all yields two nulls, never the default code.
    if ( number == null || !number.matches( ".*\\d.*" ) )
    {
      return new String[] { null, null };
    }
    String n = number.trim();
    boolean international = false;
    if ( n.startsWith( "+" ) )
    {
      n = n.substring( 1 ).trim();
      international = true;
    }
    else if ( n.startsWith( "00" ) )
    {
      n = n.substring( 2 ).trim();
      international = true;
    }
    if ( !international )
    {
      // Without a prefix all digits form the national number: "(555) 010-4477" gives { "1",
      // "5550104477" }.
      return new String[] { DEFAULT_COUNTRY_CODE, n.replaceAll( "\\D", "" ) };
    }
    // Limit 2 keeps later separators in the rest: "44 20 7946 0958" gives "44" and "2079460958".
    String[] parts = n.split( "[\\s\\-.()]+", 2 );
    String cc = parts[ 0 ].replaceAll( "\\D", "" );
    String rest = parts.length > 1 ? parts[ 1 ].replaceAll( "\\D", "" ) : "";
    if ( rest.isEmpty() )
    {
      // no separator after the country code: take the digits after a 1 to 3 digit code as known
      // from the leading digit (1 and 7 are one digit, others two)
      String digits = cc;
      int len = ( digits.startsWith( "1" ) || digits.startsWith( "7" ) ) ? 1 : 2;
      cc = digits.substring( 0, Math.min( len, digits.length() ) );
      // "+442079460958" gives "44" and "2079460958"; "+44" alone gives "44" and "".
      rest = digits.substring( cc.length() );
    }
    return new String[] { cc, rest };
  }
}
