/*
 * Turns a delegate's paging state and list URL into markup strings for the top and bottom of a
 * list, using one template for the options bar and one for the edit-paging control. Each public
 * method picks a position and calls a private helper. The helper loads the template, asks the
 * delegate for its current values, evaluates into a StringWriter and returns the text.
 */
package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.renderer.ngui.PagedRendererDelegate;

import java.io.StringWriter;

/**
 * Renders the option bars above and below a list: the pager (page links, page size, "show all")
 * and, for lists being edited, the edit-paging control.
 * Templates: list/listOptions.vm (position "top"/"bottom", showPaging, paging, listUrl,
 * limitMaxNumOfItems) and list/editPaging.vm (position, paging, listUrl).
 */
public class ListOptionsRenderer
{
  static final String OPTIONS_TEMPLATE = "list/listOptions.vm";
  static final String EDIT_PAGING_TEMPLATE = "list/editPaging.vm";

  /**
   * Not checked on construction. It is queried on every call, so output reflects its state at that
   * moment, and a null delegate fails only when something is rendered.
   */
  private final PagedRendererDelegate _delegate;

  public ListOptionsRenderer(PagedRendererDelegate delegate)
  {
    _delegate = delegate;
  }

  public String renderTop(boolean showPaging)
  {
    return renderOptions("top", showPaging);
  }

  public String renderBot(boolean showPaging)
  {
    return renderOptions("bottom", showPaging);
  }

  public String renderEditPagingTop()
  {
    return renderEditPaging("top");
  }

  /**
   * Despite the name without a suffix, this renders the bottom position, pairing with renderBot.
   */
  public String renderEditPaging()
  {
    return renderEditPaging("bottom");
  }

  private String renderOptions(String position, boolean showPaging)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(OPTIONS_TEMPLATE);
    template.setParameter("position", position);
    template.setParameter("showPaging", showPaging);
    // This may be null for an unpaged list. It is passed through as is, and whether the pager
    // shows is set separately by showPaging.
    template.setParameter("paging", _delegate.getPagedListHelper());
    template.setParameter("listUrl", _delegate.getListUrl());
    template.setParameter("limitMaxNumOfItems", _delegate.isLimitMaxNumOfItems());
    StringWriter sw = new StringWriter();
    template.evaluate(sw);
    return sw.toString();
  }

  private String renderEditPaging(String position)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(EDIT_PAGING_TEMPLATE);
    template.setParameter("position", position);
    template.setParameter("paging", _delegate.getPagedListHelper());
    template.setParameter("listUrl", _delegate.getListUrl());
    StringWriter sw = new StringWriter();
    template.evaluate(sw);
    return sw.toString();
  }
}
