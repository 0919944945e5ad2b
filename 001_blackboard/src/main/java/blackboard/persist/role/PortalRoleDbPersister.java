/*
 * Declares the writes for institution roles, each as a pair whose second form also takes a JDBC
 * Connection. Default hands out the implementation that the database persistence manager has
 * registered under TYPE, so callers go through Default.getInstance rather than building one
 * themselves.
 */
package blackboard.persist.role;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves and removes institution (portal) roles.
 */
public interface PortalRoleDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "PortalRoleDbPersister";

  void persist( PortalRole role ) throws ValidationException, PersistenceException;

  void persist( PortalRole role, Connection con ) throws ValidationException, PersistenceException;

  void deleteById( Id id ) throws KeyNotFoundException, PersistenceException;

  void deleteById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered persister.
   */
  public static final class Default
  {
    public static PortalRoleDbPersister getInstance() throws PersistenceException
    {
      // The manager is looked up again on every call, so nothing is held here; the cast throws
      // ClassCastException if the object registered under TYPE does not implement this interface.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (PortalRoleDbPersister) pm.getPersister( PortalRoleDbPersister.TYPE );
    }
  }
}
