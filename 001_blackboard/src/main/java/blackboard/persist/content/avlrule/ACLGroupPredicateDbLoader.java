package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the entries of ACL criteria access lists that name the groups.
 */
public interface ACLGroupPredicateDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "ACLGroupPredicateDbLoader";

  /**
   * All group entries of one criteria. Unlike the lookup below, this declares no
   * KeyNotFoundException.
   */
  List<ACLGroupPredicate> loadByCriteriaId(Id criteriaId) throws PersistenceException;

  /**
   * Same query, on the given connection.
   */
  List<ACLGroupPredicate> loadByCriteriaId(Id criteriaId, Connection con) throws PersistenceException;

  /** The entry of the criteria for the group; KeyNotFoundException when there is none. */
  ACLGroupPredicate loadByCriteriaIdAndGroupId(Id criteriaId, Id groupId) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    /**
     * Looks the loader up on every call; nothing is cached here.
     */
    public static ACLGroupPredicateDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Throws ClassCastException if the object registered under TYPE is not an
      // ACLGroupPredicateDbLoader.
      return (ACLGroupPredicateDbLoader) pm.getLoader(ACLGroupPredicateDbLoader.TYPE);
    }
  }
}
