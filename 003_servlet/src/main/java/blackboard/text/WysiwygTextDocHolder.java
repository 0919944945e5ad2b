package blackboard.text;

import blackboard.base.FormattedText;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The HTML of an editor text, parsed once so that several {@link WysiwygDataProcessor}s can read and
 * change it in turn; {@link #getHtml()} gives the result.
 */
public class WysiwygTextDocHolder
{
  private final Document _document;

  public WysiwygTextDocHolder(String html)
  {
    // A null text is parsed as empty, so getHtml then gives an empty string.
    _document = Jsoup.parseBodyFragment(html == null ? "" : html);
    // With pretty printing off, getHtml keeps the text's own whitespace instead of adding line
    // breaks and indentation.
    _document.outputSettings().prettyPrint(false);
  }

  public WysiwygTextDocHolder(FormattedText text)
  {
    this(text == null ? null : text.getText());
  }

  /**
   * @return the parsed text; processors change it in place
   */
  public Document getDocument()
  {
    return _document;
  }

  /**
   * @return the text's HTML with the processors' changes
   */
  public String getHtml()
  {
    return _document.body().html();
  }
}
