package blackboard.util;

import java.nio.charset.Charset;

/**
 * The Unicode file encodings that files mark with a byte order mark, and their marks.
 */
public enum BbFileEncoding
{
  /**
   * fromBOM returns the first constant whose mark matches. A longer mark that shares a prefix with
   * a shorter one would have to be listed before it.
   */
  Utf8("UTF-8", new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }),
  Utf16_BE("UTF-16BE", new byte[] { (byte) 0xFE, (byte) 0xFF }),
  Utf16_LE("UTF-16LE", new byte[] { (byte) 0xFF, (byte) 0xFE });

  private final String _encoding;
  private final byte[] _bom;

  BbFileEncoding(String encoding, byte[] bom)
  {
    _encoding = encoding;
    _bom = bom;
  }

  /**
   * @return the encoding with this (Java charset) name, ignoring case and dashes; null for others
   */
  public static BbFileEncoding fromEncoding(String encoding)
  {
    if (encoding == null)
    {
      return null;
    }
    // For example, "utf-8", "UTF_8" and "utf8" all become "UTF8" and find Utf8. "UTF-16", which
    // has no byte order, finds nothing.
    String norm = encoding.replace("-", "").replace("_", "").toUpperCase();
    for (BbFileEncoding e : values())
    {
      if (e._encoding.replace("-", "").equals(norm))
      {
        return e;
      }
    }
    return null;
  }

  /**
   * @return the encoding whose byte order mark starts these bytes, or null
   */
  public static BbFileEncoding fromBOM(byte[] head, int length)
  {
    for (BbFileEncoding e : values())
    {
      // A mark longer than length is skipped, so only the bytes that came in are compared. For
      // example, FE FF with length 2 finds Utf16_BE, but EF BB with length 2 cannot be Utf8.
      if (length >= e._bom.length)
      {
        boolean match = true;
        for (int i = 0; i < e._bom.length && match; i++)
        {
          match = head[i] == e._bom[i];
        }
        if (match)
        {
          return e;
        }
      }
    }
    return null;
  }

  public byte[] getBOMHeader()
  {
    // This returns a copy, so callers cannot alter the shared mark.
    return _bom.clone();
  }

  /**
   * @return the byte order mark as text (the character U+FEFF), to be written in this encoding
   */
  public String getBOMHeaderAsString()
  {
    return new String(_bom, Charset.forName(_encoding));
  }

  /**
   * @return the charset name
   */
  @Override
  public String toString()
  {
    // Because toString gives the charset name, a constant can stand wherever a charset name string
    // is expected.
    return _encoding;
  }
}
