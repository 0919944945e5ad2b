package blackboard.platform.monitor.db;

/**
 * Told about each SQL statement run on a database.
 */
public interface SQLExecutionListener extends ConnectionMonitorListener
{
  /**
   * The statement ran without error.
   */
  void sqlExecuted(SQLExecutionEvent event);

  /**
   * The statement failed; {@link SQLExecutionEvent#getError()} holds the error.
   */
  void sqlErrorOccurred(SQLExecutionEvent event);
}
