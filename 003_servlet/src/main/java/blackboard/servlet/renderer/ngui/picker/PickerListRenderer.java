package blackboard.servlet.renderer.ngui.picker;

import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;
import java.util.Collections;
import java.util.List;

/**
 * Renders the list of a list-based picker: a row for each picked item, or the empty message.
 * Template: picker/pickerList.vm (listId, items, itemClassName, emptyMsg).
 */
public class PickerListRenderer extends BaseRenderer
{
  static final String TEMPLATE = "picker/pickerList.vm";

  private final String _listId;
  /**
   * Typed as any list, so pickers of any item class can share this renderer.
   */
  private final List<?> _items;
  private final String _itemClassName;
  private final String _emptyMsg;

  /**
   * @param listId id of the list's element
   * @param items the picked items, in order
   * @param itemClassName class of the items (tells the template which row layout to use)
   * @param emptyMsg message shown when there is no item
   */
  public PickerListRenderer(String listId, List<?> items, String itemClassName, String emptyMsg)
  {
    _listId = listId;
    // A null list becomes an empty one, so getItems and the template never see null.
    _items = items == null ? Collections.emptyList() : items;
    _itemClassName = itemClassName;
    _emptyMsg = emptyMsg;
  }

  public String getListId()
  {
    return _listId;
  }

  public List<?> getItems()
  {
    return _items;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
    template.setParameter("listId", _listId);
    template.setParameter("items", _items);
    template.setParameter("itemClassName", _itemClassName);
    template.setParameter("emptyMsg", _emptyMsg);
    template.evaluate(w);
  }
}
