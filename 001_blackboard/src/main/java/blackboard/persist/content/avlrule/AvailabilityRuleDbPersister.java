package blackboard.persist.content.avlrule;

import blackboard.data.ValidationException;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves and removes availability rules. Removing a rule removes its criteria with it.
 */
public interface AvailabilityRuleDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "AvailabilityRuleDbPersister";

  void persist(AvailabilityRule rule) throws ValidationException, PersistenceException;

  void persist(AvailabilityRule rule, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * In the implementation shown, criteria rows are deleted before the rule row, on the same
   * connection.
   */
  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /** Removes every rule of the content item. */
  void deleteByContentId(Id contentId) throws KeyNotFoundException, PersistenceException;

  /**
   * Both delete statements of the implementation run on this connection when one is given.
   */
  void deleteByContentId(Id contentId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered persister.
   */
  public static final class Default
  {
    /**
     * Looks the persister up on every call; nothing is cached here.
     */
    public static AvailabilityRuleDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Whatever is registered under TYPE must implement this interface, or this cast throws
      // ClassCastException.
      return (AvailabilityRuleDbPersister) pm.getPersister(AvailabilityRuleDbPersister.TYPE);
    }
  }
}
