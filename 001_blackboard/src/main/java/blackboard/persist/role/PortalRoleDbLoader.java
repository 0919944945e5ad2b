package blackboard.persist.role;

import blackboard.base.BbList;
import blackboard.data.role.PortalRole;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.CachingLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for portal roles. Most lookups in the implementation are cached in CoreCache under this
 * loader's TYPE, so callers may get back a shared instance; refreshCache clears those entries.
 */
@PublicAPI
public interface PortalRoleDbLoader extends CachingLoader
{
  /**
   * Key under which the persistence manager registers this loader. Default.getInstance looks it up
   * by this string, so both must stay equal.
   */
  public final static String TYPE = "PortalRoleDbLoader";


  /**
   * @param id - existing portal role id
   * @return An instance of the PortalRole
   * @throws KeyNotFoundException PersistenceException
   */
  public PortalRole loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * @param id - existing portal role id
   * @param con connection to use
   * @return An instance of the PortalRole
   * @throws KeyNotFoundException PersistenceException
   */
  public PortalRole loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * @param roleId - existing portal role roleId (String)
   * @return An instance of the PortalRole
   *
   * @throws KeyNotFoundException PersistenceException
   */
  public PortalRole loadByRoleId(String roleId) throws KeyNotFoundException, PersistenceException;

  /**
   * @param roleId - existing portal role roleId (String)
   * @param con connection to use
   * @return An instance of the PortalRole
   *
   * @throws KeyNotFoundException PersistenceException
   */
  public PortalRole loadByRoleId(String roleId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the role by its role name.
   *
   * @param name - existing portal role name
   * @return An instance of the PortalRole
   *
   * @throws KeyNotFoundException PersistenceException
   */
  public PortalRole loadByRoleName(String name) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the role by its role name.
   *
   * @param name - existing portal role name
   * @param con - connection to use
   * @return An instance of the PortalRole
   *
   * @throws KeyNotFoundException PersistenceException
   */
  public PortalRole loadByRoleName(String name, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all removable roles.
   *
   * @return A list of roles that can be deleted.
   * @throws PersistenceException
   */
  public BbList<PortalRole> loadRemovable() throws PersistenceException;

  /**
   * Loads all removable roles.
   * @param con - connection to use
   * @return A list of roles that can be deleted.
   * @throws PersistenceException
   */
  public BbList<PortalRole> loadRemovable(Connection con) throws PersistenceException;

  /**
   *
   * @param userId id of the Id of a user of interest
   * @return the primary PortalRole
   * @throws PersistenceException
   */
  public PortalRole loadPrimaryRoleByUserId(Id userId) throws PersistenceException;


  /**
   *
   * @param userId id of the Id of a user of interest
   * @param con connection to use.
   * @return the primary PortalRole
   * @throws PersistenceException
   */
  public PortalRole loadPrimaryRoleByUserId(Id userId, Connection con) throws PersistenceException;

  /**
   * Loads all secondary roles of the user
   * @param userId id of the user of interest
   * @return list of secondary PortalRoles
   * @throws PersistenceException
   */
  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId) throws PersistenceException;

  /**
   * Loads all secondary roles of the user
   * @param userId id of the user of interest
   * @param con connection to use
   * @return list of secondary PortalRoles
   * @throws PersistenceException
   */
  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId, Connection con) throws PersistenceException;


  /**
   * Loads disabled secondary roles of the user
   * Admin flag that, when true, returns the disabled secondary roles for a user
   * @param userId id of the user of interest
   * @return list of disabled secondary PortalRoles
   * @throws PersistenceException
   */
  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId, boolean disableSecondaryRolesFlag, Connection con) throws PersistenceException;


  /**
   * Loads disabled secondary roles of the user
   * Admin flag that, when true, returns the disabled secondary roles for a user
   *
   * @param userId id of the user of interest
   * @param disableSecondaryRolesFlag if boolean flag
   * @return list of disabled secondary PortalRoles
   * @throws PersistenceException
   */
  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId, boolean disableSecondaryRolesFlag) throws PersistenceException;


  /**
   * Loads all primary/secondary roles of the user
   * @param userId id of the user of interest
   * @param con connection to use
   * @return list of primary and secondary PortalRoles
   * @throws PersistenceException
   */
  public BbList<PortalRole> loadAllByUserId(Id userId, Connection con) throws PersistenceException;

  /**
   * Loads all primary/secondary roles of the user
   * @param userId id of the user of interest
   * @return list of primary and secondary PortalRoles
   * @throws PersistenceException
   */
  public BbList<PortalRole> loadAllByUserId(Id userId) throws PersistenceException;

  /**
   * @return returns all roles as a list
   * @throws PersistenceException
   */
  public BbList<PortalRole> loadAll() throws PersistenceException;

  /**
   * @param con connection to use
   * @return returns all roles as a list
   * @throws PersistenceException
   */  public BbList<PortalRole> loadAll(Connection con) throws PersistenceException;

  /**
   * Fetches roles based upon the search criteria.
   *
   * @param search Search object that specifies the criteria to use in the search.
   * @return   List of filtered PortalRole
   * @throws blackboard.persist.PersistenceException
   *
   */
  public List<PortalRole> loadByPortalRoleSearch(PortalRoleSearch search) throws PersistenceException;

  /**
   * Loads all available portal roles.
   *
   * @return List of available roles
   * @throws blackboard.persist.PersistenceException
   *
   */
  public BbList<PortalRole> loadAvailableRolesAll() throws PersistenceException;

  /**
   * Loads all available portal roles.
   *
   * @param con connection to use
   * @return List of available roles
   * @throws blackboard.persist.PersistenceException
   *
   */
  public BbList<PortalRole> loadAvailableRolesAll(Connection con) throws PersistenceException;

  /**
   * Loads the default role (Represents the default "Student" portal role.)
   * @return  default PortalRole
   * @throws blackboard.persist.PersistenceException
   */
  public PortalRole loadDefault() throws PersistenceException;

  /**
   * Loads the default role (Represents the default "Student" portal role.)
   * @param con connection to use
   * @return  default PortalRole
   * @throws blackboard.persist.PersistenceException
   */
  public PortalRole loadDefault(Connection con) throws PersistenceException;

  /**
   * Static accessor for the registered loader, so callers need not reach the persistence manager
   * themselves.
   */
  public static final class Default
  {
    /**
     * Looks the loader up on every call instead of holding it. A PersistenceException from the
     * manager passes straight to the caller.
     */
    public static PortalRoleDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast only holds if the object registered under TYPE implements this interface;
      // anything else fails with ClassCastException.
      return (PortalRoleDbLoader) pm.getLoader(PortalRoleDbLoader.TYPE);
    }
  }
}
