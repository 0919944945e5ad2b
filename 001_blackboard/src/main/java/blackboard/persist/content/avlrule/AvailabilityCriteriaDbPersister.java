package blackboard.persist.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves and removes the criteria of availability rules. Removing an ACL criteria removes its access
 * list with it.
 */
public interface AvailabilityCriteriaDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "AvailabilityCriteriaDbPersister";

  /**
   * The implementation's one-argument overloads call the Connection overloads with a null
   * connection.
   */
  void persist(AvailabilityCriteria criteria) throws ValidationException, PersistenceException;

  void persist(AvailabilityCriteria criteria, Connection con) throws ValidationException, PersistenceException;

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
    public static AvailabilityCriteriaDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Whatever is registered under TYPE must implement this interface, or this cast throws
      // ClassCastException.
      return (AvailabilityCriteriaDbPersister) pm.getPersister(AvailabilityCriteriaDbPersister.TYPE);
    }
  }
}
