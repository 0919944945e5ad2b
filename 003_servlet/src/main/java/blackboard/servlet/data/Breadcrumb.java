package blackboard.servlet.data;

/**
 * One crumb of a page's breadcrumb trail: its text (markup), the link it leads to, and the optional
 * context menu markup shown beside it (only on the root crumb).
 */
public class Breadcrumb
{
  private String _content;
  private String _href;
  /**
   * The target only takes effect for a crumb with an href.
   */
  private String _target;
  private String _title;
  /**
   * Null on every crumb except the root.
   */
  private String _contextMenuHtml;

  public String getContent()
  {
    return _content;
  }

  public void setContent(String content)
  {
    _content = content;
  }

  /**
   * @return the URL of the crumb's link, or null for a crumb that is only text
   */
  public String getHref()
  {
    return _href;
  }

  public void setHref(String href)
  {
    _href = href;
  }

  public String getTarget()
  {
    return _target;
  }

  public void setTarget(String target)
  {
    _target = target;
  }

  /**
   * @return the title attribute of the link (shown as a tool tip)
   */
  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getContextMenuHtml()
  {
    return _contextMenuHtml;
  }

  public void setContextMenuHtml(String contextMenuHtml)
  {
    _contextMenuHtml = contextMenuHtml;
  }

  @Override
  public String toString()
  {
    // Returns the content markup as it is, or null while it is unset.
    return _content;
  }
}
