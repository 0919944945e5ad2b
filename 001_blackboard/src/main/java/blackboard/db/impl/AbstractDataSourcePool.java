package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DataStoreDescriptor;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.Date;

import javax.sql.DataSource;

/**
 * Utility parent class for javax.sql.DataSource based connection pools, to cut down on repeated
 * code. Handles connection releases, and database reconnection attempts.
 * 
 */
public abstract class AbstractDataSourcePool extends AbstractConnectionPool
{
  /**
   * A unique name for this pool.
   */
  private String _poolName;

  /**
   * The Data Source to extract connections from.
   */
  private DataSource _dataSource;

  /**
   * Indicates that the underlying datsource has been successfully created and connections could be
   * made.
   */
  private boolean _initialized = false;

  /**
   * The amount of time to try and reconnect to the database before giving up.
   */
  private long _reconnectTimeOutSec;

  public AbstractDataSourcePool(DataStoreDescriptor config, ConnectionManager.Priority priority)
  {
    super(config, priority);
  }

  protected DataSource getDataSource()
  {
    return _dataSource;
  }

  protected String getPoolName()
  {
    return _poolName;
  }

  @VisibleForTesting
  protected void setInitialized(boolean initialized)
  {
    _initialized = initialized;
  }

  @VisibleForTesting
  protected void setReconnectTimeOutSec(long reconnectTimeOutSec)
  {
    _reconnectTimeOutSec = reconnectTimeOutSec;
  }

  /**
   * The pool has been created so lets test that the connection works.
   * 
   * @throws InitializationException If there is an error trying to intialize
   */
  @Override
  public void init() throws InitializationException
  {
    // These fields must be set before the test connection below, because getConnection reads
    // _dataSource and _reconnectTimeOutSec.
    _poolName = _config.getKey();
    _dataSource = initDataSource();
    _reconnectTimeOutSec = _config.getReconnectTimeOut();

    try
    {
      Connection test = getConnection();
      releaseConnection(test);
      // Set only after a test connection succeeds. Until then, getConnection fails after the
      // immediate retries instead of waiting out the reconnect timeout.
      _initialized = true;
    }
    catch (ConnectionNotAvailableException err)
    {
      throw new InitializationException(err.getMessage(), err);
    }
  }

  /**
   * Initializes and returns the underlying javax.sql.DataSource
   * 
   * @return DataSource configured datasource.
   * @throws InitializationException If there is an error trying to intialize
   */
  protected abstract DataSource initDataSource() throws InitializationException;

  /**
   * Retrieves a new connection from the pool. In case of errors, it checks if we need to sleep and
   * retry, or if the errors are fatal.
   */
  @Override
  public Connection getConnection() throws ConnectionNotAvailableException
  {
    // Each pass has two layers: up to 100 immediate retries on SQLRecoverableException, then an
    // outer loop with 1 second sleeps. The outer loop runs only once the pool is initialized and
    // stays within _reconnectTimeOutSec. For example, a timeout of 30 gives about 30 outer
    // attempts.
    Date startPoint = new Date();
    ConnectionNotAvailableException cnae = null;
    boolean keepTrying = false;

    // Retry immediately on recoverable errors; once initialized, keep retrying until the
    // reconnect timeout has passed.
    do
    {
      try
      {
        Connection con = null;
        // reset these on each attempt to connect.
        int retryCount = 0;
        SQLException firstError = null;

        while (true)
        {
          try
          {
            con = _dataSource.getConnection();
            // A null connection is returned as is, without being counted.
            if (null != con)
              incrementConnectionCount();
            return con;
          }
          catch (SQLRecoverableException sre)
          {
            retryCount++;
            // Only remember the first error.
            if (null == firstError)
              firstError = sre;
            // The first error is rethrown rather than the last, so the root cause is kept. A
            // non-recoverable SQLException skips straight to the outer handler.
            if (retryCount >= 100)
              throw firstError;
          }
        }
      }
      catch (SQLException err)
      {
        cnae = new ConnectionNotAvailableException(err.getMessage(), err);
        if (_initialized)
        {
          // The elapsed time is measured from the first attempt of this call, not from the latest
          // retry.
          keepTrying = (new Date().getTime() - startPoint.getTime()) < _reconnectTimeOutSec * 1000L;
          if (keepTrying)
            try
            {
              Thread.sleep(1000L);
            }
            catch (InterruptedException e)
            {
              // Interruption ends the retries right away. The thread's interrupt flag is not
              // restored.
              throw new ConnectionNotAvailableException(e.getMessage(), e);
            }
        }
      }
    }
    while (keepTrying);

    // cnae is non-null whenever the loop exits, so the fallback message is used only if that rule
    // stops holding.
    throw (null == cnae) ? new ConnectionNotAvailableException(
        "The Database connection cannot be obtained from the Data source") : cnae;
  }

  /**
   * Returns a connection back to the pool to be reused.
   */
  @Override
  public void releaseConnection(Connection con)
  {
    try
    {
      // If close throws, the count is not decremented.
      con.close();
      decrementConnectionCount();
    }
    catch (SQLException e1)
    {
      LogServiceFactory.getInstance().logInfo("Could not properly release connection.", e1);
    }
  }
}
