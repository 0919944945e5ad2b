/*
 * Pins two static rules of the course-message migration without starting the platform. One is how
 * the queued operation reads course ids from its task properties. The other is how a course
 * registry value is read as a migration in progress. Registry entries are built in memory with a
 * null first argument.
 */
package blackboard.data.message.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.registry.CourseRegistryEntry;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The rules the migration task rests on: which course ids a task carries, and which registry values
 * mark a course as being migrated.
 */
class CourseMessageMigrationRulesTest
{
  @Test
  void taskArgumentsGiveEachCourseIdOnce()
  {
    Properties props = new Properties();
    props.setProperty("PROP_COURSE_IDS_TO_MIGRATE", "C1,C2,C1");
    // The comma list C1,C2,C1 comes back as a set of two, so a repeated id is migrated once.
    assertEquals(new HashSet<>(Arrays.asList("C1", "C2")), CourseMessageMigrationQueuedOperation.getCoursesToMigrate(props));
    // Properties without the key give an empty set rather than an error.
    assertEquals(Collections.emptySet(), CourseMessageMigrationQueuedOperation.getCoursesToMigrate(new Properties()));
  }

  @Test
  void registryValueIsPlainBooleanOrMigrationJson() throws Exception
  {
    assertTrue(CourseMessageMigrationRegistration.internalIsMigrationInProgress(entry("true")));
    // A false with surrounding spaces and an empty value both read as not in progress.
    assertFalse(CourseMessageMigrationRegistration.internalIsMigrationInProgress(entry(" false ")));
    assertFalse(CourseMessageMigrationRegistration.internalIsMigrationInProgress(entry("")));
    // The JSON form built from a node name, a time and a flag is read by its flag: true here,
    // false in the next check.
    assertTrue(CourseMessageMigrationRegistration.internalIsMigrationInProgress(
        entry(CourseMessageMigrationJson.toJson("node-1", Calendar.getInstance(), true))));
    assertFalse(CourseMessageMigrationRegistration.internalIsMigrationInProgress(
        entry(CourseMessageMigrationJson.toJson("node-1", Calendar.getInstance(), false))));
  }

  private static CourseRegistryEntry entry(String value)
  {
    return new CourseRegistryEntry(null, CourseMessageMigrationRegistration.COURSE_ID_OF_MIGRATING_COURSE, value);
  }
}
