package blackboard.servlet.renderer.ngui;

import blackboard.servlet.data.ngui.ContextMenuItem;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders a context menu: the link that opens it and its entries. The entries are either given, or
 * fetched by the page script from a generator URL when the menu opens (the context parameters are
 * sent along). An order (comma separated entry ids) puts the named entries first, in that order.
 * Template: contextmenu/contextMenu.vm (items, linkTitle, menuGeneratorUrl, menuId,
 * contextParameters, alignRight).
 */
public class ContextMenuRenderer extends BaseRenderer
{
  static final String TEMPLATE = "contextmenu/contextMenu.vm";

  private final List<ContextMenuItem> _items;
  private final String _linkTitle;
  private final String _menuGeneratorUrl;
  private final String _menuId;
  private final String _contextParameters;
  private final String _itemOrder;
  private final boolean _alignRight;

  public ContextMenuRenderer(List<ContextMenuItem> items, String linkTitle, String menuGeneratorUrl, String menuId,
                             String contextParameters, String itemOrder, boolean alignRight)
  {
    // Null items become an empty list, so ordering and the template need no null check.
    _items = items == null ? Collections.<ContextMenuItem> emptyList() : items;
    _linkTitle = linkTitle;
    _menuGeneratorUrl = menuGeneratorUrl;
    _menuId = menuId;
    _contextParameters = contextParameters;
    _itemOrder = itemOrder;
    _alignRight = alignRight;
  }

  /**
   * @return the entries, the ones named by the order first (in that order), then the others as given
   */
  public List<ContextMenuItem> getOrderedItems()
  {
    // With no order (null or blank), the entries come back as the very list given.
    if (_itemOrder == null || _itemOrder.trim().isEmpty())
    {
      return _items;
    }
    Map<String, ContextMenuItem> rest = new LinkedHashMap<String, ContextMenuItem>();
    List<ContextMenuItem> unnamed = new ArrayList<ContextMenuItem>();
    for (ContextMenuItem item : _items)
    {
      // Entries with no id, and later entries repeating an id, cannot be named by the order. They
      // go last, in the order given.
      if (item.getId() == null || rest.containsKey(item.getId()))
      {
        unnamed.add(item);
      }
      else
      {
        rest.put(item.getId(), item);
      }
    }
    List<ContextMenuItem> result = new ArrayList<ContextMenuItem>(_items.size());
    for (String id : _itemOrder.split(","))
    {
      // Ids are trimmed. Unknown ids, and an id named twice, find nothing and are skipped.
      ContextMenuItem item = rest.remove(id.trim());
      if (item != null)
      {
        result.add(item);
      }
    }
    // Example: entries a, b, c, d with order "c, x, a" give c, a, b, d.
    result.addAll(rest.values());
    result.addAll(unnamed);
    return result;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    // Ordered anew on each render.
    template.setParameter("items", getOrderedItems());
    template.setParameter("linkTitle", _linkTitle);
    template.setParameter("menuGeneratorUrl", _menuGeneratorUrl);
    template.setParameter("menuId", _menuId);
    template.setParameter("contextParameters", _contextParameters);
    template.setParameter("alignRight", _alignRight);
    template.evaluate(w);
  }
}
