package blackboard.platform.servlet;

/**
 * A piece of markup that a page adds to its document, either at the top of the body or at its end.
 */
public class HtmlSnippet
{
  private final String _content;
  private final boolean _top;

  /**
   * @param content the markup, written as it is
   * @param top true to write it at the top of the body, false to write it at its end
   */
  public HtmlSnippet(String content, boolean top)
  {
    _content = content;
    _top = top;
  }

  public String getContent()
  {
    return _content;
  }

  public boolean getTop()
  {
    return _top;
  }

  @Override
  public String toString()
  {
    // Returns the markup itself, so concatenating or printing a snippet writes it as it is.
    return _content;
  }
}
