/*
 * Stores and loads theme registry entries through one ThemeRegistryEntryDAO per instance.
 * updateRegistry syncs a theme to an incoming registry: it deletes stored keys the registry lacks,
 * copies stored ids onto matching incoming entries, then saveRegistry runs update on each entry.
 * update reuses the id of a stored entry with the same key and theme, so saving overwrites that
 * row instead of adding another.
 */
package blackboard.platform.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.ThemeRegistry;
import blackboard.data.registry.ThemeRegistryEntry;
import blackboard.data.registry.impl.ThemeRegistryEntryDAO;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.registry.ThemeRegistryEntryManager;

import java.util.List;

public class ThemeRegistryEntryManagerImpl implements ThemeRegistryEntryManager
{
  private final ThemeRegistryEntryDAO _themeRegistryEntryDAO;

  public ThemeRegistryEntryManagerImpl()
  {
    _themeRegistryEntryDAO = new ThemeRegistryEntryDAO();
  }

  @Override
  public void save(ThemeRegistryEntry entry)
      throws PersistenceException, ValidationException
  {
    _themeRegistryEntryDAO.persist(entry);
  }

  @Override
  public void delete(ThemeRegistryEntry entry)
      throws PersistenceException
  {
    // A null entry is reported as a missing key rather than failing with a NullPointerException on
    // getId.
    if (null == entry)
    {
      throw new KeyNotFoundException("Theme registry entry is null while trying to delete");
    }
    _themeRegistryEntryDAO.deleteById(entry.getId());
  }

  @Override
  public void deleteByThemeId(Id themeId)
  {
    _themeRegistryEntryDAO.deleteByThemeId(themeId);
  }

  @Override
  public void saveEntries(List<ThemeRegistryEntry> entries)
      throws PersistenceException, ValidationException
  {
    for (ThemeRegistryEntry entry : entries)
    {
      _themeRegistryEntryDAO.persist(entry);
    }
  }

  @Override
  public void saveRegistry(ThemeRegistry registry)
      throws PersistenceException, ValidationException
  {
    for (ThemeRegistryEntry entry : registry.getEntries())
    {
      update(entry);
    }
  }

  @Override
  public void update(ThemeRegistryEntry entry)
  {
    try
    {
      // reuse the id of an existing entry with the same key and theme, if any
      Id entryId = entry.getId();
      Id themeId = entry.getThemeId();
      // Lookup only runs for entries with no set id but a set theme id; entries whose id was
      // already copied in by updateRegistry skip it.
      if ((entryId == null || !entryId.isSet()) && themeId != null && themeId.isSet())
      {
        try
        {
          ThemeRegistryEntry existingEntry = _themeRegistryEntryDAO.loadByKeyAndThemeId(entry.getKey(), themeId);
          if (existingEntry != null)
          {
            entry.setId(existingEntry.getId());
          }
        }
        catch (KeyNotFoundException kne) { /* Do Nothing */ }
      }
      _themeRegistryEntryDAO.persist(entry);
    }
    catch (PersistenceException pe)
    {
      // update declares no checked exceptions, so DAO failures are rethrown unchecked.
      throw new PersistenceRuntimeException(pe);
    }
  }

  @Override
  public ThemeRegistryEntry getByKeyAndThemeId(String key, Id themeId)
      throws KeyNotFoundException
  {
    try
    {
      // KeyNotFoundException is caught ahead of PersistenceException so a miss reaches the caller
      // as itself, not wrapped.
      return _themeRegistryEntryDAO.loadByKeyAndThemeId(key, themeId);
    }
    catch (KeyNotFoundException knfe)
    {
      // Do not log stack trace for a miss, just re-throw
      throw knfe;
    }
    catch (PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }
  }

  @Override
  public ThemeRegistry getRegistryByThemeId(Id themeId) throws PersistenceException
  {
    return _themeRegistryEntryDAO.loadRegistryByThemeId(themeId);
  }

  @Override
  public void updateRegistry(Id themeId, ThemeRegistry registry)
      throws PersistenceException, ValidationException
  {
    // A null or empty registry clears every stored entry of the theme.
    if (registry == null || registry.getEntries().size() == 0)
    {
      // no entries given, so clear all entries of the theme
      deleteByThemeId(themeId);
      return;
    }

    ThemeRegistry registryInDb = _themeRegistryEntryDAO.loadRegistryByThemeId(themeId);

    // Example: stored keys A and B, incoming B and C. A is deleted, B takes A's sibling's stored
    // id and is overwritten, C has no id and is inserted.
    for (ThemeRegistryEntry entryFromDb : registryInDb.getEntries())
    {
      ThemeRegistryEntry updateEntry = registry.get(entryFromDb.getKey());
      if (updateEntry == null)
      {
        delete(entryFromDb);
      }
      else
      {
        updateEntry.setId(entryFromDb.getId());
      }
    }
    saveRegistry(registry);
  }
}
