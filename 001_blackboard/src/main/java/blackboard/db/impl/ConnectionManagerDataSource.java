/*
 * Adapts a connection manager to the DataSource interface: getConnection borrows a connection from
 * the manager and returns a dynamic proxy around it whose close hands the connection back instead
 * of closing it. The proxy keeps a released flag; after release, isClosed reports true and
 * Connection calls fail, while unwrap still reaches the real connection. Login timeout and log
 * writer are only stored, and callers cannot choose credentials.
 */
package blackboard.db.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;

import com.google.common.base.Preconditions;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A {@link DataSource} over a {@link ConnectionManager}: connections come from the manager, and
 * closing one hands it back to the manager (inside a transaction the transaction's connection
 * stays open).
 */
public class ConnectionManagerDataSource implements DataSource
{
  private final ConnectionManager _connectionManager;
  private PrintWriter _logWriter;
  private int _loginTimeout;

  public ConnectionManagerDataSource( ConnectionManager connectionManager )
  {
    // A null manager fails here with NullPointerException rather than on the first getConnection.
    _connectionManager = Preconditions.checkNotNull( connectionManager );
  }

  /**
   * @return the manager the connections come from
   */
  public ConnectionManager getConnectionManager()
  {
    return _connectionManager;
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    final Connection con;
    try
    {
      con = _connectionManager.getConnection();
    }
    catch ( ConnectionNotAvailableException e )
    {
      // The manager's checked ConnectionNotAvailableException becomes the SQLException the
      // DataSource contract allows, kept as the cause.
      throw new SQLException( e.getMessage(), e );
    }
    // One-element array serving as a flag the lambda can change; each proxy has its own, so a
    // borrowed connection is released at most once through its proxy.
    final boolean[] released = new boolean[1];
    return (Connection) Proxy.newProxyInstance( Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                                                ( proxy, method, args ) -> {
                                                  String name = method.getName();
                                                  // Only the no-argument close releases; a second
                                                  // close finds the flag set and does nothing, so the
                                                  // manager does not receive the same connection twice
                                                  // from this proxy.
                                                  if ( "close".equals( name ) && method.getParameterCount() == 0 )
                                                  {
                                                    if ( !released[0] )
                                                    {
                                                      released[0] = true;
                                                      _connectionManager.releaseConnection( con );
                                                    }
                                                    return null;
                                                  }
                                                  if ( "isClosed".equals( name ) && released[0] )
                                                  {
                                                    return Boolean.TRUE;
                                                  }
                                                  // Checked before the closed test, so unwrapping to a
                                                  // type the real connection has returns it even after
                                                  // release; other types fall through to the
                                                  // connection's own unwrap.
                                                  if ( "unwrap".equals( name ) && ( (Class<?>) args[0] ).isInstance( con ) )
                                                  {
                                                    return con;
                                                  }
                                                  // Methods declared by Object, such as toString,
                                                  // still reach the real connection after release;
                                                  // Connection methods throw.
                                                  if ( released[0] && method.getDeclaringClass() != Object.class )
                                                  {
                                                    throw new SQLException( "Connection is closed" );
                                                  }
                                                  try
                                                  {
                                                    return method.invoke( con, args );
                                                  }
                                                  catch ( InvocationTargetException e )
                                                  {
                                                    // Reflection wraps whatever the connection throws;
                                                    // rethrowing the cause gives callers the original
                                                    // SQLException.
                                                    throw e.getCause();
                                                  }
                                                } );
  }

  @Override
  public Connection getConnection( String username, String password ) throws SQLException
  {
    throw new SQLFeatureNotSupportedException( "Connections use the credentials of the data store" );
  }

  @Override
  public PrintWriter getLogWriter()
  {
    return _logWriter;
  }

  @Override
  public void setLogWriter( PrintWriter out )
  {
    _logWriter = out;
  }

  /**
   * Stored only; getConnection does not pass it to the manager.
   */
  @Override
  public void setLoginTimeout( int seconds )
  {
    _loginTimeout = seconds;
  }

  @Override
  public int getLoginTimeout()
  {
    return _loginTimeout;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  @SuppressWarnings( "unchecked" )
  public <T> T unwrap( Class<T> iface ) throws SQLException
  {
    // Only this class or one of its supertypes unwraps, and the result is this object itself.
    if ( iface.isInstance( this ) )
    {
      return (T) this;
    }
    throw new SQLException( "Not a wrapper for " + iface );
  }

  @Override
  public boolean isWrapperFor( Class<?> iface )
  {
    return iface.isInstance( this );
  }
}
