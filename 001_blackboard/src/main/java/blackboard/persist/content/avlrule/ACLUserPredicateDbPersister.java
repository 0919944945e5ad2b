package blackboard.persist.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves and removes the entries of ACL criteria access lists that name the users.
 */
public interface ACLUserPredicateDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "ACLUserPredicateDbPersister";

  /**
   * Inserts or updates the user entry. ValidationException when it does not pass validation.
   */
  void persist(ACLUserPredicate predicate) throws ValidationException, PersistenceException;

  /**
   * Same as above, but on the caller's connection.
   */
  void persist(ACLUserPredicate predicate, Connection con) throws ValidationException, PersistenceException;

  /**
   * KeyNotFoundException when no entry has the id.
   */
  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered persister.
   */
  public static final class Default
  {
    /**
     * Looks the persister up on every call; nothing is cached here.
     */
    public static ACLUserPredicateDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Throws ClassCastException if the object registered under TYPE is not an
      // ACLUserPredicateDbPersister.
      return (ACLUserPredicateDbPersister) pm.getPersister(ACLUserPredicateDbPersister.TYPE);
    }
  }
}
