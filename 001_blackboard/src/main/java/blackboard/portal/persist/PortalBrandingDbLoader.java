package blackboard.portal.persist;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.portal.data.PortalBranding;

import java.util.List;

/**
 * Loads the brandings of the portal.
 */
public interface PortalBrandingDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "PortalBrandingDbLoader";

  /** @throws KeyNotFoundException when no branding has the id */
  PortalBranding loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  /** @return every branding, ordered by virtual host */
  List<PortalBranding> loadAll() throws PersistenceException;

  /** @return the brandings that use the theme */
  List<PortalBranding> loadByThemeId( Id themeId ) throws PersistenceException;

  /** @throws KeyNotFoundException when no branding is the default */
  PortalBranding loadDefault() throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    private Default()
    {
    }

    /**
     * Fetches the loader from the database persistence manager on each call; the cast throws
     * ClassCastException if TYPE is registered to another type.
     */
    public static PortalBrandingDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (PortalBrandingDbLoader) pm.getLoader( PortalBrandingDbLoader.TYPE );
    }
  }
}
