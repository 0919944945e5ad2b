package blackboard.platform.monitor.db.impl;

import blackboard.platform.BbServiceManager;
import blackboard.platform.monitor.db.ConnectionMonitor;
import blackboard.platform.monitor.db.ConnectionMonitorService;
import blackboard.platform.monitor.db.ConnectionMonitorServiceFactory;

import java.sql.SQLException;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.apache.tomcat.jdbc.pool.interceptor.AbstractQueryReport;

/**
 * Reports each statement that a pooled connection executes to the connection monitor of its
 * database ({@link ConnectionMonitorImpl#handleSQLExecuted}), so that the monitor's SQL execution
 * listeners (among them the request tracing filter's {@link SQLCountListener}) see it. It is a JDBC
 * interceptor of the Tomcat pools, named in bb-config.properties by
 * <code>bbconfig.database.jdbc.interceptors</code>. The monitor is the one whose database user is
 * the pool's and whose host and database instance appear in the pool's JDBC URL (the first
 * registered one when several data stores share them); without a running connection monitor
 * service nothing is reported.
 */
public class ConnectionMonitorInterceptor extends AbstractQueryReport
{
  /**
   * Set in reset and cleared in closeInvoked. While null, statements go unreported.
   */
  private ConnectionMonitorImpl _monitor;

  @Override
  public void reset(ConnectionPool parent, PooledConnection con)
  {
    super.reset(parent, con);
    // Matched once per borrowing rather than per statement. A monitor not found here stays missing
    // until the next reset.
    _monitor = parent == null ? null
                              : findMonitor(parent.getPoolProperties().getUrl(), parent.getPoolProperties().getUsername());
  }

  private static ConnectionMonitorImpl findMonitor(String url, String user)
  {
    if (url == null)
    {
      return null;
    }
    // Before the monitor service is initialized, nothing is reported for the rest of that
    // borrowing.
    if (!BbServiceManager.isServiceInitialized(ConnectionMonitorService.class.getName()))
    {
      return null;
    }
    ConnectionMonitorService service = ConnectionMonitorServiceFactory.getInstance();
    for (String name : service.getDatabaseNames())
    {
      ConnectionMonitor monitor = service.getMonitor(name);
      // Example: URL jdbc:oracle:thin:@DBHOST:1521:BB with user bbuser matches a monitor whose
      // host is dbhost, instance bb and user BBUSER. The first match in getDatabaseNames order
      // wins.
      if (monitor instanceof ConnectionMonitorImpl && equal(user, monitor.getDatabaseUser())
          && contains(url, monitor.getDatabaseHost()) && contains(url, monitor.getDatabaseInstance()))
      {
        return (ConnectionMonitorImpl) monitor;
      }
    }
    return null;
  }

  private static boolean contains(String url, String part)
  {
    // A null host or instance never matches. A non-null one matches as a case-insensitive
    // substring of the URL.
    return part != null && url.toLowerCase().contains(part.toLowerCase());
  }

  private static boolean equal(String a, String b)
  {
    // Two null users match; otherwise the comparison ignores case.
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  @Override
  protected String reportQuery(String query, Object[] args, String name, long start, long delta)
  {
    report(sql(query, args), delta, null);
    return super.reportQuery(query, args, name, start, delta);
  }

  @Override
  protected String reportSlowQuery(String query, Object[] args, String name, long start, long delta)
  {
    report(sql(query, args), delta, null);
    return super.reportSlowQuery(query, args, name, start, delta);
  }

  @Override
  protected String reportFailedQuery(String query, Object[] args, String name, long start, Throwable t)
  {
    // Listeners take an SQLException, so any other throwable is wrapped, with the original kept as
    // its cause.
    SQLException error = t instanceof SQLException ? (SQLException) t : new SQLException(String.valueOf(t), t);
    // A failure has no duration, so elapsed time runs to now. start is taken as milliseconds, like
    // currentTimeMillis.
    report(sql(query, args), System.currentTimeMillis() - start, error);
    return super.reportFailedQuery(query, args, name, start, t);
  }

  /**
   * The statement's SQL: a prepared statement's own, or the one handed to a plain statement's
   * execute call.
   */
  private static String sql(String query, Object[] args)
  {
    // Example: Statement.execute("select 1") gives a null query and args ["select 1"], so the SQL
    // is the first argument.
    if (query == null && args != null && args.length > 0 && args[0] instanceof String)
    {
      return (String) args[0];
    }
    return query;
  }

  private void report(String sql, long elapsedTime, SQLException error)
  {
    ConnectionMonitorImpl monitor = _monitor;
    // Read once into a local so that closeInvoked clearing the field cannot cause a null
    // dereference here. A closed monitor is skipped.
    if (monitor != null && !monitor.isClosed())
    {
      monitor.handleSQLExecuted(sql, elapsedTime, error);
    }
  }

  /**
   * Preparing a statement executes nothing; the execution is reported when it runs.
   */
  @Override
  protected void prepareStatement(String sql, long time)
  {
  }

  /**
   * Preparing a call executes nothing; the execution is reported when it runs.
   */
  @Override
  protected void prepareCall(String query, long time)
  {
  }

  /**
   * Closing the connection hands it back to the pool; the next borrower's {@link #reset} looks the
   * monitor up again, so nothing is kept here.
   */
  @Override
  public void closeInvoked()
  {
    _monitor = null;
  }
}
