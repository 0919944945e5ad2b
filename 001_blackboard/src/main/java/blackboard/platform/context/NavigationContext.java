package blackboard.platform.context;

import blackboard.data.navigation.NavigationItem;
import blackboard.persist.Id;
import blackboard.platform.workctx.WorkContextInfo;

import java.util.List;

/**
 * Where in the user interface a context is.
 */
public interface NavigationContext
{
  /** @return the navigation items from the top of the interface to the current page */
  List<NavigationItem> getNavigationBridgeList();

  /** @return the id of the current tab, or {@link Id#UNSET_ID} */
  Id getTabId();

  /** @return the id of the current tab's tab group, or {@link Id#UNSET_ID} */
  Id getTabTabGroupId();

  /** @return the work context (institutional-hierarchy node) the user works in, or null */
  WorkContextInfo getWorkContext();
}
