package blackboard.servlet.data;

import blackboard.base.IMultiFactory;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.servlet.data.ngui.ContextMenuItem;

import java.util.Collection;

/**
 * Context menu entries that the accessibility integration (Ally) adds to a content item with a single
 * attached file (e.g. "alternative formats"). Implementations are extensions of
 * {@link #EXTENSION_POINT}.
 */
public interface AxContextMenu
{
  /** Id of the extension point. */
  String EXTENSION_POINT = "blackboard.platform.axContextMenu";

  /** All registered menus. */
  IMultiFactory<AxContextMenu> Factory = ExtensionIFactory.getMultiFactory(AxContextMenu.class, EXTENSION_POINT, true);

  /**
   * @param xythosId content system id of the item's file
   * @return the entries for the file
   */
  Collection<ContextMenuItem> getMenuItems(String xythosId);
}
