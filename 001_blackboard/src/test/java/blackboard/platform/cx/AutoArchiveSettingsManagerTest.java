/*
 * Writes the auto-archive settings through the manager from its factory and reads them back,
 * showing that a value below the lower bound is refused and the stored value is kept.
 */
package blackboard.platform.cx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The auto-archive settings are kept in the system registry, within the allowed bounds.
 */
class AutoArchiveSettingsManagerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void settingsAreStoredWithinBounds()
  {
    AutoArchiveSettingsManager manager = AutoArchiveSettingsManager.Factory.getInstance();
    // 400 is expected to be within the allowed range, and it must read back unchanged.
    manager.setMaxCourseAutoArchiveAge(400);
    assertEquals(400, manager.getMaxCourseAutoArchiveAge());
    // One below getMinAllowedMaxArchiveAge must throw IllegalArgumentException, and the check
    // after it expects 400 still stored.
    assertThrows(IllegalArgumentException.class, () -> manager.setMaxCourseAutoArchiveAge(manager.getMinAllowedMaxArchiveAge() - 1));
    assertEquals(400, manager.getMaxCourseAutoArchiveAge());

    // Setting false and then true tests both directions, whatever value was stored before.
    manager.setArchiveExternalCourseCountent(false);
    assertFalse(manager.getArchiveExternalCourseCountent());
    manager.setArchiveExternalCourseCountent(true);
    assertTrue(manager.getArchiveExternalCourseCountent());
  }
}
