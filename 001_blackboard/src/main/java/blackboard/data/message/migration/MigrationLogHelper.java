package blackboard.data.message.migration;

import blackboard.platform.log.LogServiceFactory;

/**
 * Logs the course message migration's progress and failures, each line marked as the migration's.
 */
public final class MigrationLogHelper
{
  /**
   * Every line carries this prefix, for example "[course message migration] Migrated 12 message
   * copies of course X".
   */
  static final String PREFIX = "[course message migration] ";

  /**
   * This class has only static helpers and is never instantiated.
   */
  private MigrationLogHelper()
  {
  }

  public static void logInfo(String message)
  {
    LogServiceFactory.getInstance().logInfo(PREFIX + message);
  }

  public static void logError(String message)
  {
    LogServiceFactory.getInstance().logError(PREFIX + message);
  }

  public static void logError(String message, Throwable cause)
  {
    LogServiceFactory.getInstance().logError(PREFIX + message, cause);
  }
}
