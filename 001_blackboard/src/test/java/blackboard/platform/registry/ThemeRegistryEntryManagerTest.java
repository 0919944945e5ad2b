/*
 * The helper builds a registry of two entries, the primary colour and the flag for using it on all
 * base navigation, both tied to one theme id. The first test saves, saves again, reads back and
 * deletes one theme's entries through the manager, and checks that the second save overwrites
 * values while keeping each entry's id. The second test passes valid and invalid registries to the
 * static validator and expects a ValidationException for a bad colour, a non-boolean flag or an
 * unknown key.
 */
package blackboard.platform.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.ValidationException;
import blackboard.data.registry.ThemeRegistry;
import blackboard.data.registry.ThemeRegistryEntry;
import blackboard.persist.Id;
import blackboard.platform.branding.common.Theme;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The settings of a theme on the theme_registry table through the transactional manager of
 * ThemeRegistryEntryManagerFactory, and the checks of ThemeRegistryValidationUtil.
 */
class ThemeRegistryEntryManagerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Both values are passed through exactly as given, so the tests can hand in empty, null or
   * malformed values.
   */
  private static ThemeRegistry registry(Id themeId, String color, String allNav)
  {
    ThemeRegistry registry = new ThemeRegistry();
    registry.put(new ThemeRegistryEntry(ThemeRegistryValidationUtil.KEY_PRIMARY_COLOR, color, themeId));
    registry.put(new ThemeRegistryEntry(ThemeRegistryValidationUtil.KEY_USE_PRIMARY_COLOR_ON_ALL_BASE_NAV, allNav, themeId));
    return registry;
  }

  @Test
  void savesUpdatesAndDeletesThemeSettings() throws Exception
  {
    ThemeRegistryEntryManager manager = ThemeRegistryEntryManagerFactory.getInstance();
    // The nanosecond clock modulo 1,000,000,000 gives a theme id unlikely to match rows left by
    // earlier runs; 12,345,678,901,234 ns, for example, gives 678,901,234.
    Id themeId = Id.generateId(Theme.DATA_TYPE, System.nanoTime() % 1_000_000_000L);

    manager.saveRegistry(registry(themeId, "#336699", "true"));
    // The colour entry's id from the first save is kept so that the later assertion can show the
    // update reused that row.
    Id colorId = manager.getByKeyAndThemeId(ThemeRegistryValidationUtil.KEY_PRIMARY_COLOR, themeId).getId();

    // saving again updates the entries of the same keys in place
    manager.saveRegistry(registry(themeId, "#AA0000", "false"));
    ThemeRegistry saved = manager.getRegistryByThemeId(themeId);
    // Two entries rather than four, because the second save overwrote the entries of the same
    // keys.
    assertEquals(2, saved.getEntries().size());
    assertEquals("#AA0000", saved.get(ThemeRegistryValidationUtil.KEY_PRIMARY_COLOR).getValue());
    assertEquals(colorId, saved.get(ThemeRegistryValidationUtil.KEY_PRIMARY_COLOR).getId());
    assertEquals(themeId, saved.getThemeId());

    manager.deleteByThemeId(themeId);
    // After deletion the lookup returns an empty registry instead of throwing.
    assertTrue(manager.getRegistryByThemeId(themeId).getEntries().isEmpty());
  }

  @Test
  void validationAcceptsOnlyKnownKeysWithColorAndBooleanValues() throws Exception
  {
    // Nothing is saved here, so a fixed theme pk of 1 is enough.
    Id themeId = Id.generateId(Theme.DATA_TYPE, 1);
    ThemeRegistryValidationUtil.validateRegistry(registry(themeId, "#336699", "yes"));
    // The flag accepts "yes" as a boolean value, and an empty colour with a null flag also passes.
    ThemeRegistryValidationUtil.validateRegistry(registry(themeId, "", null));

    assertThrows(ValidationException.class,
                 () -> ThemeRegistryValidationUtil.validateRegistry(registry(themeId, "blue-ish", "true")));
    assertThrows(ValidationException.class,
                 () -> ThemeRegistryValidationUtil.validateRegistry(registry(themeId, "#336699", "maybe")));
    // A key outside the known set is rejected even though its value looks harmless.
    ThemeRegistry unknown = new ThemeRegistry(new ThemeRegistryEntry("UltraUI.font", "Arial", themeId));
    assertThrows(ValidationException.class, () -> ThemeRegistryValidationUtil.validateRegistry(unknown));
  }
}
