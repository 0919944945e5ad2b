package blackboard.platform.log;

import blackboard.platform.api.PublicAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A named log that records messages at or below its verbosity level.
 */
@PublicAPI
public interface Log
{
  /**
   * @return the name under which the log is configured
   */
  String getLogName();

  /**
   * @return the file the log writes to
   */
  String getLogFileName();

  /**
   * @return the most verbose level the log records
   */
  LogService.Verbosity getVerbosityLevel();

  /**
   * Sets the most verbose level the log records.
   *
   * @param level new verbosity
   */
  void setVerbosityLevel(LogService.Verbosity level);

  /**
   * @return true when debug messages are recorded
   */
  boolean isDebugEnabled();

  /**
   * Records the text when the log's verbosity implies the given level.
   */
  void log(String text, LogService.Verbosity level);

  /**
   * Records the text and the stack trace when the log's verbosity implies the given level.
   */
  void log(String text, Throwable ex, LogService.Verbosity level);

  /**
   * Each method below records at the level its name gives. The forms with a Throwable also record
   * its stack trace.
   */
  void logAudit(String text);

  void logAudit(String text, Throwable ex);

  void logDebug(String text);

  void logDebug(String text, Throwable ex);

  void logError(String text);

  void logError(String text, Throwable ex);

  void logFatal(String text);

  void logFatal(String text, Throwable ex);

  void logInfo(String text);

  void logInfo(String text, Throwable ex);

  void logWarning(String text);

  void logWarning(String text, Throwable ex);

  /**
   * Records each warning of the chain at warning level, prefixed by the text.
   */
  void logSqlWarnings(String text, SQLWarning warning) throws SQLException;

  /**
   * Records and clears the warnings of the result set.
   */
  void logSqlWarnings(ResultSet rs) throws SQLException;

  /**
   * Records and clears the warnings of the connection.
   */
  void logSqlWarnings(Connection con) throws SQLException;

  /**
   * Records and clears the warnings of the statement.
   */
  void logSqlWarnings(Statement stat) throws SQLException;

  /**
   * Records and clears the warnings of each non-null argument.
   */
  void logSqlWarnings(Connection con, Statement stat, ResultSet rs) throws SQLException;
}
