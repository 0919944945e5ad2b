package blackboard.platform.security.persist;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.security.SystemRole;

import java.util.List;

/**
 * Loads {@link SystemRole}s (table system_roles).
 */
public interface SystemRoleDbLoader extends Loader
{
  /** Type name under which the persistence manager finds the implementation. */
  String TYPE = "SystemRoleDbLoader";

  /**
   * @return the role with the identifier (e.g. "Z" for the system administrator)
   * @throws KeyNotFoundException when there is no such role
   */
  SystemRole loadByIdentifier(String identifier) throws KeyNotFoundException, PersistenceException;

  /**
   * @return all system roles
   */
  List<SystemRole> loadAll() throws PersistenceException;

  /**
   * Returns the loader the persistence manager is configured with.
   */
  final class Default
  {
    /**
     * Holder for getInstance only; never instantiated.
     */
    private Default()
    {
    }

    /**
     * Looks the loader up by TYPE on every call. The registered loader must implement this
     * interface, or the cast fails.
     */
    public static SystemRoleDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (SystemRoleDbLoader) pm.getLoader(TYPE);
    }
  }
}
