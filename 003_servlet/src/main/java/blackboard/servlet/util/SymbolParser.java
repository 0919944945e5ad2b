package blackboard.servlet.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts text written in the "Symbol" font (old content wrote Greek letters and math signs as
 * Latin letters in a &lt;font face="Symbol"&gt; element) into the matching Unicode characters, so it
 * shows correctly in browsers that do not map the font.
 */
public class SymbolParser
{
  /**
   * Group 1 is the opening tag, 2 the content, 3 the closing tag. The reluctant .*? stops at the
   * first </font>; DOTALL lets the content span lines, and quotes around the face are optional.
   */
  private static final Pattern SYMBOL_FONT = Pattern.compile(
      "(<font\\b[^>]*\\bface\\s*=\\s*[\"']?symbol[\"']?[^>]*>)(.*?)(</font>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /** Unicode of the Symbol font's letters A-Z and a-z. */
  private static final String UPPER = "\u0391\u0392\u03A7\u0394\u0395\u03A6\u0393\u0397\u0399\u03D1\u039A\u039B\u039C"
                                      + "\u039D\u039F\u03A0\u0398\u03A1\u03A3\u03A4\u03A5\u03C2\u03A9\u039E\u03A8\u0396";
  /**
   * 26 characters each, indexed by a letter's offset from 'A' or 'a', e.g. 'c' is index 2.
   */
  private static final String LOWER = "\u03B1\u03B2\u03C7\u03B4\u03B5\u03C6\u03B3\u03B7\u03B9\u03D5\u03BA\u03BB\u03BC"
                                      + "\u03BD\u03BF\u03C0\u03B8\u03C1\u03C3\u03C4\u03C5\u03D6\u03C9\u03BE\u03C8\u03B6";

  private final String _text;

  public SymbolParser(String text)
  {
    _text = text;
  }

  /**
   * @return the text with the letters inside Symbol font elements replaced by their Unicode
   *         characters (markup and entities inside the element are kept); null stays null
   */
  public String handleSymbols()
  {
    // Text with no "symbol" anywhere cannot match, so the regex is skipped; null is returned
    // unchanged.
    if (_text == null || _text.toLowerCase().indexOf("symbol") < 0)
    {
      return _text;
    }
    Matcher m = SYMBOL_FONT.matcher(_text);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      // Quoted because the content may hold $ or \, which appendReplacement would read as group
      // references.
      m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + convert(m.group(2)) + m.group(3)));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Converts the letters outside tags and entities.
   */
  static String convert(String s)
  {
    StringBuilder out = new StringBuilder(s.length());
    boolean inTag = false;
    boolean inEntity = false;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // Everything from '<' to '>' and from '&' to ';' is copied unchanged; a '&' with no later
      // ';' leaves the rest of the content unconverted.
      if (inTag)
      {
        inTag = c != '>';
        out.append(c);
      }
      else if (inEntity)
      {
        inEntity = c != ';';
        out.append(c);
      }
      else if (c == '<')
      {
        inTag = true;
        out.append(c);
      }
      else if (c == '&')
      {
        inEntity = true;
        out.append(c);
      }
      else if (c >= 'A' && c <= 'Z')
      {
        // Only ASCII letters change; digits, punctuation and other characters pass through.
        out.append(UPPER.charAt(c - 'A'));
      }
      else if (c >= 'a' && c <= 'z')
      {
        out.append(LOWER.charAt(c - 'a'));
      }
      else
      {
        out.append(c);
      }
    }
    return out.toString();
  }
}
