package blackboard.servlet.tags.ngui.list;

import blackboard.servlet.renderer.ngui.PagedRendererDelegate;
import blackboard.servlet.renderer.ngui.list.ListOptionsRenderer;
import blackboard.servlet.tags.ngui.container.BaseListContainerTag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Gives the enclosing list its option bars (pager, page size). The list must be a paged list
 * ({@link PagedRendererDelegate}).
 */
public class ListOptionsTag extends TagSupport
{
  private static final long serialVersionUID = 1L;

  /**
   * @return the renderer of the option bars of the list
   */
  public ListOptionsRenderer getRenderer(PagedRendererDelegate list)
  {
    // Overridable so a subclass can give the list other option bars.
    return new ListOptionsRenderer(list);
  }

  @Override
  public int doEndTag() throws JspException
  {
    // Gives null without a list container; instanceof is false for null, so a missing container
    // and one that is not paged end in the same exception.
    BaseListContainerTag container = (BaseListContainerTag) findAncestorWithClass(this, BaseListContainerTag.class);
    if (!(container instanceof PagedRendererDelegate))
    {
      throw new JspTagException("ListOptionsTag must be inside a paged list");
    }
    // This tag writes nothing itself; the container renders the option bars.
    container.setListOptionsRenderer(getRenderer((PagedRendererDelegate) container));
    return EVAL_PAGE;
  }
}
