/*
 * Reads tabs through a SimpleDAO bound to the Tab class: single loads pass straight to it, while
 * the full list is copied and sorted by position.
 */
package blackboard.platform.navigation.tab.impl;

import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.platform.navigation.tab.TabManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the tabs from the tab table through their mapping.
 */
public class TabManagerImpl implements TabManager
{
  private final SimpleDAO<Tab> _dao = new SimpleDAO<Tab>(Tab.class);

  @Override
  public Tab loadById(Id tabId) throws KeyNotFoundException
  {
    return _dao.loadById(tabId);
  }

  @Override
  public List<Tab> loadAll()
  {
    List<Tab> tabs = new ArrayList<Tab>(_dao.loadAll());
    // List.sort is stable, so tabs sharing a position keep the order the DAO returned them in.
    tabs.sort(Comparator.comparingInt(Tab::getPosition));
    return tabs;
  }
}
