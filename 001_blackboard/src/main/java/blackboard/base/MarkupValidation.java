package blackboard.base;

import org.jsoup.nodes.Document;
import org.jsoup.parser.ParseErrorList;
import org.jsoup.parser.Parser;

/**
 * Checks a fragment of HTML (as saved from the editor) for broken markup (unclosed or mis-nested
 * tags, stray end tags...) and gives the repaired form, parsed the way browsers parse it.
 */
public class MarkupValidation
{
  /**
   * Caps the tracked errors, so getErrorCount never exceeds 100 however broken the fragment.
   */
  private static final int MAX_TRACKED_ERRORS = 100;

  private final String _fixed;
  private final ParseErrorList _errors;

  /**
   * @param html the fragment; null is treated as empty
   */
  public MarkupValidation(String html)
  {
    Parser parser = Parser.htmlParser().setTrackErrors(MAX_TRACKED_ERRORS);
    // Wrapping in html and body makes the fragment parse as body content, so body().html() returns
    // just the fragment.
    Document doc = parser.parseInput("<html><body>" + (html == null ? "" : html) + "</body></html>", "");
    _errors = parser.getErrors();
    // Without pretty printing, the repaired fragment keeps whitespace and line breaks as parsed
    // instead of being reindented.
    doc.outputSettings().prettyPrint(false);
    _fixed = doc.body().html();
  }

  /**
   * @return true when the fragment had markup errors
   */
  public boolean hasError()
  {
    return !_errors.isEmpty();
  }

  /**
   * @return the repaired fragment
   */
  public String getFixedString()
  {
    return _fixed;
  }

  /**
   * @return the number of markup errors found (at most 100 are counted)
   */
  public int getErrorCount()
  {
    return _errors.size();
  }
}
