package blackboard.platform.navigation.tab;

import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;

import java.util.List;

/**
 * Reads the portal's tabs.
 */
public interface TabManager
{
  /**
   * @throws KeyNotFoundException when there is no such tab
   */
  Tab loadById(Id tabId) throws KeyNotFoundException;

  /**
   * @return every tab, in display order
   */
  List<Tab> loadAll();
}
