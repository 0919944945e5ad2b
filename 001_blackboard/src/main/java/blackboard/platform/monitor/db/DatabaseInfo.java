package blackboard.platform.monitor.db;

/**
 * What a connection monitor knows about its database and pool.
 */
public interface DatabaseInfo
{
  /**
   * The same figures a ConnectionMonitor exposes, without any listener methods.
   */
  String getDatabaseName();

  String getDatabaseHost();

  String getDatabaseInstance();

  String getDatabaseUser();

  int getMinPoolSize();

  int getMaxPoolSize();

  /**
   * @return the number of connections in use
   */
  int getConnectionUsage();
}
