package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves navigation items (the entry points of tools in menus and panels).
 */
public interface NavigationItemDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "NavigationItemDbPersister";

  /**
   * Inserts the item when it has no id yet, else updates it.
   */
  void persist(NavigationItem item) throws ValidationException, PersistenceException;

  /**
   * Same insert-or-update as persist(item), run on the given connection.
   */
  void persist(NavigationItem item, Connection con) throws ValidationException, PersistenceException;

  /**
   * Static accessor for the registered persister.
   */
  public static final class Default
  {
    /**
     * Resolved on every call; a ClassCastException follows if another type is registered under
     * TYPE.
     */
    public static NavigationItemDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (NavigationItemDbPersister) pm.getPersister(NavigationItemDbPersister.TYPE);
    }
  }
}
