/*
 * Declares saving and deleting links, each with an overload that takes a Connection. The nested
 * Default class asks the database persistence manager for the persister registered under TYPE.
 */
package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.Link;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Stores and removes {@link Link}s (an announcement's or content item's pointer to another course
 * object).
 */
public interface LinkDbPersister extends Persister
{
  public static final String TYPE = "LinkDbPersister";

  /**
   * Saves the link and declares ValidationException for one that fails validation.
   */
  public void persist(Link link) throws ValidationException, PersistenceException;

  public void persist(Link link, Connection con) throws ValidationException, PersistenceException;

  /**
   * Removes a link by its id and declares KeyNotFoundException for that lookup.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static LinkDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the persister registered under TYPE is not a
      // LinkDbPersister.
      return (LinkDbPersister) bbPm.getPersister(TYPE);
    }
  }
}
