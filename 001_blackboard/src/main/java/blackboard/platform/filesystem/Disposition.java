package blackboard.platform.filesystem;

import java.io.IOException;

/**
 * The Content-Disposition header line of one part of a multipart/form-data body, e.g.
 * {@code Content-Disposition: form-data; name="upload"; filename="a.txt"}.
 */
class Disposition
{
  private final String _field;
  private final String _fileName;

  /**
   * @param line the header line
   * @throws IOException if the line is not a form-data disposition with a name
   */
  Disposition(String line) throws IOException
  {
    // The header name matches in any case.
    if (!line.toLowerCase().startsWith("content-disposition:"))
    {
      throw new IOException(FileSystemServiceImpl.buildMessage("upload.err.bad.header"));
    }
    _field = attribute(line, "name");
    _fileName = attribute(line, "filename");
    // Only the name is required; a part without filename is a plain form field.
    if (_field == null)
    {
      throw new IOException(FileSystemServiceImpl.buildMessage("upload.err.bad.header"));
    }
  }

  /**
   * @return the value of the attribute (quoted or not), or null when the line has none
   */
  private static String attribute(String line, String name)
  {
    String lower = line.toLowerCase();
    int from = 0;
    while (true)
    {
      // Names are searched in the lowercased line but values are cut from the original, so names
      // match in any case and values keep theirs.
      int pos = lower.indexOf(name + "=", from);
      if (pos < 0)
      {
        return null;
      }
      char before = pos == 0 ? ' ' : lower.charAt(pos - 1);
      from = pos + name.length() + 1;
      // Only a match after a space or ';' counts. In "filename=\"a\"; name=\"b\"", the first
      // "name=" hit is inside filename and is skipped.
      if (before != ' ' && before != ';')
      {
        continue;
      }
      if (from < line.length() && line.charAt(from) == '"')
      {
        int end = line.indexOf('"', from + 1);
        // No escapes are read; the value ends at the next quote, or takes the rest of the line
        // when none closes it.
        return end < 0 ? line.substring(from + 1) : line.substring(from + 1, end);
      }
      int end = line.indexOf(';', from);
      // An unquoted value ends at ';' and is trimmed; a quoted one is not trimmed.
      return (end < 0 ? line.substring(from) : line.substring(from, end)).trim();
    }
  }

  /**
   * @return the form field name
   */
  String getField()
  {
    return _field;
  }

  /**
   * @return the client's file name, or null for a plain form field
   */
  String getFileName()
  {
    return _fileName;
  }
}
