/*
 * Builds a Renderer for a whole content list from its settings and already-made pieces. Nothing is
 * rendered when the factory method is called. Each time the returned renderer runs, it turns every
 * item renderer into markup and evaluates one template with that markup and the caller's header,
 * action bar and paging HTML. Those HTML strings arrive already rendered and are passed through
 * untouched.
 */
package blackboard.servlet.renderer.ngui.contentlist;

import blackboard.servlet.renderer.Renderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.ngui.contentlist.ContentListTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Makes the renderer of a whole content list: its option bars and action bars around the items (each
 * rendered by its item renderer), or the empty message.
 * Template: contentlist/contentList.vm (listId, displayMode, type, items: the items' markup,
 * reorderable, reorderType, emptyMsg, listItemsMap, displayIndividualContent,
 * listOptionHeaderTopHtml, listOptionHeaderBotHtml, listActionBarTopHtml, listActionBarBottomHtml,
 * enablePaging, pagingTopHtml, pagingBottomHtml, editPagingHtml, editPagingTopHtml, cssClass).
 */
public final class ContentListRendererFactory
{
  static final String TEMPLATE = "contentlist/contentList.vm";

  private ContentListRendererFactory()
  {
  }

  public static Renderer getContentListRenderer(final String listId, final ContentListTag.DisplayMode displayMode,
                                                final ContentListTag.Type type, final List<Renderer> itemRenderers,
                                                final boolean reorderable, final String reorderType,
                                                final String emptyMsg, final Map<String, String> listItemsMap,
                                                final boolean displayIndividualContent,
                                                final String listOptionHeaderTopHtml,
                                                final String listOptionHeaderBotHtml, final String listActionBarTopHtml,
                                                final String listActionBarBottomHtml, final boolean enablePaging,
                                                final String pagingTopHtml, final String pagingBottomHtml,
                                                final String editPagingHtml, final String editPagingTopHtml,
                                                final String cssClass)
  {
    // Each run rebuilds the items' markup and reloads the template, so rendering the returned
    // renderer twice renders every item twice. The lists and map it captured are read only at that
    // moment.
    return w -> {
      List<String> items = new ArrayList<String>();
      // A null item list is treated as empty, so the template gets an empty list rather than null.
      for (Renderer r : itemRenderers == null ? Collections.<Renderer> emptyList() : itemRenderers)
      {
        // Items are rendered to strings in list order before the list template is loaded. If one
        // item renderer fails, the whole render stops before this template writes anything.
        items.add(r.render());
      }
      RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(TEMPLATE);
      template.setParameter("listId", listId);
      // Enums reach the template as their constant names, the same names the item factory builds
      // template paths from. A null displayMode or type throws NullPointerException here at render
      // time, not when the factory is called.
      template.setParameter("displayMode", displayMode.name());
      template.setParameter("type", type.name());
      template.setParameter("items", items);
      template.setParameter("reorderable", reorderable);
      template.setParameter("reorderType", reorderType);
      template.setParameter("emptyMsg", emptyMsg);
      template.setParameter("listItemsMap", listItemsMap);
      template.setParameter("displayIndividualContent", displayIndividualContent);
      template.setParameter("listOptionHeaderTopHtml", listOptionHeaderTopHtml);
      template.setParameter("listOptionHeaderBotHtml", listOptionHeaderBotHtml);
      template.setParameter("listActionBarTopHtml", listActionBarTopHtml);
      template.setParameter("listActionBarBottomHtml", listActionBarBottomHtml);
      // Nothing here combines this flag with the paging strings; both reach the template exactly
      // as given.
      template.setParameter("enablePaging", enablePaging);
      template.setParameter("pagingTopHtml", pagingTopHtml);
      template.setParameter("pagingBottomHtml", pagingBottomHtml);
      template.setParameter("editPagingHtml", editPagingHtml);
      template.setParameter("editPagingTopHtml", editPagingTopHtml);
      template.setParameter("cssClass", cssClass);
      template.evaluate(w);
    };
  }
}
