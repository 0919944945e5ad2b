/*
 * Sets up the platform's JDBC service: it reads two connection-tracing flags from the passed
 * configuration into ConnectionManager, then initializes BbDatabase from a configured datastore
 * file and, when a data-warehouse user is configured, from a second fixed datastore file. Shutdown
 * and the default or keyed database lookups are passed straight to BbDatabase's static methods.
 * serviceInit must run before the lookup methods, because it is what initializes the databases
 * they return.
 */
package blackboard.apps.bb5.db;

import blackboard.base.InitializationException;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.db.JdbcService;
import blackboard.util.StringUtil;

/**
 * Platform Service for accessing JDBC Datasources.
 */
@Deprecated
public class Bb5JdbcService implements JdbcService
{
  protected static final String PARAM_CONFIG = "blackboard.service.db.param.config";

  private static final String PARAM_TRACE_CONNECTION_COUNT = "blackboard.service.db.param.trace-connection-count";

  private static final String PARAM_TRACE_NESTED_CONNECTIONS = "blackboard.service.db.param.trace-nested-connections";

  @SuppressWarnings("deprecation")
  @Override
  public void serviceInit(ConfigurationService config) throws InitializationException
  {
    // Boolean.valueOf gives true only for the text "true" in any case, so a missing property
    // (null) or any other value turns tracing off.
    boolean traceNestedConnections = Boolean.valueOf(config
        .getBbProperty(PARAM_TRACE_NESTED_CONNECTIONS));
    ConnectionManager.setTraceNestedConnections(traceNestedConnections);

    // Both tracing flags are set before initializeDatabase so that connections opened during
    // startup are already traced.
    boolean traceConnectionCount = Boolean.valueOf(config.getBbProperty(PARAM_TRACE_CONNECTION_COUNT));
    ConnectionManager.setTraceConnectionCount(traceConnectionCount);

    initializeDatabase(config);

  }

  @SuppressWarnings("deprecation")
  protected void initializeDatabase(ConfigurationService config) throws InitializationException
  {
    // The primary datastore file path comes from the passed configuration under PARAM_CONFIG.
    BbDatabase.initialize(config.getBbProperty(PARAM_CONFIG));
    // Check for DW config and initialize using the data-warehouse datastores
    // file if configured.
    String dwUser = ConfigurationServiceFactory.getInstance().getBbProperties()
        .getProperty("bbconfig.database.dw.user");
    // The data-warehouse user comes from the factory's global properties, not from the config
    // argument; a null or empty value skips the second initialization.
    if (StringUtil.notEmpty(dwUser))
    {
      BbDatabase.initialize("config/bb-dw-datastores-standalone.xml");
    }
  }

  @Override
  public void serviceShutdown()
  {
    BbDatabase.shutdown();
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return JdbcService.class;
  }

  @SuppressWarnings("deprecation")
  @Override
  public BbDatabase getDefaultDatabase()
  {
    return BbDatabase.getDefaultInstance();
  }

  @SuppressWarnings("deprecation")
  @Override
  public BbDatabase getDatabaseByKey(String key)
  {
    return BbDatabase.getInstance(key);
  }
}
