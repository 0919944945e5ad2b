package blackboard.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads simple style sheets (rule lists without nesting) into maps of selector to declarations.
 */
public final class CssUtil
{
  private static final Pattern COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
  private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");
  /**
   * Group 1 is the optional opening quote, and \1 requires the same closing quote; group 2, the
   * URL, may not contain quotes or ")".
   */
  private static final Pattern URL = Pattern.compile("url\\(\\s*(['\"]?)([^'\")]+)\\1\\s*\\)");

  private CssUtil()
  {
  }

  /**
   * Reads a style sheet. Each selector of a rule becomes a key (a class selector without its leading
   * dot, e.g. ".schemePreview" gives "schemePreview"); its value is the rule's declarations, trimmed,
   * e.g. "border:2px solid #597298;". A selector listed in several rules gets their declarations
   * joined in order.
   *
   * @param path the style sheet's file
   * @return the rules, in file order
   * @throws IOException when the file cannot be read
   */
  public static Map<String, String> parseCSS(String path) throws IOException
  {
    String css = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    return parseCSSText(css);
  }

  /**
   * Same as {@link #parseCSS(String)} for style sheet text.
   */
  public static Map<String, String> parseCSSText(String css)
  {
    Map<String, String> result = new LinkedHashMap<String, String>();
    // Comments go first so braces or commas inside them cannot split or invent rules.
    Matcher m = RULE.matcher(COMMENT.matcher(css).replaceAll(""));
    while (m.find())
    {
      String declarations = m.group(2).trim();
      // The ';' keeps joined declarations apart: "color:red" then "margin:0;" for one selector
      // give "color:red;margin:0;".
      if (!declarations.isEmpty() && !declarations.endsWith(";"))
      {
        declarations += ";";
      }
      for (String selector : m.group(1).split(","))
      {
        String key = selector.trim();
        // Only one leading dot goes; compound selectors keep the rest, e.g. ".a .b" gives "a .b".
        if (key.startsWith("."))
        {
          key = key.substring(1);
        }
        // Empty keys come from doubled or trailing commas, or from a selector that is just ".".
        if (key.isEmpty())
        {
          continue;
        }
        String previous = result.get(key);
        result.put(key, previous == null ? declarations : previous + declarations);
      }
    }
    return result;
  }

  /**
   * Makes the relative url(...) references in the declarations absolute against a base location
   * (e.g. a theme's web folder). Absolute URLs, root-relative paths and data: URLs are kept.
   *
   * @param baseLocation the web folder the style sheet was read from
   * @param cssMap the rules; their values are replaced
   * @throws IllegalArgumentException when the base location is empty
   */
  public static void updateRelativeUrlsInCss(String baseLocation, Map<String, String> cssMap)
  {
    if (baseLocation == null || baseLocation.trim().isEmpty())
    {
      throw new IllegalArgumentException("A base location is required to resolve relative CSS URLs");
    }
    // With base "/branding/coursethemes/blue", "img/x.png" becomes
    // "/branding/coursethemes/blue/img/x.png".
    String base = baseLocation.endsWith("/") ? baseLocation : baseLocation + "/";
    for (Map.Entry<String, String> entry : cssMap.entrySet())
    {
      Matcher m = URL.matcher(entry.getValue());
      StringBuffer sb = new StringBuffer();
      while (m.find())
      {
        String url = m.group(2).trim();
        // Protocol-relative "//host/x" starts with "/" and is kept too.
        if (!url.startsWith("/") && !url.startsWith("data:") && !url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*"))
        {
          url = base + url;
        }
        // quoteReplacement keeps "$" and "\" in a URL from being read as group references; the
        // original quote character is put back around the URL.
        m.appendReplacement(sb, Matcher.quoteReplacement("url(" + m.group(1) + url + m.group(1) + ")"));
      }
      m.appendTail(sb);
      entry.setValue(sb.toString());
    }
  }
}
