/*
 * Implements the institution role persister. Each write checks a PersistPermission, then runs
 * through NewBaseDbPersister with PortalRoleDbMap, and then clears both the loader's role cache
 * and UserPortalRoleCache. The one-argument overloads pass a null Connection to the two-argument
 * ones.
 */
package blackboard.persist.role.impl;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.role.PortalRoleDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

/**
 * Writes institution_roles rows through {@link PortalRoleDbMap} and drops the cached roles after each
 * write; a role that is not removable cannot be deleted.
 */
public class PortalRoleDbPersisterImpl extends NewBaseDbPersister<PortalRole> implements PortalRoleDbPersister
{
  /**
   * Built once per instance and checked at the start of every call, before any SQL is issued.
   */
  private final PersistPermission _persistPermission = new PersistPermission( "PortalRole", "persist" );
  private final PersistPermission _deletePermission = new PersistPermission( "PortalRole", "delete" );

  @Override
  public void persist( PortalRole role ) throws ValidationException, PersistenceException
  {
    persist( role, null );
  }

  @Override
  public void persist( PortalRole role, Connection con ) throws ValidationException, PersistenceException
  {
    SecurityUtil.checkPermission( _persistPermission );
    doPersist( PortalRoleDbMap.MAP, role, con );
    // Caches are cleared only after doPersist returns; if it throws, they are left untouched.
    flushCaches();
  }

  @Override
  public void deleteById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    deleteById( id, null );
  }

  @Override
  public void deleteById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission( _deletePermission );
    DeleteQuery query = new DeleteQuery( PortalRoleDbMap.MAP );
    query.getCriteria().add( query.getCriteria().equal( "id", id ) );
    // A row matches only if its removable_ind is true, so a non-removable role, like an unknown
    // id, matches no row and is left in place.
    query.getCriteria().add( query.getCriteria().equal( "IsRemovable", Boolean.TRUE ) );
    runQuery( query, con );
    flushCaches();
  }

  /**
   * Roles are cached by the loader and per user; both drop their entries after a write.
   */
  private void flushCaches() throws PersistenceException
  {
    PortalRoleDbLoader.Default.getInstance().refreshCache();
    // flushAll clears every user's entry, because any user holding the changed role may have it
    // cached.
    UserPortalRoleCache.getInstance().flushAll();
  }
}
