package blackboard.platform.intl;

import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers for putting localized text and scripts into pages: escaping for JavaScript string literals and
 * the script blocks that give a JavaScript file its localized messages.
 */
public final class JsResource
{
  /** Prefix of the bundle names holding the messages of a JavaScript file. */
  public static final String JS_BUNDLE_PREFIX = "js/";

  private JsResource()
  {
  }

  /**
   * Escapes text for use inside a quoted JavaScript string literal (single or double quotes):
   * backslashes, quotes, line breaks and "&lt;/" (so that the text cannot close a script element).
   *
   * @param value the text; null gives an empty string
   * @return the escaped text
   */
  public static String encode(String value)
  {
    if (value == null)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      // One pass, one escape per character, so the backslashes added for quotes are never escaped
      // a second time.
      switch (c)
      {
        case '\\' -> sb.append("\\\\");
        case '\'' -> sb.append("\\'");
        case '"' -> sb.append("\\\"");
        case '\n' -> sb.append("\\n");
        case '\r' -> sb.append("\\r");
        case '\t' -> sb.append("\\t");
        // U+2028 and U+2029 end a line inside older JavaScript string literals, so they are
        // escaped like \n.
        case '\u2028' -> sb.append("\\u2028");
        case '\u2029' -> sb.append("\\u2029");
        // Only a slash after '<' is escaped: "</script>" becomes "<\/script>", which does not
        // close the script element. Other slashes stay.
        case '/' -> sb.append((i > 0 && value.charAt(i - 1) == '<') ? "\\/" : "/");
        default -> sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Escapes text for a JavaScript string literal that is itself written inside an HTML attribute (for
   * example a javascript: link): JavaScript escaping first, then HTML escaping of &amp;, &lt;, &gt; and
   * quotes.
   *
   * @param value the text; null gives an empty string
   * @return the escaped text
   */
  public static String encodeHTML(String value)
  {
    // JavaScript escaping comes first because the browser decodes the attribute's HTML before the
    // script reads the text. Example: a"b becomes a\"b, then a\&quot;b.
    String js = encode(value);
    StringBuilder sb = new StringBuilder(js.length() + 16);
    for (int i = 0; i < js.length(); i++)
    {
      char c = js.charAt(i);
      switch (c)
      {
        case '&' -> sb.append("&amp;");
        case '<' -> sb.append("&lt;");
        case '>' -> sb.append("&gt;");
        case '"' -> sb.append("&quot;");
        case '\'' -> sb.append("&#39;");
        default -> sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * @param url the address of a JavaScript file
   * @return a script element loading the file
   */
  public static String include(String url)
  {
    return "<script type=\"text/javascript\" src=\"" + url + "\"></script>";
  }

  /**
   * Builds the script block that gives a JavaScript file its localized messages: the keys of the
   * bundle named {@value #JS_BUNDLE_PREFIX} plus the file's name without folder, extension and query
   * (for example js/calendar for /javascript/calendar.js?v=2), added to the page's bundle with
   * page.bundle.addKey.
   *
   * @param jsUrl the address of the JavaScript file
   * @return the script block, or an empty string when the file has no messages
   */
  public static String getResourcesScriptBlock(String jsUrl)
  {
    if (jsUrl == null)
    {
      return "";
    }
    String name = jsUrl;
    // The query is cut before the folder, so a slash inside the query cannot change the name.
    // Example: /javascript/calendar.js?v=2 gives calendar.
    int cut = name.indexOf('?');
    if (cut >= 0)
    {
      name = name.substring(0, cut);
    }
    name = name.substring(name.lastIndexOf('/') + 1);
    if (name.endsWith(".js"))
    {
      name = name.substring(0, name.length() - 3);
    }
    // An address ending in '/' or naming only ".js" has no file name and gives no block.
    if (name.length() == 0)
    {
      return "";
    }
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(JS_BUNDLE_PREFIX + name);
    // Sorted for a stable order in the page; getKeys includes the keys of the default locale's
    // bundle.
    Set<String> keys = new TreeSet<String>(bundle.getKeys());
    if (keys.isEmpty())
    {
      return "";
    }
    StringBuilder sb = new StringBuilder("<script type=\"text/javascript\">");
    for (String key : keys)
    {
      // Keys and values are both escaped because each is placed inside single quotes. Values
      // missing in the current locale come from the default locale.
      sb.append("page.bundle.addKey('").append(encode(key)).append("','").append(encode(bundle.getString(key)))
          .append("');");
    }
    return sb.append("</script>").toString();
  }
}
