package blackboard.platform.monitor.db;

import blackboard.platform.monitor.Monitor;

/**
 * Watches the connection pool of one database and the SQL run on it; listeners receive pool events
 * ({@link ConnectionPoolListener}) and SQL events ({@link SQLExecutionListener}).
 */
public interface ConnectionMonitor extends Monitor<ConnectionMonitorListener>
{
  String getDatabaseName();

  /**
   * @return the number of connections in use
   */
  int getConnectionUsage();

  /**
   * Host, instance and user are what ConnectionMonitorInterceptor matches against a pool's URL and
   * user, ignoring case.
   */
  String getDatabaseHost();

  String getDatabaseInstance();

  String getDatabaseUser();

  int getMinPoolSize();

  int getMaxPoolSize();
}
