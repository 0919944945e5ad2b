package blackboard.platform.proxytool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the proxy tool markers in the body text of a content item. A proxy tool that creates
 * content records its own id of the item in the body as an HTML comment
 * {@code <!--ext_id:VALUE-->}.
 */
public class ContentBodyTextHelper
{
  /**
   * Spaces are allowed around the value, and the value stops at whitespace or '>'. For example,
   * "<!-- ext_id: 42 -->" gives "42".
   */
  private static final Pattern EXT_ID = Pattern.compile("<!--\\s*ext_id:\\s*([^\\s>]+?)\\s*-->");

  private final String _text;

  public ContentBodyTextHelper(String text)
  {
    _text = text;
  }

  /**
   * @return the tool's external id of the content, or null when the body has no marker
   */
  public String getExtId()
  {
    if (_text == null)
    {
      return null;
    }
    Matcher m = EXT_ID.matcher(_text);
    // Only the first marker counts.
    return m.find() ? m.group(1) : null;
  }
}
