/*
 * Saves a module group by handing it, with ModuleGroupDbMap, to the base persister. Unlike the
 * brand persisters, it sets no modified date and clears no cache.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.persist.ModuleGroupDbPersister;

/**
 * Inserts or updates module_group rows.
 */
public class ModuleGroupDbPersisterImpl extends NewBaseDbPersister<ModuleGroup> implements ModuleGroupDbPersister
{
  @Override
  public void persist( ModuleGroup group ) throws ValidationException, PersistenceException
  {
    doPersist( ModuleGroupDbMap.MAP, group, null );
  }
}
