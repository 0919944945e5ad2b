package blackboard.util;

import blackboard.base.FormattedText;

import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Conversions of user text for display: rendering {@link FormattedText} as HTML, escaping and
 * stripping markup.
 */
public final class TextFormat
{
  private static final Pattern TAG = Pattern.compile("<[^>]*>");
  /**
   * "\r\n" comes first so a Windows line end becomes one break, not two.
   */
  private static final Pattern LINE_BREAK = Pattern.compile("\r\n|\r|\n");

  private TextFormat()
  {
  }

  /**
   * Renders formatted text as HTML: HTML is returned as is, smart text keeps its line breaks as
   * &lt;br /&gt;, plain text is escaped and keeps its line breaks.
   *
   * @return the HTML; empty for null text
   */
  public static String format(FormattedText text)
  {
    // Null text gives "", never null.
    if (text == null || text.getText() == null)
    {
      return "";
    }
    String value = text.getText();
    FormattedText.Type type = text.getType();
    if (type == FormattedText.Type.PLAIN_TEXT)
    {
      // Escaping comes before the line breaks are turned into tags; the other way round the
      // inserted "<br />" would be escaped too.
      return breakLines(escape(value));
    }
    if (type == FormattedText.Type.SMART_TEXT)
    {
      return breakLines(value);
    }
    return value;
  }

  /** Format codes of {@link #format(String, int)}. */
  public static final int PLAIN_TEXT = 0;
  public static final int SMART_TEXT = 1;
  public static final int HTML = 2;

  /**
   * Renders text of the given format code ({@link #PLAIN_TEXT}, {@link #SMART_TEXT},
   * {@link #HTML}) as HTML, as {@link #format(FormattedText)} does.
   */
  public static String format(String text, int formatCode)
  {
    // Any code other than PLAIN_TEXT or SMART_TEXT is treated as HTML.
    FormattedText.Type type = formatCode == PLAIN_TEXT ? FormattedText.Type.PLAIN_TEXT
        : formatCode == SMART_TEXT ? FormattedText.Type.SMART_TEXT : FormattedText.Type.HTML;
    return format(new FormattedText(text, type));
  }

  /**
   * Renders text of the given format code as {@link #format(String, int)} does; in HTML, links and
   * images with a relative address are resolved against the base URL (an empty base leaves them as
   * they are).
   */
  public static String format(String text, String baseUrl, int formatCode)
  {
    String html = format(text, formatCode);
    if (baseUrl == null || baseUrl.isEmpty() || formatCode != HTML)
    {
      return html;
    }
    String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    // quoteReplacement keeps a "$" or "\" in the base from being read as a group reference.
    return RELATIVE_LINK.matcher(html).replaceAll("$1=\"" + java.util.regex.Matcher.quoteReplacement(base));
  }

  /**
   * Only double-quoted href/src values, name matched case-sensitively; the lookahead skips values
   * that start with a scheme ("http:", "mailto:"), "/" or "#".
   */
  private static final Pattern RELATIVE_LINK = Pattern.compile("(href|src)=\"(?![a-zA-Z][a-zA-Z0-9+.-]*:|/|#)");

  /**
   * Escapes the HTML markup characters &amp; &lt; &gt; &quot; and '.
   *
   * @return the escaped string; null stays null
   */
  public static String escape(String text)
  {
    if (text == null)
    {
      return null;
    }
    // Escaping quotes as well lets the result go inside quoted attribute values.
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&#39;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Removes every markup tag, keeping the text between tags.
   *
   * @return the text without tags; null stays null
   */
  public static String stripTags(String text)
  {
    if (text == null)
    {
      return null;
    }
    // A "<" without a later ">" is not a tag here and stays in the text.
    return TAG.matcher(text).replaceAll("");
  }

  private static String breakLines(String text)
  {
    return LINE_BREAK.matcher(text).replaceAll("<br />");
  }

  /**
   * Literal replacement of every occurrence; see {@link StringUtil#replace(String, String, String)}.
   */
  public static String replace(String source, String find, String replacement)
  {
    return StringUtil.replace(source, find, replacement);
  }

  /**
   * @return the format named by a code ("H", "S", "P") or a type name ("HTML", "SMART_TEXT",
   *         "PLAIN_TEXT"), ignoring case; the default format for anything else
   */
  public static FormattedText.Type getFormatType(String format)
  {
    if (format == null)
    {
      return FormattedText.Type.DEFAULT;
    }
    // Trimmed and upper-cased so " html " and "h" also match.
    switch (format.trim().toUpperCase())
    {
      case "H":
      case "HTML":
        return FormattedText.Type.HTML;
      case "S":
      case "SMART_TEXT":
        return FormattedText.Type.SMART_TEXT;
      case "P":
      case "PLAIN_TEXT":
        return FormattedText.Type.PLAIN_TEXT;
      default:
        return FormattedText.Type.DEFAULT;
    }
  }

  /**
   * Keeps the safe HTML of a text (formatting, links, images, tables) and drops everything else
   * (scripts, event handlers, javascript: links...).
   *
   * @return the cleaned HTML; null stays null
   */
  public static String sanitizeHTML(String html)
  {
    return html == null ? null : Jsoup.clean(html, Safelist.relaxed());
  }

  /**
   * Renders formatted text as HTML, as {@link #format(FormattedText)} does.
   *
   * @param filterHtml true to keep only the safe HTML of HTML text (see XSSUtil.filterHtml)
   * @return the HTML; empty for null text
   */
  public static String format(FormattedText text, boolean filterHtml)
  {
    String html = format(text);
    // Only HTML-type text is filtered, after formatting; plain and smart text come back from
    // format unfiltered.
    if (filterHtml && text != null && text.getType() == FormattedText.Type.HTML)
    {
      return XSSUtil.filterHtml(html);
    }
    return html;
  }
}
