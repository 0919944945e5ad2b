/*
 * Holds a menu's title and its actions and, on render, gives both to the menu template, which
 * draws them as one control. It goes into a list action bar the same way a single button does, by
 * being rendered to a string.
 */
package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.data.ngui.ListActionItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.Collections;
import java.util.List;

/**
 * Renders a drop-down menu of a list's action bar: a titled button that opens several actions.
 * Template: list/listActionMenu.vm (title, items).
 */
public class ListActionMenuRenderer extends BaseRenderer
{
  static final String TEMPLATE = "list/listActionMenu.vm";

  private final String _title;
  private final List<ListActionItem> _items;

  public ListActionMenuRenderer(String title, List<ListActionItem> items)
  {
    _title = title;
    // A null action list becomes empty, so getItems and the template never see null. A given list
    // is kept by reference, not copied. The title is not checked.
    _items = items == null ? Collections.<ListActionItem> emptyList() : items;
  }

  public String getTitle()
  {
    return _title;
  }

  public List<ListActionItem> getItems()
  {
    return _items;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("title", _title);
    template.setParameter("items", _items);
    template.evaluate(w);
  }
}
