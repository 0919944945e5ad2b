package blackboard.db;

import blackboard.base.InitializationException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Wrapper;

/**
 * A pool of database connections for one data store, as configured by its
 * {@link DataStoreDescriptor}. Implementations have a public constructor taking
 * <code>(DataStoreDescriptor, ConnectionManager.Priority)</code>; the
 * {@link ConnectionManager} builds them from the descriptor's pool class name.
 */
public interface ConnectionPoolImpl extends Wrapper
{
  /**
   * Creates the underlying pool and checks that a connection can be made.
   */
  public void init() throws InitializationException;

  /**
   * @return an open connection from the pool
   */
  public Connection getConnection() throws ConnectionNotAvailableException;

  /**
   * Returns a connection to the pool.
   */
  public void releaseConnection( Connection con );

  /**
   * Closes the connection and removes its physical connection from the pool, for a connection
   * that is no longer usable.
   */
  public void discardConnection( Connection con ) throws SQLException;

  /**
   * @return the number of connections handed out and not yet released
   */
  public int getConnectionCount();

  /**
   * The smallest number of connections the pool is configured to keep.
   */
  public int getMinPoolSize();

  /**
   * The largest number of connections the pool may hold. Once that many are handed out,
   * getConnection can fail with ConnectionNotAvailableException.
   */
  public int getMaxPoolSize();

  /**
   * Closes the pool and all its connections.
   */
  public void close();
}
