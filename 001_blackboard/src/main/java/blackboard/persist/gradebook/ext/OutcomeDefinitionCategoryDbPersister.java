package blackboard.persist.gradebook.ext;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Persister for gradebook categories in the old gradebook API (outcome definition categories).
 */
public interface OutcomeDefinitionCategoryDbPersister extends Persister
{
  /** The string id of this persister. */
  public static final String TYPE = "OutcomeDefinitionCategoryDbPersister";

  /**
   * Inserts a new category or updates a stored one.
   */
  void persist( OutcomeDefinitionCategory category ) throws ValidationException, PersistenceException;

  /**
   * The same as above, on a connection the caller already holds.
   */
  void persist( OutcomeDefinitionCategory category, Connection con ) throws ValidationException, PersistenceException;

  /**
   * Returns the persister registered with the persistence manager.
   */
  public static final class Default
  {
    /**
     * Looks the persister up by TYPE on each call. The cast throws ClassCastException if another
     * kind of object is registered under that name.
     */
    public static OutcomeDefinitionCategoryDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (OutcomeDefinitionCategoryDbPersister) bbPm.getPersister( TYPE );
    }
  }
}
