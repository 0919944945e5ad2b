package blackboard.data.registry.impl;

import blackboard.data.registry.ThemeRegistry;
import blackboard.data.registry.ThemeRegistryEntry;
import blackboard.data.registry.ThemeRegistryEntryDef;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleCachedDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class ThemeRegistryEntryDAO
    extends SimpleCachedDAO<ThemeRegistryEntry>
{

  public ThemeRegistryEntryDAO()
  {
    // Loads and saves go through the shared ThemeRegistryEntryCache.
    super(ThemeRegistryEntry.class, ThemeRegistryEntryCache.getInstance());
  }
  
  /**
   * Loads a list of theme registry entries by a given key.
   * @param strKey
   * @return A list of theme registry entries
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ThemeRegistryEntry> loadByKey(String strKey)
  throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    // Matches the key across all themes, so the list can hold one entry per theme.
    query.addWhere(ThemeRegistryEntryDef.KEY, strKey);
    return getDAOSupport().loadList(query);
  }

  /**
   * Loads a theme registry entry by it's key and theme id.
   * @param strKey
   * @param themeId
   * @return A theme registry entry
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public ThemeRegistryEntry loadByKeyAndThemeId(String strKey, Id themeId)
  throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere(ThemeRegistryEntryDef.KEY, strKey);
    query.addWhere(ThemeRegistryEntryDef.THEME_ID, themeId);
    // Expects at most one entry for the key and theme pair.
    return getDAOSupport().load(query);
  }

  /**
   * Loads a themes registry.
   * @param themeId
   * @return a themes registry
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public ThemeRegistry loadRegistryByThemeId(Id themeId)
  throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere(ThemeRegistryEntryDef.THEME_ID, themeId);
    // When the theme has no entries the registry is empty, and its getThemeId returns null.
    return new ThemeRegistry(getDAOSupport().loadList(query));
  }

  /**
   * Delete theme registry entries by a supplied theme id.
   * @param themeId
   */
  public void deleteByThemeId(Id themeId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere(ThemeRegistryEntryDef.THEME_ID, themeId);
    // Removes every entry of the theme in one delete, whatever its key.
    getDAOSupport().delete(query);
  }
  
}
