package blackboard.platform.security;

/**
 * Escapes untrusted values for the place in a page they are written to.
 */
public final class EscapeUtility
{
  private EscapeUtility()
  {
  }

  /**
   * Escapes a value for use inside a quoted HTML attribute: every character other than letters,
   * digits and , . - _ becomes a character reference.
   *
   * @return the escaped value; null stays null
   */
  public static String escapeForHTMLAttribute(String value)
  {
    if (value == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); )
    {
      // Steps by code point, so a surrogate pair becomes one reference: U+1F600 gives &#x1f600;
      // rather than two halves.
      int cp = value.codePointAt(i);
      // Letters and digits of any script pass through unescaped, not only ASCII ones.
      if (Character.isLetterOrDigit(cp) || cp == ',' || cp == '.' || cp == '-' || cp == '_')
      {
        sb.appendCodePoint(cp);
      }
      else
      {
        sb.append("&#x").append(Integer.toHexString(cp)).append(';');
      }
      i += Character.charCount(cp);
    }
    return sb.toString();
  }
}
