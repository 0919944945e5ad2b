package blackboard.portal.persist;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.portal.data.ModuleGroup;

/**
 * Loads the module groups of institution roles.
 */
public interface ModuleGroupDbLoader extends Loader
{
  /**
   * Key under which the persistence manager registers this loader; getInstance casts whatever is
   * registered under it.
   */
  public static final String TYPE = "ModuleGroupDbLoader";

  /**
   * @return the module group of the given institution role
   * @throws KeyNotFoundException if the role has no module group
   */
  ModuleGroup loadByPortalRoleId( Id portalRoleId ) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    private Default()
    {
    }

    /**
     * Looks the loader up on each call rather than keeping it, so it reflects the current
     * registration.
     */
    public static ModuleGroupDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (ModuleGroupDbLoader) pm.getLoader( ModuleGroupDbLoader.TYPE );
    }
  }
}
