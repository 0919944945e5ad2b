package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.NavigationApplicationDbPersister;

/**
 * Writes navigation applications (tools) to navigation_application with plain INSERT and UPDATE
 * statements (the key comes from navigation_application_seq).
 */
public class NavigationApplicationDbPersisterImpl extends NewBaseDbPersister<NavigationApplication> implements
    NavigationApplicationDbPersister
{
  public NavigationApplicationDbPersisterImpl()
  {
    super(false);
  }

  @Override
  public void persist(NavigationApplication app) throws ValidationException, PersistenceException
  {
    // The same map serves the loader, so a column added to the map is both written here and read
    // there.
    super.doPersist(NavigationApplicationDbMap.MAP, app, null);
  }
}
