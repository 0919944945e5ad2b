package blackboard.servlet.renderer.ngui.contentlist;

import blackboard.servlet.data.ngui.ContentListItem;
import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.ngui.contentlist.ContentListTag;

/**
 * Makes the renderers of the items of a content list. Each display mode has its template:
 * contentlist/item_iconAndText.vm, contentlist/item_text.vm, contentlist/item_icon.vm (parameters
 * item, type, reorderable, displayIndividualContent).
 */
public final class ContentListItemRendererFactory
{
  private ContentListItemRendererFactory()
  {
  }

  /**
   * @param displayMode how the list shows its items
   * @param type what the items are (content items, staff information)
   * @param item the item
   * @param reorderable true when the item can be dragged to another place
   * @param displayIndividualContent true when the list shows this single item
   * @return the item's renderer
   */
  public static Renderer getContentListItemRenderer(final ContentListTag.DisplayMode displayMode,
                                                    final ContentListTag.Type type, final ContentListItem item,
                                                    final boolean reorderable, final boolean displayIndividualContent)
  {
    // The template name comes from the enum constant's name: the iconAndText mode gives
    // contentlist/item_iconAndText.vm. Renaming a constant needs a matching template. A null
    // displayMode throws here, when the renderer is made.
    final String templateName = "contentlist/item_" + displayMode.name() + ".vm";
    // The template loads only when the returned renderer renders. The item is captured by
    // reference, so changes made to it before then show.
    return w -> {
      RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(templateName);
      template.setParameter("item", item);
      // The type is passed by name. A null type throws only at render time.
      template.setParameter("type", type.name());
      template.setParameter("reorderable", reorderable);
      template.setParameter("displayIndividualContent", displayIndividualContent);
      template.evaluate(w);
    };
  }
}
