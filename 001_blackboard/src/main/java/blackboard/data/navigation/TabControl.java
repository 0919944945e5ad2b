package blackboard.data.navigation;

import blackboard.persist.PersistenceException;
import blackboard.util.StringUtil;

/**
 * A portal tab together with the navigation item it opens, for rendering links to the tab.
 */
public class TabControl
{
  private final Tab _tab;
  private final NavigationItemControl _navItem;

  private TabControl(Tab tab, NavigationItemControl navItem)
  {
    _tab = tab;
    _navItem = navItem;
  }

  /**
   * @param tab the tab
   * @return the tab with its navigation item loaded (none when the tab names no item)
   * @throws PersistenceException when the tab's navigation item cannot be loaded
   */
  public static TabControl createInstance(Tab tab) throws PersistenceException
  {
    // A tab without a handle gets no item. A handle that names no item throws rather than yielding
    // a tab without one.
    NavigationItemControl nic = StringUtil.isEmpty(tab.getNavigationItemHandle()) ? null
        : NavigationItemControl.createInstance(tab.getNavigationItemHandle());
    return new TabControl(tab, nic);
  }

  public Tab getTab()
  {
    return _tab;
  }

  /**
   * @return the tab's label; the navigation item's label when the tab has none
   */
  public String getLabel()
  {
    // With no item to fall back on, the tab's own label is returned even when it is empty or null.
    if (StringUtil.notEmpty(_tab.getLabel()) || _navItem == null)
    {
      return _tab.getLabel();
    }
    return _navItem.getLabel();
  }

  /**
   * @return the URL that opens the tab (its navigation item's), or an empty string when it has none
   */
  public String getUrl()
  {
    // A tab without an item links nowhere, so the result is "" rather than null.
    return _navItem == null ? "" : _navItem.getUrl();
  }
}
