/*
 * Reads one portal_modules row, selected by its key, into a Module through ModuleDbMap.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.Module;
import blackboard.portal.persist.ModuleDbLoader;

/**
 * Loads portal modules from the portal_modules table.
 */
public class ModuleDbLoaderImpl extends NewBaseDbLoader<Module> implements ModuleDbLoader
{
  @Override
  public Module loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( ModuleDbMap.MAP );
    // The filter uses the mapping name "id", which ModuleDbMap binds to pk1, so a rename in the
    // map must be made here too.
    query.addWhere( "id", id );
    return loadObject( query, null );
  }
}
