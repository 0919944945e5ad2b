package blackboard.db.impl;

import blackboard.db.ConnectionManager;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Base of the data sources over the platform's connection managers: connections use the
 * credentials of their data store, and can be asked for at a {@link ConnectionManager.Priority}.
 */
public abstract class BaseDataSource implements DataSource
{
  /**
   * These settings are only stored and returned here.
   */
  private PrintWriter _logWriter;
  private int _loginTimeout;

  /**
   * @param priority the priority of the work the connection is for
   * @return a connection; closing it hands it back
   */
  public abstract Connection getConnection( ConnectionManager.Priority priority ) throws SQLException;

  @Override
  public Connection getConnection( String username, String password ) throws SQLException
  {
    // This always throws. Connections carry the data store's credentials, never the caller's.
    throw new SQLFeatureNotSupportedException( "Connections use the credentials of their data store" );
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
    // The DataSource contract allows this exception when java.util.logging is not used.
    throw new SQLFeatureNotSupportedException();
  }
}
