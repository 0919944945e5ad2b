/*
 * Maps theme registry entries onto the theme_registry table: the id comes from pk1, key and value
 * from registry_key and registry_value, and the owning theme id from theme_pk1. The static block
 * fills MAP once, when the class loads, so every user of MAP sees it already populated.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.ThemeRegistryEntry;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.branding.common.Theme;

public class ThemeRegistryEntryDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(ThemeRegistryEntry.class, "theme_registry");
  static
  {
    MAP.addMapping(new IdMapping("id", ThemeRegistryEntry.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    MAP.addMapping(new StringMapping("key", "registry_key", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("value", "registry_value", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));

    MAP.addMapping(new IdMapping("themeId", Theme.DATA_TYPE, "theme_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
