package blackboard.platform.monitor.db.impl;

import blackboard.platform.monitor.db.SQLExecutionEvent;
import blackboard.platform.monitor.db.SQLExecutionListener;
import blackboard.platform.servlet.RequestTracingFilter;

/**
 * A special SQL execution listener that count the number of SQL queries executed by a thread.
 */
public class SQLCountListener implements SQLExecutionListener
{
  
  @Override
  public void sqlErrorOccurred(SQLExecutionEvent event)
  {
    incrementSqlCalls();
    
  }

  @Override
  public void sqlExecuted(SQLExecutionEvent event)
  {
    incrementSqlCalls();
    
  }

  /**
   * Both success and error count as one call each.
   */
  private void incrementSqlCalls()
  {
    // If there's a traceId it means we've enabled request tracing and want to record the number of SQL calls
    if(RequestTracingFilter.getTraceId() != null)
    {
      RequestTracingFilter.incrementSqlCalls();
    }
  }
}
