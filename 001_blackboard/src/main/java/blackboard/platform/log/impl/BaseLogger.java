/*
 * Implements Log for the platform's logs by sending every message through one verbosity test
 * before it reaches a subclass's doLogMessage, so subclasses only do the writing. The level-named
 * methods such as logError or logDebug pass a fixed level to log, which records only when the
 * configured verbosity implies that level. SQL warnings take the same path: each warning in a
 * chain becomes one logWarning call, and the variants for a statement, connection or result set
 * clear the warnings after reading them. The name is fixed at construction; the file name, system
 * flag and verbosity are set afterwards.
 */
package blackboard.platform.log.impl;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Base of the platform's logs: keeps the name, file name and verbosity, filters messages by verbosity
 * and hands the ones to record to {@link #doLogMessage(String, Throwable, LogService.Verbosity)}.
 */
public abstract class BaseLogger implements Log
{
  protected final String _logName;
  protected String _logFile;
  /**
   * Volatile, so a level set on one thread is seen by threads that are already logging; it starts
   * at DEFAULT and is never null.
   */
  private volatile LogService.Verbosity _verbosity = LogService.Verbosity.DEFAULT;
  private boolean _isSystemLog;

  protected BaseLogger(String name)
  {
    _logName = name;
  }

  /**
   * Records a message that passed the verbosity filter.
   */
  protected abstract void doLogMessage(String text, LogService.Verbosity verbosity);

  /**
   * Records a message and its exception that passed the verbosity filter.
   */
  protected abstract void doLogMessage(String text, Throwable ex, LogService.Verbosity verbosity);

  @Override
  public String getLogName()
  {
    return _logName;
  }

  @Override
  public String getLogFileName()
  {
    return _logFile;
  }

  public void setLogFileName(String logFile)
  {
    _logFile = logFile;
  }

  /**
   * @return true for the platform's own logs, false for logs defined by extensions
   */
  public boolean isSystemLog()
  {
    return _isSystemLog;
  }

  public void setIsSystemLog(boolean isSystemLog)
  {
    _isSystemLog = isSystemLog;
  }

  @Override
  public LogService.Verbosity getVerbosityLevel()
  {
    return _verbosity;
  }

  @Override
  public void setVerbosityLevel(LogService.Verbosity level)
  {
    // A null level resets to DEFAULT, which keeps _verbosity non-null for the implies calls in
    // isDebugEnabled and both log methods.
    _verbosity = (level == null) ? LogService.Verbosity.DEFAULT : level;
  }

  @Override
  public boolean isDebugEnabled()
  {
    return _verbosity.implies(LogService.Verbosity.DEBUG);
  }

  @Override
  public void log(String text, LogService.Verbosity level)
  {
    // Messages whose level is not implied are dropped here and never reach the subclass.
    if (_verbosity.implies(level))
    {
      doLogMessage(text, level);
    }
  }

  @Override
  public void log(String text, Throwable ex, LogService.Verbosity level)
  {
    if (_verbosity.implies(level))
    {
      doLogMessage(text, ex, level);
    }
  }

  @Override
  public void logAudit(String text)
  {
    log(text, LogService.Verbosity.AUDIT);
  }

  @Override
  public void logAudit(String text, Throwable ex)
  {
    log(text, ex, LogService.Verbosity.AUDIT);
  }

  @Override
  public void logDebug(String text)
  {
    log(text, LogService.Verbosity.DEBUG);
  }

  @Override
  public void logDebug(String text, Throwable ex)
  {
    log(text, ex, LogService.Verbosity.DEBUG);
  }

  @Override
  public void logError(String text)
  {
    log(text, LogService.Verbosity.ERROR);
  }

  @Override
  public void logError(String text, Throwable ex)
  {
    log(text, ex, LogService.Verbosity.ERROR);
  }

  @Override
  public void logFatal(String text)
  {
    log(text, LogService.Verbosity.FATAL);
  }

  @Override
  public void logFatal(String text, Throwable ex)
  {
    log(text, ex, LogService.Verbosity.FATAL);
  }

  @Override
  public void logInfo(String text)
  {
    log(text, LogService.Verbosity.INFORMATION);
  }

  @Override
  public void logInfo(String text, Throwable ex)
  {
    log(text, ex, LogService.Verbosity.INFORMATION);
  }

  @Override
  public void logWarning(String text)
  {
    log(text, LogService.Verbosity.WARNING);
  }

  @Override
  public void logWarning(String text, Throwable ex)
  {
    log(text, ex, LogService.Verbosity.WARNING);
  }

  @Override
  public void logSqlWarnings(String text, SQLWarning warning) throws SQLException
  {
    for (SQLWarning w = warning; w != null; w = w.getNextWarning())
    {
      // For example, text "Connection" with SQL state 01000, error code 0 and message m gives
      // "Connection SQL warning [01000/0]: m"; a null warning logs nothing.
      logWarning(text + " SQL warning [" + w.getSQLState() + "/" + w.getErrorCode() + "]: " + w.getMessage());
    }
  }

  @Override
  public void logSqlWarnings(ResultSet rs) throws SQLException
  {
    if (rs != null)
    {
      logSqlWarnings("ResultSet", rs.getWarnings());
      // Cleared after reading, even when WARNING is not implied and nothing was written, so those
      // warnings are gone either way.
      rs.clearWarnings();
    }
  }

  @Override
  public void logSqlWarnings(Connection con) throws SQLException
  {
    if (con != null)
    {
      logSqlWarnings("Connection", con.getWarnings());
      con.clearWarnings();
    }
  }

  @Override
  public void logSqlWarnings(Statement stat) throws SQLException
  {
    if (stat != null)
    {
      logSqlWarnings("Statement", stat.getWarnings());
      stat.clearWarnings();
    }
  }

  @Override
  public void logSqlWarnings(Connection con, Statement stat, ResultSet rs) throws SQLException
  {
    // Each overload skips a null argument; an SQLException from an earlier one stops the later
    // ones from being read or cleared.
    logSqlWarnings(con);
    logSqlWarnings(stat);
    logSqlWarnings(rs);
  }
}
