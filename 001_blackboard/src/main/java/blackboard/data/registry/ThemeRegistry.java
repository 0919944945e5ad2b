package blackboard.data.registry;

import blackboard.persist.Id;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to hold all of the theme registry values for a specific theme.
 */
public class ThemeRegistry
{

  /**
   * Map of registry entries by registry key.
   */
  private Map<String, ThemeRegistryEntry> _settings;

  
  /**
   * Creates an empty ThemeRegistry.
   */
  public ThemeRegistry()
  {
    // Keyed by registry key, so each key keeps only one entry.
    _settings = new HashMap<String, ThemeRegistryEntry>();
  }

  /**
   * Convenience method for creating a ThemeRegistry with one setting.
   */
  public ThemeRegistry(ThemeRegistryEntry themeRegistryEntry)
  {
    this();
    // The entry must not be null, since its key is read.
    put(themeRegistryEntry);
  }
  
  /**
   * Constructor.
   */
  public ThemeRegistry(List<ThemeRegistryEntry> entries)
  {
    this();
    // When two entries share a key, the later one in the list wins.
    for (ThemeRegistryEntry entry : entries) {
      put(entry);
    }
  }

  /**
   * Get a theme registry entry by its key.
   * @param key the key for the entry being retrieved.
   * @return the requested entry or null if one by that key doesn't exist.
   */
  public ThemeRegistryEntry get(String key)
  {
    return _settings.get(key);
  }
  
  /**
   * Adds a registry entry to this theme registry.
   * @param abThemeRegistryEntry
   */
  public void put(ThemeRegistryEntry abThemeRegistryEntry)
  {
    _settings.put(abThemeRegistryEntry.getKey(), abThemeRegistryEntry);
  }

  /**
   * Get the set of all entry settings for this theme.
   * @return The set of settings for this theme.
   */
  public Collection<ThemeRegistryEntry> getEntries()
  {
    // A live view of the map; changes through put show up in it.
    return _settings.values();
  }
  
  /**
   * Get the Id of the theme this theme registry instance is for.
   * @return The id of the theme this theme registry instance corresponds to, or null if it has no entries.
   */
  public Id getThemeId()
  {
    // Takes the theme id from an arbitrary entry, so it assumes every entry belongs to the same
    // theme.
    if(_settings.size() > 0)
    {
      Map.Entry<String, ThemeRegistryEntry> entry = _settings.entrySet().iterator().next();
      return entry.getValue().getThemeId();
    }
    return null;
  }

}
