/*
 * Runs single-table lookups of navigation items. Each method builds a SimpleSelectQuery on
 * NavigationItemDbMap.MAP, adds where clauses by mapping name and hands the query to the base
 * loader: loadObject for one item, loadList for several. The one-argument overloads delegate to
 * the Connection overloads with a null connection. refreshCache clears course navigation items
 * from the shared NavigationCache.
 */
package blackboard.persist.navigation.impl;

import blackboard.base.BbList;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.NavigationItemDbLoader;

import java.sql.Connection;

/**
 * Loads navigation items from navigation_item through {@link NavigationItemDbMap}.
 */
public class NavigationItemDbLoaderImpl extends NewBaseDbLoader<NavigationItem> implements NavigationItemDbLoader, blackboard.persist.CachingLoader
{
  @Override
  public NavigationItem loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Passes a null connection, so both overloads run the same query.
    return loadById(id, null);
  }

  @Override
  public NavigationItem loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Where names such as id, InternalHandle, Family, ComponentType and Application must match the
    // mapping names in NavigationItemDbMap.
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationItemDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  @Override
  public NavigationItem loadByInternalHandle(String internalHandle) throws KeyNotFoundException, PersistenceException
  {
    return loadByInternalHandle(internalHandle, null);
  }

  @Override
  public NavigationItem loadByInternalHandle(String internalHandle, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationItemDbMap.MAP);
    query.addWhere("InternalHandle", internalHandle);
    // Returns a single item, with KeyNotFoundException declared for the case where no row matches.
    return super.loadObject(query, con);
  }

  @Override
  public BbList<NavigationItem> loadByFamily(String family) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationItemDbMap.MAP);
    query.addWhere("Family", family);
    // Ordered by the InternalHandle mapping, as loadByFamilyAndComponentType is as well.
    query.addOrderBy("InternalHandle", true);
    return super.loadList(query, null);
  }

  @Override
  public BbList<NavigationItem> loadByFamilyAndComponentType(String family, NavigationItem.ComponentType type)
      throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationItemDbMap.MAP);
    query.addWhere("Family", family);
    // The enum constant is passed as is; the ComponentType mapping in NavigationItemDbMap binds it
    // to its stored string, for example COURSE_ENTRY to "COURSE_ENTRY".
    query.addWhere("ComponentType", type);
    query.addOrderBy("InternalHandle", true);
    return super.loadList(query, null);
  }

  @Override
  public NavigationItem loadByApplicationAndComponentType(String application, NavigationItem.ComponentType type)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(NavigationItemDbMap.MAP);
    query.addWhere("Application", application);
    query.addWhere("ComponentType", type);
    // Returns one item through loadObject, unlike the family lookups, which return lists.
    return super.loadObject(query, null);
  }

  /**
   * Drops the course navigation items cached from them, so that they are read again.
   */
  @Override
  public void refreshCache()
  {
    // Both key forms in NavigationCache start with course_nav_item:, so this one prefix flush
    // removes items stored by id (course_nav_item:id:...) and by course and handle
    // (course_nav_item:course:...). Entries under course_nav_app: are left in place.
    NavigationCache.getInstance().flushAllCourseNavItems();
  }

  @Override
  public String getCacheFileName()
  {
    // Same string as the table name in NavigationItemDbMap.
    return "navigation_item";
  }
}
