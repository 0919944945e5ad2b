/*
 * Implements the system role loader with SimpleSelectQuery on SystemRoleDbMap. loadByIdentifier
 * filters on Identifier (column system_role) and returns one role through loadObject. loadAll
 * selects every row through loadList.
 */
package blackboard.platform.security.persist.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.persist.SystemRoleDbLoader;

import java.util.List;

/**
 * Loads system roles from system_roles.
 */
public class SystemRoleDbLoaderImpl extends NewBaseDbLoader<SystemRole> implements SystemRoleDbLoader
{
  @Override
  public SystemRole loadByIdentifier(String identifier) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(SystemRoleDbMap.MAP);
    query.addWhere("Identifier", identifier);
    return loadObject(query, null);
  }

  @Override
  public List<SystemRole> loadAll() throws PersistenceException
  {
    // No order is added, so roles come back in whatever order the database returns them.
    return loadList(new SimpleSelectQuery(SystemRoleDbMap.MAP), null);
  }
}
