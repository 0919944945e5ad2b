package blackboard.platform.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.ThemeRegistry;
import blackboard.data.registry.ThemeRegistryEntry;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Persistence operations for theme registry entries, where each entry is identified by its key
 * together with its theme id.
 */
public interface ThemeRegistryEntryManager
{
  /**
   * Loads a single theme registry entry by key from the database.
   * @param key the key to match
   * @param themeId The id of the theme
   * @return The populated ThemeRegistryEntry object for that key
   * @throws KeyNotFoundException if no entries exist with the input key
   */
  ThemeRegistryEntry getByKeyAndThemeId(String key, Id themeId) throws KeyNotFoundException;

  /**
   * Loads the theme registry for a given theme
   * @param themeId The id of the theme
   * @return a {@link ThemeRegistry} of {@link ThemeRegistryEntry}s
   * @throws PersistenceException if the database access fails in any way
   */
  ThemeRegistry getRegistryByThemeId(Id themeId) throws PersistenceException;

  /**
   * Saves a single theme registry entry to the database.
   * @param entry The ThemeRegistryEntry object to persist
   * @throws PersistenceException if the database access fails in any way
   */
  void save(ThemeRegistryEntry entry) throws PersistenceException, ValidationException;

  /**
   * Updates a single theme registry entry to the database. If the key exists, the id will be set to overwritten.
   * @param entry The ThemeRegistryEntry object to persist
   */
  @Transaction
  void update(ThemeRegistryEntry entry);

  /**
   * Deletes a single theme registry entry to the database
   * @param entry The ThemeRegistryEntry object to delete
   * @throws PersistenceException if the database access fails in any way
   */
  @Transaction
  void delete(ThemeRegistryEntry entry) throws PersistenceException;

  /**
   * Deletes all registry entries for a theme
   * @param themeId The id of the theme
   * @throws PersistenceException if the database access fails in any way
   */
  @Transaction
  void deleteByThemeId(Id themeId) throws PersistenceException;

  /**
   * Saves a list of theme registry entries to the database.
   * @param entries a list of theme registry entries
   * @throws PersistenceException if the database access fails in any way
   */
  @Transaction
  void saveEntries(List<ThemeRegistryEntry> entries) throws PersistenceException, ValidationException;

  /**
   * Updates a theme registry object in the database.
   * @param registry updated theme registry
   * @throws PersistenceException if the database access fails in any way
   */
  @Transaction
  void saveRegistry(ThemeRegistry registry) throws PersistenceException, ValidationException;

  /**
   * Updates a theme registry object in the database.
   * @param themeId id of the theme
   * @param registry updated theme registry
   * @throws PersistenceException if the database access fails in any way
   */
  @Transaction
  void updateRegistry(Id themeId, ThemeRegistry registry) throws PersistenceException, ValidationException;
}
