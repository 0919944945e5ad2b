package blackboard.portal.persist;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.portal.data.BrandAssociation;

import java.util.List;

/**
 * Loads the brand associations: which branding is shown for which host name and institution role.
 * The associations are few and read on every page, so the loader keeps them in memory until
 * {@link #refreshCache()}.
 */
public interface BrandAssociationDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "BrandAssociationDbLoader";

  /** @throws KeyNotFoundException when no association has the id */
  BrandAssociation loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  /** @return every association */
  List<BrandAssociation> loadAll() throws PersistenceException;

  /**
   * Loads the association of a branding (the host name and role it is shown for).
   *
   * @param portalBrandingId the branding
   * @throws KeyNotFoundException when the branding has no association
   */
  BrandAssociation loadByVirtualHost( Id portalBrandingId ) throws KeyNotFoundException, PersistenceException;

  /**
   * @throws KeyNotFoundException when no association is for both the host name and the role
   */
  BrandAssociation loadByHostAndRoleId( String hostName, Id portalRoleId ) throws KeyNotFoundException,
      PersistenceException;

  /**
   * @return the associations for the host name that apply to all roles (no role set)
   */
  List<BrandAssociation> loadByHostNameWithNullRole( String hostName ) throws PersistenceException;

  /**
   * Drops the associations kept in memory; the next load reads the database.
   */
  void refreshCache();

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    /**
     * Holds only the static accessor, so it is never instantiated.
     */
    private Default()
    {
    }

    /**
     * Looks the loader up on each call; the cast throws ClassCastException if TYPE is registered
     * to another type.
     */
    public static BrandAssociationDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cached list lives in the loader instance, so refreshCache reaches every caller only
      // while the manager returns that same instance.
      return (BrandAssociationDbLoader) pm.getLoader( BrandAssociationDbLoader.TYPE );
    }
  }
}
