/*
 * Reads and writes one system registry boolean that marks an admin-started course message
 * migration as running. The start and end setters are fixed-value forms of setMigrationStatus, and
 * the reader passes false as its fallback value.
 */
package blackboard.data.message.migration;

import blackboard.data.registry.SystemRegistryUtil;

/**
 * Manages the registry flag for if course message migration is in progress
 */
public class AdminInitiatedCourseMessageMigrationStatus
{
  private static final String COURSE_MESSAGE_MIGRATION_STATUS_FLAG = "COURSE_MESSAGE_MIGRATION_INPROGRESS_IND";

  public static void setMigrationStarted()
  {
    SystemRegistryUtil.setBoolean(COURSE_MESSAGE_MIGRATION_STATUS_FLAG, true);
  }

  public static void setMigrationEnded()
  {
    SystemRegistryUtil.setBoolean(COURSE_MESSAGE_MIGRATION_STATUS_FLAG, false);
  }

  public static boolean isMigrationInProgress()
  {
    // The second argument, false, is the fallback value handed to getBoolean alongside the key.
    return SystemRegistryUtil.getBoolean(COURSE_MESSAGE_MIGRATION_STATUS_FLAG, false);
  }

  public static void setMigrationStatus(boolean status)
  {
    SystemRegistryUtil.setBoolean(COURSE_MESSAGE_MIGRATION_STATUS_FLAG, status);
  }
}
