/*
 * Supplies connection pools with sizing and timeout settings read from the data store descriptor's
 * pool and driver properties, choosing keys by the pool's priority. Each getter uses the lp-
 * prefixed key when the priority is LOW and the plain key otherwise. If the descriptor, its
 * property set or the key is missing, the getter falls back to a fixed default. Typed helpers
 * parse the string value with Integer.parseInt or Boolean.parseBoolean. A plain connection count
 * is raised and lowered by subclasses as connections are handed out and returned, and JDBC wrapper
 * queries are answered against this object's runtime class.
 */
package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionPoolImpl;
import blackboard.db.DataStoreDescriptor;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Subclasses should represent an implementation of ConnectionPool that uses a standardized set of
 * pool properties. The underlying connection pooling strategies will be different, but the
 * configuration format will be derived from a standard set of Blackboard pool properties.
 *
 */
public abstract class AbstractConnectionPool implements ConnectionPoolImpl
{
  /**
   * Pool property keys for normal priority; each has an lp- counterpart below that is read instead
   * when the priority is LOW.
   */
  private static final String INIT_POOL = "init-pool-size";
  private static final String MIN_POOL = "min-pool-size";
  private static final String MAX_POOL = "max-pool-size";
  private static final String TIMEOUT = "timeout";
  private static final String MAX_IDLE = "max-idle-size";
  /**
   * Low-priority counterparts of the keys above, so one descriptor can size a LOW pool and a
   * normal pool differently.
   */
  private static final String LOW_PRIORITY_INIT_POOL = "lp-init-pool-size";
  private static final String LOW_PRIORITY_MIN_POOL = "lp-min-pool-size";
  private static final String LOW_PRIORITY_MAX_POOL = "lp-max-pool-size";
  private static final String LOW_PRIORITY_TIMEOUT = "lp-timeout";
  private static final String LOW_PRIORITY_MAX_IDLE = "lp-max-idle-size";
  /**
   * Source of both property sets; when it is null every getter returns its default.
   */
  protected final DataStoreDescriptor _config;
  /** The priority of this pool */
  protected final ConnectionManager.Priority _priority;
  /** the current connection count for this connection pool */
  private int _connectionCount = 0;

  /**
   * Create an instance of AbstractConnectionPool.
   * 
   * @param config - the data store descriptor
   */
  public AbstractConnectionPool(DataStoreDescriptor config, ConnectionManager.Priority priority)
  {
    _config = config;
    _priority = priority;
  }

  /**
   * Increments the connection count by one.
   */
  public void incrementConnectionCount()
  {
    // AbstractDataSourcePool.getConnection calls this only when the data source returned a
    // non-null connection.
    _connectionCount++;
  }

  /**
   * Decrements the connection count by one.
   */
  public void decrementConnectionCount()
  {
    // AbstractDataSourcePool.releaseConnection calls this only after close() succeeds, so a failed
    // close leaves the count unchanged.
    _connectionCount--;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init() throws InitializationException
  {
    // do nothing by default
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getConnectionCount()
  {
    return _connectionCount;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void discardConnection(Connection con) throws SQLException
  {
    // do nothing by default
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // Succeeds when iface is this runtime class or one of its supertypes or interfaces, such as
    // ConnectionPoolImpl; any other type throws SQLException.
    if (iface.isAssignableFrom(this.getClass())) return (T) this;
    throw new SQLException("Cannot convert " + this.getClass() + " into a " + iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return iface.isAssignableFrom(this.getClass());
  }

  @Override
  public int getMinPoolSize()
  {
    // Example: a LOW pool with lp-min-pool-size=2 gets 2; with that key absent it gets 1, and
    // min-pool-size is not consulted.
    String key = _priority == ConnectionManager.Priority.LOW ? LOW_PRIORITY_MIN_POOL : MIN_POOL;
    return getPoolProperty(key, 1);
  }

  @Override
  public int getMaxPoolSize()
  {
    String key = _priority == ConnectionManager.Priority.LOW ? LOW_PRIORITY_MAX_POOL : MAX_POOL;
    return getPoolProperty(key, 10);
  }

  public int getMaxIdleSize()
  {
    String key = _priority == ConnectionManager.Priority.LOW ? LOW_PRIORITY_MAX_IDLE : MAX_IDLE;
    return getPoolProperty(key, 10);
  }

  protected int getLoginTimeout()
  {
    // Unlike the pool sizes, the login timeout is read from the driver properties, not the pool
    // properties.
    String key = _priority == ConnectionManager.Priority.LOW ? LOW_PRIORITY_TIMEOUT : TIMEOUT;
    return getDriverProperty(key, 10);
  }

  protected int getInitialPoolSize()
  {
    String key = _priority == ConnectionManager.Priority.LOW ? LOW_PRIORITY_INIT_POOL : INIT_POOL;
    return getPoolProperty(key, 1);
  }

  protected String getDriverProperty(String key, String defaultValue)
  {
    String result = defaultValue;

    if (_config != null)
    {
      Properties configProps = _config.getDriverProps();
      // Properties.getProperty returns defaultValue for an absent key, so the default applies here
      // as well as when no property set exists.
      if (configProps != null)
        result = configProps.getProperty(key, defaultValue);
    }

    return result;
  }

  protected int getDriverProperty(String key, int defaultValue)
  {
    // The int default is passed through String.valueOf and parsed back; a non-numeric configured
    // value makes parseInt throw NumberFormatException.
    return Integer.parseInt(getDriverProperty(key, String.valueOf(defaultValue)));
  }

  protected String getPoolProperty(String key, String defaultValue)
  {
    if (null != _config && null != _config.getPoolProps())
      return _config.getPoolProps().getProperty(key, defaultValue);
    return defaultValue;
  }

  protected int getPoolProperty(String key, int defaultValue)
  {
    return Integer.parseInt(getPoolProperty(key, String.valueOf(defaultValue)));
  }

  protected boolean getPoolProperty(String key, boolean defaultValue)
  {
    // parseBoolean yields true only for "true" in any letter case; any other configured text
    // yields false, not the default.
    return Boolean.parseBoolean(getPoolProperty(key, String.valueOf(defaultValue)));
  }
}
