package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.portal.data.PortalBranding;

/**
 * Saves and removes the brandings of the portal.
 */
public interface PortalBrandingDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "PortalBrandingDbPersister";

  /**
   * Inserts a new branding (its id is set afterwards) or updates a stored one.
   */
  void persist( PortalBranding branding ) throws ValidationException, PersistenceException;

  /**
   * Removes the branding together with its brand associations.
   */
  void deleteById( Id id ) throws PersistenceException;

  /**
   * Static accessor for the registered persister.
   */
  public static final class Default
  {
    private Default()
    {
    }

    /**
     * Fetches the persister from the database persistence manager on each call; the cast throws
     * ClassCastException if TYPE is registered to another type.
     */
    public static PortalBrandingDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (PortalBrandingDbPersister) pm.getPersister( PortalBrandingDbPersister.TYPE );
    }
  }
}
