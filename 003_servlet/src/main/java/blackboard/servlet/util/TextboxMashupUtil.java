package blackboard.servlet.util;

import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.data.ngui.ContextMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The mashups (tools that insert outside media, e.g. videos or slides) that the editor's mashup menu
 * offers: the enabled navigation items of the {@link #MASHUP_FAMILY} family the user may use.
 */
public final class TextboxMashupUtil
{
  /** Navigation family of the mashup tools. */
  public static final String MASHUP_FAMILY = "mashup";

  private TextboxMashupUtil()
  {
  }

  /**
   * @return one menu entry per available mashup (label, the tool's URL, its handle as id); empty when
   *         there is none
   */
  public static List<ContextMenuItem> getAvailableTextboxMashups()
  {
    List<ContextMenuItem> result = new ArrayList<ContextMenuItem>();
    List<NavigationItem> items;
    try
    {
      items = NavigationItemDbLoader.Default.getInstance().loadByFamily(MASHUP_FAMILY);
    }
    catch (PersistenceException e)
    {
      // A load failure is logged and gives an empty menu, so the page with the editor still
      // renders.
      LogServiceFactory.getInstance().logError("Could not load the mashup tools", e);
      return result;
    }
    for (NavigationItem item : items)
    {
      // Disabled tools and tools the user may not use are left out; the loaded order of the rest
      // is kept.
      if (!item.getIsEnabled())
      {
        continue;
      }
      NavigationItemControl nic = NavigationItemControl.createInstance(item);
      if (!nic.userHasAccess())
      {
        continue;
      }
      // The item's internal handle is the menu entry's id.
      result.add(new ContextMenuItem(nic.getLabel(), nic.getUrl(), item.getInternalHandle(), nic.getDescription(), null));
    }
    return result;
  }
}
