package blackboard.persist.navigation;

import blackboard.base.BbList;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Loads {@link NavigationItem}s, the platform's navigation entry points.
 */
public interface NavigationItemDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "NavigationItemDbLoader";

  /**
   * Loads one item by id; KeyNotFoundException is declared for an id with no row.
   */
  NavigationItem loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Same lookup as loadById(id), run on the given connection.
   */
  NavigationItem loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /** Loads the item with the given internal handle. */
  NavigationItem loadByInternalHandle(String internalHandle) throws KeyNotFoundException, PersistenceException;

  /**
   * Same handle lookup, run on the given connection.
   */
  NavigationItem loadByInternalHandle(String internalHandle, Connection con) throws KeyNotFoundException,
      PersistenceException;

  /** Loads the items of a family (the items shown under one parent), ordered by handle. */
  BbList<NavigationItem> loadByFamily(String family) throws PersistenceException;

  /**
   * Like loadByFamily, narrowed to one component type; it declares no KeyNotFoundException, unlike
   * the single-item loads.
   */
  BbList<NavigationItem> loadByFamilyAndComponentType(String family, NavigationItem.ComponentType type)
      throws PersistenceException;

  /** Loads the item of the given component type that opens the application. */
  NavigationItem loadByApplicationAndComponentType(String application, NavigationItem.ComponentType type)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    /**
     * Resolved on every call; the cast fails if something else is registered under TYPE.
     */
    public static NavigationItemDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (NavigationItemDbLoader) pm.getLoader(NavigationItemDbLoader.TYPE);
    }
  }
}
