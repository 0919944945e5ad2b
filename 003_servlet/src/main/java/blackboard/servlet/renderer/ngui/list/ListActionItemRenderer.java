/*
 * Wraps one ListActionItem and, on each render, evaluates the item template with that item as its
 * only parameter. ListActionBarRenderer renders it to a string among the bar's controls.
 */
package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.data.ngui.ListActionItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders one button of a list's action bar.
 * Template: list/listActionItem.vm (item).
 */
public class ListActionItemRenderer extends BaseRenderer
{
  static final String TEMPLATE = "list/listActionItem.vm";

  private final ListActionItem _item;

  public ListActionItemRenderer(ListActionItem item)
  {
    // Stored as given. A null item is not rejected and reaches the template as null.
    _item = item;
  }

  public ListActionItem getItem()
  {
    return _item;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("item", _item);
    template.evaluate(w);
  }
}
