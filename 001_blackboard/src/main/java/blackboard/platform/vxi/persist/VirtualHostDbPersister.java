package blackboard.platform.vxi.persist;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.vxi.data.VirtualHost;

import java.sql.Connection;

/**
 * Saves and deletes {@link VirtualHost}s (table bb_instance_host of the administration database).
 */
public interface VirtualHostDbPersister extends Persister
{
  /**
   * Key under which the persistence manager holds the implementation; Default.getInstance looks it
   * up by this name.
   */
  public static final String TYPE = "VirtualHostDbPersister";

  /**
   * Inserts the host when it has no id yet, otherwise updates it; a new host gets its id set.
   */
  public void persist(VirtualHost host) throws ValidationException, PersistenceException;

  /**
   * Same as persist(host), but on the caller's connection; with null, one is taken and released
   * for this call.
   */
  public void persist(VirtualHost host, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Throws KeyNotFoundException when no row has the id.
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    /**
     * Looked up on every call; the cast fails if something else is registered under TYPE.
     */
    public static VirtualHostDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (VirtualHostDbPersister) pm.getPersister(VirtualHostDbPersister.TYPE);
    }
  }
}
