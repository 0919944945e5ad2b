/*
 * Holds one shared cache of theme registry entries under the name themeRegistryEntryCache, which
 * ThemeRegistryEntryDAO passes to its cached base class.
 */
package blackboard.data.registry.impl;

import blackboard.data.registry.ThemeRegistryEntry;
import blackboard.persist.AbstractObjectCache;

public class ThemeRegistryEntryCache
    extends AbstractObjectCache<ThemeRegistryEntry>
{

  private static final ThemeRegistryEntryCache THEME_REGISTRY_ENTRY_CACHE = new ThemeRegistryEntryCache();
  public static final String CACHE_NAME = "themeRegistryEntryCache";

  public static final ThemeRegistryEntryCache getInstance()
  {
    return THEME_REGISTRY_ENTRY_CACHE;
  }

  @Override
  protected String getCacheName()
  {
    return CACHE_NAME;
  }

}
