package blackboard.persist.navigation.impl;

import blackboard.data.navigation.TabTabGroup;
import blackboard.persist.dao.impl.SimpleDAO;

/**
 * Reads and writes the placements of tabs in tab groups (table tab_tab_group).
 */
public final class TabTabGroupDAO extends SimpleDAO<TabTabGroup>
{
  private TabTabGroupDAO()
  {
    super(TabTabGroup.class);
  }

  public static TabTabGroupDAO get()
  {
    // Each call builds a new DAO; there is no shared instance here.
    return new TabTabGroupDAO();
  }
}
