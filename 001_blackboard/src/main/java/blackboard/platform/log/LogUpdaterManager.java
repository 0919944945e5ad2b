package blackboard.platform.log;

/**
 * This interface is meant to be used internally and is not a public API.
 */
public interface LogUpdaterManager
{

  /**
   * Takes the verbosity as an external string such as "debug".
   */
  public void updateLogVerbosity(String logName, String verbosity, boolean force);

  public default void updateLogVerbosity(String logName, LogService.Verbosity level, boolean force)
  {
    // Converts the level to its external string first, so AUDIT is sent as "fatal".
    updateLogVerbosity(logName, level.toExternalString(), force);
  }

  public default void updateLogVerbosity(String logName, String verbosity)
  {
    // Without a flag, force defaults to false.
    updateLogVerbosity(logName, verbosity, false);
  }

  public default void updateLogVerbosity(String logName, LogService.Verbosity level)
  {
    updateLogVerbosity(logName, level, false);
  }
}
