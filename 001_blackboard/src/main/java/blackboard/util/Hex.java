package blackboard.util;

/**
 * Bytes written as lower-case hexadecimal text, two digits per byte.
 */
public class Hex
{
  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  private final byte[] _bytes;

  public Hex(byte[] bytes)
  {
    // The copy keeps later changes to the caller's array out of the text; null gives "".
    _bytes = bytes == null ? new byte[0] : bytes.clone();
  }

  /**
   * @return the bytes as hexadecimal text
   */
  @Override
  public String toString()
  {
    char[] out = new char[_bytes.length * 2];
    for (int i = 0; i < _bytes.length; i++)
    {
      // The mask removes sign extension: byte 0xAB shifted right gives 0xFFFFFFFA, masked 0xA, so
      // the output is "ab".
      out[2 * i] = DIGITS[(_bytes[i] >> 4) & 0xF];
      out[2 * i + 1] = DIGITS[_bytes[i] & 0xF];
    }
    return new String(out);
  }
}
