/*
 * Builds an Oracle UCP pool data source from the data store descriptor, Blackboard configuration
 * properties and the inherited pool sizing getters. It later destroys that pool by its generated
 * identifier. initDataSource chooses how the database is addressed: a JDBC URL built from the TNS
 * name for non-thin drivers, otherwise a SID database name or a service name property.
 * getConnection runs the inherited retrieval with this class's loader as the thread context class
 * loader. close destroys the pool registered under the same identifier that initDataSource
 * assigned.
 */
package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DataStoreDescriptor;
import blackboard.db.DbConnectionSettings;
import blackboard.db.DbTypeFactory;
import blackboard.db.DbTypeProperties;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.ThreadUtil;
import blackboard.util.UuidFactory;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * Connection Pool implementation based on Oracle Universal Connection Pooling.
 */
public class OracleUniversalConnectionPool extends AbstractOracleConnectionPool
{
  /**
   * Random pool name, one per instance; initDataSource registers the pool under it and close looks
   * the pool up by it in the UCP manager.
   */
  private final String _poolId = UuidFactory.createUuid();

  public OracleUniversalConnectionPool(DataStoreDescriptor config, ConnectionManager.Priority priority)
  {
    super(config, priority);
  }

  @Override
  protected PoolDataSource initDataSource() throws InitializationException
  {
    try
    {
      PoolDataSource ds = PoolDataSourceFactory.getPoolDataSource();

      ds.setConnectionPoolName(_poolId);
      ds.setConnectionFactoryClassName(getDataSourceName());

      String host = _config.getDbHost();
      ds.setServerName(host);

      ConfigurationService conf = ConfigurationServiceFactory.getInstance();
      // The driver type defaults to thin; only a non-thin type together with a configured TNS name
      // switches to URL-based addressing.
      String driverType = conf.getBbProperty("bbconfig.oracle.client.drivertype", "thin");

      ds.setConnectionFactoryProperty("driverType", driverType);
      ds.setNetworkProtocol("tcp");

      String nameType = conf.getBbProperty("bbconfig.database.server.instancenametype.oracle", "SID");
      String name = _config.getDbInstance();
      String tnsName = conf.getBbProperty("bbconfig.database.type.oracle.tns");
      // A descriptor port of -1 is replaced by 1521, the standard Oracle listener port.
      int port = _config.getDbPort() == -1 ? 1521 : _config.getDbPort();

      if (!"thin".equals(driverType) && StringUtil.notEmpty(tnsName))
      {
        DbTypeProperties oracleProps = DbTypeFactory.getInstance("oracle").getProperties();
        DbConnectionSettings.OracleConnectionSettings settings = new DbConnectionSettings.OracleConnectionSettings(host, port, nameType, name, driverType, tnsName);

        // The URL comes from the Oracle type properties; the server name set earlier and the port
        // set below are still applied to the data source.
        ds.setURL(oracleProps.getJdbcUrl(settings));
      }
      else if ("SID".equals(nameType))
      {
        ds.setDatabaseName(name);
      }
      else
      {
        // Any name type other than SID is treated as a service name.
        ds.setConnectionFactoryProperty("serviceName", name);
      }
      ds.setPortNumber(port);

      ds.setUser(_config.getDbUser());
      ds.setPassword(_config.getDbPass());

      ds.setLoginTimeout(getLoginTimeout());
      ds.setInitialPoolSize(getInitialPoolSize());
      ds.setMinPoolSize(getMinPoolSize());
      ds.setMaxPoolSize(getMaxPoolSize());
      // The statement cache size comes from the driver property statement-cache-size and defaults
      // to 0; implicit statement caching is switched on next.
      ds.setMaxStatements(getDriverProperty("statement-cache-size", 0));
      ds.setConnectionFactoryProperty("implicitCachingEnabled", "true");

      return ds;
    }
    catch (SQLException e)
    {
      // A SQLException from any setter aborts initialization, wrapped in InitializationException.
      throw new InitializationException(e);
    }
  }

  /**
   * Protected, so a subclass can name a different connection factory class for initDataSource to
   * use.
   */
  protected String getDataSourceName()
  {
    return OracleDataSource.class.getCanonicalName();
  }

  @Override
  public OracleConnection getConnection() throws ConnectionNotAvailableException
  {
	try {
	  // Runs the inherited getConnection with this class's class loader supplied as the context
	  // class loader for the call.
	  return ThreadUtil.callWithContextClassLoader(() -> {
		return super.getConnection();
	  }, getClass().getClassLoader());
    }
    catch(ConnectionNotAvailableException e)
    {
      // ConnectionNotAvailableException passes through unchanged; any other exception from the
      // call is wrapped with the message "Error".
      throw e;
    }
    catch (Exception e)
    {
      throw new ConnectionNotAvailableException("Error", e);
    }
  }

  @Override
  public void close()
  {
    try
    {
      UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().destroyConnectionPool(_poolId);
    }
    catch (UniversalConnectionPoolException e)
    {
      // A failure to destroy the pool is only logged at debug level, so close does not propagate
      // it.
      LogServiceFactory.getInstance().logDebug("Could not stop pool", e);
    }
  }
}
