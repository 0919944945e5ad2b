/*
 * Fixed database and pool settings with one changing figure, the connection usage, which the
 * setter overwrites and the getter reads without locking.
 */
package blackboard.platform.monitor.db.impl;

import blackboard.platform.monitor.db.DatabaseInfo;

/**
 * The database and pool figures of a connection monitor; the connection usage is updated as
 * connections are taken and given back.
 */
public class DatabaseInfoImpl implements DatabaseInfo
{
  private final int _minPoolSize;
  private final int _maxPoolSize;
  private final String _databaseHost;
  private final String _databaseInstance;
  private final String _databaseName;
  private final String _databaseUser;
  /**
   * Volatile so that a value set on one thread is seen by readers on other threads; this class
   * only sets whole values and never increments the figure in place.
   */
  private volatile int _connectionUsage;

  public DatabaseInfoImpl(int currentPoolSize, int minPoolSize, int maxPoolSize, String databaseHost,
      String databaseInstance, String databaseName, String databaseUser)
  {
    // The current pool size passed to the constructor seeds the usage until the first
    // setConnectionUsage call.
    _connectionUsage = currentPoolSize;
    _minPoolSize = minPoolSize;
    _maxPoolSize = maxPoolSize;
    _databaseHost = databaseHost;
    _databaseInstance = databaseInstance;
    _databaseName = databaseName;
    _databaseUser = databaseUser;
  }

  public void setConnectionUsage(int connectionUsage)
  {
    _connectionUsage = connectionUsage;
  }

  @Override
  public int getConnectionUsage()
  {
    return _connectionUsage;
  }

  @Override
  public String getDatabaseName()
  {
    return _databaseName;
  }

  @Override
  public String getDatabaseHost()
  {
    return _databaseHost;
  }

  @Override
  public String getDatabaseInstance()
  {
    return _databaseInstance;
  }

  @Override
  public String getDatabaseUser()
  {
    return _databaseUser;
  }

  @Override
  public int getMinPoolSize()
  {
    return _minPoolSize;
  }

  @Override
  public int getMaxPoolSize()
  {
    return _maxPoolSize;
  }

  @Override
  public String toString()
  {
    // For example, user bb, host dbhost, instance db1 and name main give "bb@dbhost/db1 (main)"; a
    // null field prints as "null".
    return _databaseUser + "@" + _databaseHost + "/" + _databaseInstance + " (" + _databaseName + ")";
  }
}
