package blackboard.platform.monitor.db;

import blackboard.platform.api.PublicAPI;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

/**
 * A <code>ConnectionMonitorEvent</code> that describes the execution of a SQL statement.
 *
 */
@PublicAPI
public class SQLExecutionEvent extends ConnectionMonitorEvent
{
  /**
   * Creates a SQL execution event.
   * @param monitor The connection monitor originating the event.
   * @param sql The SQL that was executed.
   * @param elapsedTime The time it took to execute the sql statement.
   */
  public SQLExecutionEvent(ConnectionMonitor monitor, String sql, long elapsedTime)
  {
    // Passes a String-typed null so the call binds to the trace-id constructor rather than the
    // SQLException one, which would be ambiguous for a bare null.
    this(monitor, sql, elapsedTime, (String)null);
  }

  /**
   * Creates a SQL execution event.
   * @param monitor The connection monitor originating the event.
   * @param sql The SQL that was executed.
   * @param elapsedTime The time it took to execute the sql statement.
   * @param traceId The tracing id associated with the thread executing the SQL.
   */
  public SQLExecutionEvent(ConnectionMonitor monitor, String sql, long elapsedTime, String traceId)
  {
    super(monitor);
    _sql = sql;
    _elapsedTime = elapsedTime;
    _traceId = traceId;
  }

  /**
   * Creates a SQL error event.
   * @param monitor The connection monitor originating the event.
   * @param sql The SQL that was executing when the error occurred.
   * @param elapsedTime The time it took to execute the sql statement before the error occurred.
   * @param error The error that occurred.
   */
  public SQLExecutionEvent(ConnectionMonitor monitor, String sql, long elapsedTime, SQLException error)
  {
    // Delegates with a null trace id, so getSQLDetails on this event returns only the SQL without
    // the elapsed time.
    this(monitor, sql, elapsedTime, null, error);
  }

  /**
   * Creates a SQL error event.
   * @param monitor The connection monitor originating the event
   * @param sql The SQL that was executing when the error occurred.
   * @param elapsedTime The time it took to execute the sql statement before the error occurred.
   * @param traceId The tracing id associated with the thread executing the SQL.
   * @param error The error that occurred.
   */
  public SQLExecutionEvent(ConnectionMonitor monitor, String sql, long elapsedTime, String traceId, SQLException error)
  {
    // The error is set after the delegating constructor because it is the one field that
    // constructor leaves at null.
    this(monitor, sql, elapsedTime, traceId);
    _error = error;
  }

  /**
   * Get the SQL that was executed.
   * @return The SQL that was executed.
   */
  public String getSQL()
  {
    return _sql;
  }

  /**
   * Get the SQL that was executed with the tracing id prepended if one was provided.
   * @return The SQL that was executed with the tracing id prepended if one was provided.
   * @deprecated Use getSQLDetails() instead.
   */
  @Deprecated
  public String getSQLWithTraceId()
  {
    // An empty trace id is treated the same as null, so the plain SQL is returned unchanged.
    if(StringUtils.isNotEmpty(_traceId))
    {
      return String.format("traceId=%s | %s", _traceId, _sql);
    }
    else
    {
      return _sql;
    }
  }

  /**
   * Get the SQL details that were executed, traceId prepended followed by the elapsedTime in milliseconds, if available.
   * @return SQL statement plus traceId and elapsedTime (ms)
   */
  public String getSQLDetails()
  {
    // Elapsed time is only included when a trace id exists; with no trace id callers get the bare
    // SQL and no timing.
    if(StringUtils.isNotEmpty(_traceId))
    {
      return String.format("traceId=%s | elapsedTime=%d | %s", 
          _traceId, _elapsedTime, _sql);
    }
    else
    {
      return _sql;
    }
  }

  /**
   * Get the time it took to execute this sql statement.
   * @return The time it took to execute the SQL statement (in milliseconds).
   */
  public long getElapsedTime()
  {
    return _elapsedTime;
  }

  /**
   * The SQLException that occurred.
   * This may be null if no error occurred.
   * @return the SQLException.
   */
  public SQLException getError()
  {
    return _error;
  }
  
  private final String _sql;
  private final long _elapsedTime;
  private final String _traceId;
  /**
   * Not final because only the error constructors assign it; null means the statement completed
   * without an error.
   */
  private SQLException _error = null;
}
