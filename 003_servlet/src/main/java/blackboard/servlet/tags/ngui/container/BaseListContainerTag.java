package blackboard.servlet.tags.ngui.container;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.helper.BaseListHelper;
import blackboard.servlet.renderer.ngui.list.ListOptionsRenderer;
import blackboard.util.StringUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base of the list tags (content list, inventory list...): the list's id and empty message, its
 * reordering setup, and the markup that nested tags give for its option headers and action bars.
 * Subclasses render the list in their doEndTag after calling this one's.
 */
public abstract class BaseListContainerTag extends BodyTagSupport
{
  private static final long serialVersionUID = 1L;

  protected String _listId;
  protected String _emptyMsg;
  protected String _reorderingUrl;
  protected String _reorderType;
  protected String _contextParameters;
  protected boolean _mayBeNested;
  protected String _listOptionHeaderTopHtml;
  protected String _listOptionHeaderBotHtml;
  protected String _listActionBarTopHtml;
  protected String _listActionBarBottomHtml;
  protected ListOptionsRenderer _listOptionsRenderer;

  /**
   * @return the helper holding the list's rows, or null when the tag renders its items itself
   */
  public abstract BaseListHelper getListHelper();

  /**
   * @return the message shown for an empty list unless the page sets one
   */
  protected abstract String getDefaultEmptyMessage();

  /**
   * Prepares the tag before its body; subclasses extend it.
   */
  public void init()
  {
    if (StringUtil.isEmpty(_listId))
    {
      _listId = "listContainer";
    }
  }

  @Override
  public int doStartTag() throws JspException
  {
    init();
    return EVAL_BODY_BUFFERED;
  }

  /**
   * Subclasses render the list after calling this.
   */
  @Override
  public int doEndTag() throws JspException
  {
    return EVAL_PAGE;
  }

  protected void addJsFile(String path)
  {
    JspResourceIncludeUtil.getThreadInstance().addJsFile(path);
  }

  protected void addOnLoadJsSnippet(String snippet)
  {
    JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet(snippet);
  }

  public String getListId()
  {
    return _listId;
  }

  public void setListId(String listId)
  {
    _listId = listId;
  }

  public void setEmptyMsg(String emptyMsg)
  {
    _emptyMsg = emptyMsg;
  }

  /**
   * @return the message shown for an empty list
   */
  public String getEmptyMsg()
  {
    return StringUtil.isEmpty(_emptyMsg) ? getDefaultEmptyMessage() : _emptyMsg;
  }

  /**
   * @param reorderingUrl URL that saves a new order of the items
   */
  public void setReorderingUrl(String reorderingUrl)
  {
    _reorderingUrl = reorderingUrl;
  }

  /**
   * @param reorderType label of the kind of item being reordered (for the accessible reordering)
   */
  public void setReorderType(String reorderType)
  {
    _reorderType = reorderType;
  }

  /**
   * @param contextParameters request parameters sent along with a reordering
   */
  public void setContextParameters(String contextParameters)
  {
    _contextParameters = contextParameters;
  }

  public void setMayBeNested(boolean mayBeNested)
  {
    _mayBeNested = mayBeNested;
  }

  public void setListOptionHeaderTopHtml(String html)
  {
    _listOptionHeaderTopHtml = html;
  }

  public void setListOptionHeaderBotHtml(String html)
  {
    _listOptionHeaderBotHtml = html;
  }

  public void setListActionBarTopHtml(String html)
  {
    _listActionBarTopHtml = html;
  }

  public void setListActionBarBottomHtml(String html)
  {
    _listActionBarBottomHtml = html;
  }

  public void setListOptionsRenderer(ListOptionsRenderer listOptionsRenderer)
  {
    _listOptionsRenderer = listOptionsRenderer;
  }

  /**
   * Clears the state so a pooled instance starts fresh; subclasses extend it.
   */
  protected void reset()
  {
    _listId = null;
    _emptyMsg = null;
    _reorderingUrl = null;
    _reorderType = null;
    _contextParameters = null;
    _mayBeNested = false;
    _listOptionHeaderTopHtml = null;
    _listOptionHeaderBotHtml = null;
    _listActionBarTopHtml = null;
    _listActionBarBottomHtml = null;
    _listOptionsRenderer = null;
  }
}
