package blackboard.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

/**
 * Percent-encodes strings as UTF-8 for use in URLs. Letters, digits and - _ . ! ~ * ' ( ) are kept;
 * every other byte becomes %XX. A space becomes "+" unless {@link Option#ALTERNATE_SPACE} is given.
 */
public final class URLUTF8Encoder
{
  /**
   * Encoding variants.
   */
  public enum Option
  {
    /** Encode a space as "%20" instead of "+". */
    ALTERNATE_SPACE,
    /** Leave "/" as is, so paths stay paths. */
    SKIP_SLASH
  }

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private URLUTF8Encoder()
  {
  }

  /**
   * @return the encoded string; "" for null
   */
  public static String encode(String s, Option... options)
  {
    if (s == null)
    {
      return "";
    }
    EnumSet<Option> opts = EnumSet.noneOf(Option.class);
    // Options go into a set, so giving one twice has no further effect.
    for (Option o : options)
    {
      opts.add(o);
    }
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (byte b : s.getBytes(StandardCharsets.UTF_8))
    {
      // Java bytes are signed; masking gives 0..255 (0xC3 is -61 before it), so the HEX lookup
      // below never gets a negative index.
      int c = b & 0xff;
      // Bytes of 0x80 and above are never in this set, so each byte of a non-ASCII character is
      // encoded: "é" becomes "%C3%A9".
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.!~*'()".indexOf(c) >= 0)
      {
        sb.append((char) c);
      }
      else if (c == ' ')
      {
        sb.append(opts.contains(Option.ALTERNATE_SPACE) ? "%20" : "+");
      }
      else if (c == '/' && opts.contains(Option.SKIP_SLASH))
      {
        sb.append('/');
      }
      else
      {
        // High nibble, then low nibble: byte 0x2F gives "%2F".
        sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
      }
    }
    return sb.toString();
  }

  /**
   * Decodes %XX sequences (as UTF-8) and "+" (as space).
   *
   * @return the decoded string; null stays null
   * @throws IllegalArgumentException for a malformed %-sequence
   */
  public static String decode(String s)
  {
    if (s == null)
    {
      return null;
    }
    try
    {
      // URLDecoder turns "+" into a space, so a literal "+" has to arrive as "%2B", as encode()
      // produces.
      return URLDecoder.decode(s, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // Every JVM must support UTF-8, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }
}
