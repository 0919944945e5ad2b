/*
 * Supplies JDBC connections straight from a driver instance created by reflection, with no
 * pooling. Each getConnection call asks that driver to connect to the stored URL, using the stored
 * properties or a per-call copy of them. The log writer and login timeout are only stored and
 * returned; the connection methods do not pass them to the driver.
 */
package blackboard.db.schema.impl;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A data source without pooling: each {@link #getConnection()} opens a new physical connection
 * through the JDBC driver, for schema work that runs outside the platform's pools.
 */
public class DirectDataSource implements DataSource
{
  private final Driver _driver;
  private final String _url;
  private final Properties _props;
  private PrintWriter _logWriter;
  private int _loginTimeout;

  /**
   * @param driverClassName the JDBC driver class
   * @param url the JDBC URL
   * @param props connection properties (user, password, driver settings)
   */
  public DirectDataSource( String driverClassName, String url, Properties props )
    throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    // The driver class must have a no-argument constructor; it is instantiated here and then used
    // directly through Driver.connect.
    Class<?> driverClass = Class.forName( driverClassName );
    try
    {
      _driver = (Driver) driverClass.getDeclaredConstructor().newInstance();
    }
    catch ( InvocationTargetException | NoSuchMethodException e )
    {
      // Constructor lookup and invocation failures are rethrown as InstantiationException with the
      // original as cause, so callers deal with the declared checked exceptions only.
      InstantiationException ie = new InstantiationException( "Cannot create driver " + driverClassName );
      ie.initCause( e );
      throw ie;
    }
    _url = url;
    // Copying the entries means later changes to the caller's Properties object do not reach
    // connections made by this source.
    _props = new Properties();
    _props.putAll( props );
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    Connection con = _driver.connect( _url, _props );
    // Driver.connect returns null, rather than throwing, when the URL is not of a kind it handles;
    // that case is turned into an SQLException here.
    if ( con == null )
    {
      throw new SQLException( "The driver does not accept the URL " + _url );
    }
    return con;
  }

  @Override
  public Connection getConnection( String username, String password ) throws SQLException
  {
    // A fresh Properties per call lets the given user and password override the stored ones for
    // this one connection while _props stays unchanged.
    Properties props = new Properties();
    props.putAll( _props );
    props.setProperty( "user", username );
    props.setProperty( "password", password );
    Connection con = _driver.connect( _url, props );
    if ( con == null )
    {
      throw new SQLException( "The driver does not accept the URL " + _url );
    }
    return con;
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
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  @SuppressWarnings( "unchecked" )
  public <T> T unwrap( Class<T> iface ) throws SQLException
  {
    // Unwrapping succeeds only for types this object itself is, such as DataSource or
    // DirectDataSource; any other interface fails.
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
