package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.portal.data.BrandAssociation;

/**
 * Saves and removes brand associations.
 */
public interface BrandAssociationDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "BrandAssociationDbPersister";

  /**
   * Inserts a new association (its id is set afterwards) or updates a stored one.
   */
  void persist( BrandAssociation association ) throws ValidationException, PersistenceException;

  /**
   * The implementation drops the loader's cached associations afterwards, whether or not the
   * delete succeeds.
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
     * Looks the persister up on each call; the cast throws ClassCastException if TYPE is
     * registered to another type.
     */
    public static BrandAssociationDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (BrandAssociationDbPersister) pm.getPersister( BrandAssociationDbPersister.TYPE );
    }
  }
}
