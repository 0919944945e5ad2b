/*
 * Builds and manages a Tomcat JDBC connection pool for one data store. initDataSource assembles
 * the pool properties from the data store descriptor and the platform configuration: the JDBC URL,
 * credentials, driver properties, validation, interceptors and pool sizes. It then creates the
 * data source through the Tomcat factory and registers the pool's JMX bean under a name chosen
 * from the database user. close shuts the data source down, and discardConnection removes a single
 * connection from the pool.
 */
package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DataStoreDescriptor;
import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.DbTypeProperties;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.GeneralUtil;
import blackboard.util.JMXUtil;
import blackboard.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.apache.tomcat.jdbc.pool.jmx.ConnectionPoolMBean;

public class TomcatConnectionPool extends AbstractDataSourcePool
{
  public TomcatConnectionPool(DataStoreDescriptor config, ConnectionManager.Priority priority)
  {
    super(config, priority);
  }

  @Override
  public void close()
  {
    // Null when no data source has been created yet; in that case nothing is closed.
    DataSource ds = (DataSource) getDataSource();
    if (ds != null)
    {
      ds.close();
    }
  }

  @Override
  protected javax.sql.DataSource initDataSource() throws InitializationException
  {
    DbType dbType = _config.getDbType();
    DbTypeProperties dbTypeProperties = dbType.getProperties();

    ConfigurationService conf = ConfigurationServiceFactory.getInstance();

    // These settings are read for every database type and passed to DbConnectionSettings, which
    // decides how they are used.
    String nameType = conf.getBbProperty("bbconfig.database.server.instancenametype.oracle", "SID");
    String driverType = conf.getBbProperty("bbconfig.oracle.client.drivertype", "thin");
    String tnsName = conf.getBbProperty("bbconfig.database.type.oracle.tns", "");
    boolean failover = Boolean.valueOf(conf.getBbProperty("bbconfig.database.server.failover", "false"));
    String failoverHost = conf.getBbProperty("bbconfig.database.server.failover.fullhostname", "");
    // Missing or non-numeric port values become -1.
    int failoverPort = GeneralUtil.safeParseInt(conf.getBbProperty("bbconfig.database.server.failover.portnumber"), -1);

    String url;
    // Data-warehouse instances use the configured URL as is; the others get one built from host,
    // port, instance and the settings above.
    if (_config.isDwInstance())
    {
      url = _config.getJdbcUrl();
    }
    else
    {
      url = dbTypeProperties.getJdbcUrl(
      DbConnectionSettings.createFor(dbType, _config.getDbHost(), _config.getDbPort(), _config.getDbInstance(),
      _config.getDbUser(), nameType, driverType, tnsName, failover, failoverHost, failoverPort));
    }

    Properties prop = new Properties();

    prop.setProperty("username", _config.getDbUser());
    prop.setProperty("password", _config.getDbPass());
    prop.setProperty("name", _config.getDbName());
    prop.setProperty("driverClassName", _config.getDriver());
    prop.setProperty("url", url);

    Properties configProps = _config.getDriverProps();
    if (configProps != null)
    {
      try (ByteArrayOutputStream os = new ByteArrayOutputStream())
      {
        // The driver properties are serialized in Properties.store text form and then handed to
        // the pool as a single string.
        configProps.store(os, null);
        prop.setProperty("connectionProperties", os.toString("UTF-8"));
      }
      catch (IOException e)
      {
        throw new InitializationException(e);
      }
    }

    // A validation query is set only for drivers that cannot validate a connection through
    // Connection.isValid.
    if (!_config.getDbType().getProperties().jdbcDriverSupportsConnectionIsValid())
    {
      prop.setProperty("validationQuery", dbTypeProperties.getValidationQuery());
    }

    // Interceptors are never applied to data-warehouse pools; for other pools a missing or empty
    // property leaves none configured.
    if (!_config.isDwInstance())
    {
      String jdbcInterceptors = conf.getBbProperty("bbconfig.database.jdbc.interceptors");
      if (StringUtil.notEmpty(jdbcInterceptors))
      {
        prop.setProperty("jdbcInterceptors", jdbcInterceptors);
      }
    }

    prop.setProperty("maxActive", String.valueOf(getMaxPoolSize()));
    prop.setProperty("initialSize", String.valueOf(getInitialPoolSize()));
    prop.setProperty("minIdle", String.valueOf(getMinPoolSize()));
    prop.setProperty("maxIdle", String.valueOf(getMaxIdleSize()));

    // Added last, so any pool property in the descriptor overrides the values set above, including
    // the sizes, URL and credentials.
    prop.putAll(_config.getPoolProps());

    DataSourceFactory dsFactory = new DataSourceFactory();
    try
    {
      javax.sql.DataSource dataSource = dsFactory.createDataSource(prop);
      registerJmxBean(dataSource);
      return dataSource;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error creating data source", e);
      // Creation failures are logged, then rethrown as InitializationException.
      throw new InitializationException(e);
    }
  }

  private void registerJmxBean(javax.sql.DataSource dataSource)
  {
    // Only Tomcat data sources expose a JMX pool; other kinds are left unregistered.
    if (dataSource instanceof DataSource)
    {
      final String jmxName;
      final String user = _config.getDbUser();

      // For example, user "x_admin" gives ConnectionPoolAdmin, "x_stats" gives
      // ConnectionPoolStats, an empty or null user gives ConnectionPool, and any other user gives
      // ConnectionPoolDefault.
      if (StringUtil.isEmpty(user))
      {
        jmxName = "ConnectionPool";
      }
      else if (user.endsWith("_admin"))
      {
        jmxName = "ConnectionPoolAdmin";
      }
      else if (user.endsWith("_stats"))
      {
        jmxName = "ConnectionPoolStats";
      }
      else
      {
        jmxName = "ConnectionPoolDefault";
      }

      DataSource ds = (DataSource) dataSource;
      JMXUtil.registerLearnJmxBean(jmxName, ds.getPool().getJmxPool(),
      ConnectionPoolMBean.class);
    }
  }

  @Override
  public void discardConnection(Connection con) throws SQLException
  {
    // Throws SQLException if the connection does not wrap a Tomcat pooled connection.
    PooledConnection pooledConnection = con.unwrap(PooledConnection.class);
    // Marked discarded before closing, so the close releases the physical connection rather than
    // returning it for reuse.
    pooledConnection.setDiscarded(true);
    con.close();
  }
}
