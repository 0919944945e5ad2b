package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the entries of ACL criteria access lists that name the users.
 */
public interface ACLUserPredicateDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "ACLUserPredicateDbLoader";

  /**
   * All user entries of one criteria.
   */
  List<ACLUserPredicate> loadByCriteriaId(Id criteriaId) throws PersistenceException;

  /**
   * Same query, on the given connection.
   */
  List<ACLUserPredicate> loadByCriteriaId(Id criteriaId, Connection con) throws PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    /**
     * Looks the loader up on every call; nothing is cached here.
     */
    public static ACLUserPredicateDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Throws ClassCastException if the object registered under TYPE is not an
      // ACLUserPredicateDbLoader.
      return (ACLUserPredicateDbLoader) pm.getLoader(ACLUserPredicateDbLoader.TYPE);
    }
  }
}
