package blackboard.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 (RFC 4648, standard alphabet with padding) encoding of bytes as text.
 */
public final class Base64Codec
{
  private Base64Codec()
  {
  }

  /**
   * @return the bytes as Base64 text; null stays null
   */
  public static String encode(byte[] bytes)
  {
    return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * @return the bytes that the Base64 text stands for; null stays null
   * @throws IllegalArgumentException when the text is not Base64
   */
  public static byte[] decodeString(String text)
  {
    // The MIME decoder skips line breaks and other characters outside the alphabet, so wrapped
    // text decodes. encode never wraps.
    return text == null ? null : Base64.getMimeDecoder().decode(text.getBytes(StandardCharsets.US_ASCII));
  }
}
