package blackboard.servlet.renderer.ngui;

import blackboard.servlet.data.ngui.ContextMenuItem;

import java.util.List;

/**
 * Makes context menu renderers.
 */
public final class ContextMenuRendererFactory
{
  /** The kinds of context menu. */
  public enum Type
  {
    /** The standard drop-down menu opened from a chevron link. */
    DEFAULT_CONTEXT_MENU
  }

  /**
   * Only static methods; no instances.
   */
  private ContextMenuRendererFactory()
  {
  }

  /**
   * @param type the kind of menu
   * @param items the entries, or null when the generator URL supplies them
   * @param linkTitle title of the link that opens the menu
   * @param menuGeneratorUrl URL that answers the entries when the menu opens, or null
   * @param menuId id of the menu's element, or null for a generated one
   * @param contextParameters request parameters sent to the generator URL
   * @param itemOrder comma separated entry ids to list first, or null
   * @param alignRight true to open the menu towards the left of its link
   * @return the renderer
   */
  public static ContextMenuRenderer getContextMenuRenderer(Type type, List<ContextMenuItem> items, String linkTitle,
                                                           String menuGeneratorUrl, String menuId,
                                                           String contextParameters, String itemOrder,
                                                           boolean alignRight)
  {
    // A null type throws a NullPointerException here, since a switch on a null enum does.
    switch (type)
    {
      case DEFAULT_CONTEXT_MENU:
        return new ContextMenuRenderer(items, linkTitle, menuGeneratorUrl, menuId, contextParameters, itemOrder,
                                       alignRight);
      default:
        // Reached only by a constant that has no case above; the exception makes it fail at once
        // rather than return null.
        throw new IllegalArgumentException("Unknown context menu type " + type);
    }
  }
}
