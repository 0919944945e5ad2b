package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DataStoreDescriptor;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Base of the connection pools of Oracle data stores: the data source is an Oracle pool data
 * source and connections are handed out as {@link OracleConnection OracleConnections}.
 */
public abstract class AbstractOracleConnectionPool extends AbstractDataSourcePool
{
  protected AbstractOracleConnectionPool( DataStoreDescriptor config, ConnectionManager.Priority priority )
  {
    super( config, priority );
  }

  @Override
  protected abstract PoolDataSource initDataSource() throws InitializationException;

  @Override
  public OracleConnection getConnection() throws ConnectionNotAvailableException
  {
    // A null from the pool is passed on as null.
    Connection con = super.getConnection();
    if ( con == null )
    {
      return null;
    }
    try
    {
      // Pooled connections may be wrappers; unwrap reaches the driver's Oracle connection.
      return con instanceof OracleConnection ? (OracleConnection) con : con.unwrap( OracleConnection.class );
    }
    catch ( SQLException e )
    {
      // The connection is handed back before throwing so that it is not held.
      releaseConnection( con );
      throw new ConnectionNotAvailableException( "Not an Oracle connection: " + e.getMessage(), e );
    }
  }
}
