package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.NavigationItemDbPersister;

import java.sql.Connection;

/**
 * Writes navigation items to the navigation_item table. Callers refresh the navigation item loader
 * afterwards, since it caches the items.
 */
public class NavigationItemDbPersisterImpl extends NewBaseDbPersister<NavigationItem> implements NavigationItemDbPersister
{
  public void persist(NavigationItem item) throws ValidationException, PersistenceException
  {
    // Without a connection, null is passed on.
    persist(item, null);
  }

  public void persist(NavigationItem item, Connection con) throws ValidationException, PersistenceException
  {
    // Nothing here touches NavigationCache. Cached items remain until the loader's cache is
    // refreshed.
    super.doPersist(NavigationItemDbMap.MAP, item, con);
  }
}
