/*
 * Finds the module_group row of one institution role through ModuleGroupDbMap and returns it as a
 * ModuleGroup.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.persist.ModuleGroupDbLoader;

/**
 * Loads module groups from the module_group table.
 */
public class ModuleGroupDbLoaderImpl extends NewBaseDbLoader<ModuleGroup> implements ModuleGroupDbLoader
{
  @Override
  public ModuleGroup loadByPortalRoleId( Id portalRoleId ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ModuleGroupDbMap.MAP );
    // ModuleGroupDbMap resolves the mapping name PortalRoleId to institution_roles_pk1, so
    // renaming it on either side breaks this filter.
    query.addWhere( "PortalRoleId", portalRoleId );
    return loadObject( query, null );
  }
}
