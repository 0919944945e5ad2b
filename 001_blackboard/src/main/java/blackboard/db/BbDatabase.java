package blackboard.db;

import blackboard.base.AppVersion;
import blackboard.base.InitializationException;
import blackboard.db.impl.ConnectionManagerDataSource;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.DbSchemaFactory;
import blackboard.db.schema.impl.AbstractDbSchema;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * Representation of a top level Blackboard storage context.
 * <p>
 * In most situations the default context is suitable. It is looked up for the current
 * virtual installation via {@link #getDefaultInstance()}.
 * <p>
 * Multiple databases can be initialized using the {@link #registerContext(DataStoreDescriptor)}
 * method.
 */
public class BbDatabase
{

  /**
   * Prefix of the descriptor template name for statistics instances.
   */
  public static final String DESCRIPTOR_TEMPLATE_STATS = "stats-";

  /**
   * Suffix of the descriptor template name.
   */
  public static final String DESCRIPTOR_TEMPLATE_STUB = "-template";

  private static final Map<String, BbDatabase> _bbStores = new Hashtable<String, BbDatabase>();
  private static final Map<String, BbDatabase> _statStores = new Hashtable<String, BbDatabase>();
  private static final Map<String, BbDatabase> _dwStores = new Hashtable<String, BbDatabase>();

  private static String _identifier = null;

  /**
   * Pointer to the defaultContext.
   */
  private static BbDatabase _defaultContext;

  private final AppVersion _appVersion;
  private final ConnectionManager _connManager;
  private final DataStoreDescriptor _config;
  private final DbType _dbType;

  /**
   * Constructs a context.
   */
  protected BbDatabase( DataStoreDescriptor config, Map<String, BbDatabase> stores ) throws InitializationException
  {
    this( config, stores, new ConnectionManager( config ));
  }

  BbDatabase( DataStoreDescriptor config, Map<String, BbDatabase> stores, ConnectionManager connManager )
      throws InitializationException
  {
    _config = config;
    // Duplicate keys in the target map are rejected here; registerContext checks first and returns
    // the existing instance instead.
    if( stores.containsKey( config.getKey() ))
    {
      String msg = "A database store named '" + config.getKey() + "' has already been registered.";
      throw new InitializationException( msg );
    }
    // Only one default store may exist; a second default triggers shutdown of every registered
    // store before failing, so the caller is left with no stores at all.
    if( config.isDefault() && _defaultContext != null )
    {
      Exception ex = null;
      try
      {
        shutdown();
      }
      catch( Exception e )
      {
        ex = e;
      }
      throw new InitializationException( "Default data store already set.", ex );
    }
    if( config.isDefault() )
    {
      // The default pointer is set before the remaining fields and before the store is added to
      // the map, so a later failure in this constructor would leave it pointing at an unregistered
      // instance.
      _defaultContext = this;
    }
    _appVersion = config.getAppVersion();
    _connManager = connManager;
    _dbType = _connManager.getDbType();
    // Registration happens as a side effect of construction; the new instance goes into whichever
    // map the caller passed.
    stores.put( config.getKey(), this );
  }

  /**
   * Returns the connection manager for this context.
   *
   * @return the <code>ConnectionManager</code>
   */
  public ConnectionManager getConnectionManager()
  {
    return _connManager;
  }

  /**
   * @return the descriptor for this context
   */
  public DataStoreDescriptor getDescriptor()
  {
    return _config;
  }

  /**
   * @return the {@link DbType} for this store
   */
  public DbType getType()
  {
    // The type may be null for databases without a type configuration; this fails fast with an
    // IllegalStateException instead of returning null.
    Preconditions.checkState( _dbType != null, "Database type %s does not use a type configuration",
        _appVersion.getType() );
    return _dbType;
  }

  /**
   * Returns the Database type for this context.
   *
   * @return String the name of the type
   */
  public String getDatabaseType()
  {
    return _appVersion.getType();
  }

  /**
   * Returns the schema version of this store.
   */
  public String getSchemaVersion()
  {
    return _appVersion.getVersionNum();
  }

  /**
   * @return the format of this context
   * @deprecated See getSchemaVersion().
   */
  @Deprecated
  public String getFormat()
  {
    return _appVersion.getAppName();
  }

  /**
   * @return <code>true</code> if this context represents an oracle store
   * @deprecated Use {@link #getType()} to interact with a vendor specific instance.
   */
  @Deprecated
  public boolean isOracle()
  {
    return DbTypes.Oracle == _dbType;
  }

  /**
   * @return <code>true</code> if this context represents an SQL Server store
   * @deprecated Use {@link #getType()} to interact with a vendor specific instance.
   */
  @Deprecated
  public boolean isSqlServer()
  {
    return DbTypes.SQLServer == _dbType;
  }

  /**
   * The details of the version for this store.
   */
  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  /**
   * Determines any limits on the size of 'bind' parameters lists, falling back to 2500 when the
   * vendor reports no limit.
   * @deprecated replace with {@link #getType()} and {@link DbType#getDML()} to interact with a vendor specific instance.
   */
  @Deprecated
  public int getMaximumNumberOfBindingParameters()
  {
    int limit = _dbType.getDML().getDefaultInExpressionParameterLimit();
    // A reported limit of 0 means the vendor has no limit, so 2500 is used to keep IN lists
    // bounded.
    return limit == 0 ? 2500 : limit;
  }

  /**
   * @return a new DbSchema instance for this context.
   */
  public DbSchema getSchema()
  {
    ConnectionManager connectionManager = getConnectionManager();
    DataSource ds = new ConnectionManagerDataSource( connectionManager );
    String identifier = "";
    // Any failure to read the identifier falls back to an empty identifier, so a schema can still
    // be built.
    try
    {
      identifier = getIdentifier();
    }
    catch( Exception ignore )
    {}

    return DbSchemaFactory.getSchema( _dbType, ds, connectionManager.getDescriptor().getDbUser(), _config.getKey(), identifier );
  }

  /**
   * Admin database instance name, built from the identifier configured in <i>bbconfig</i>.
   *
   * @return the admin database instance name
   */
  public static String getAdminInstanceName()
  {
    return AbstractDbSchema.getAdminInstanceName( getIdentifier() );
  }

  /**
   * Default database instance name, built from the optional identifier configured in <i>bbconfig</i>.
   *
   * @return the default database instance name
   */
  public static String getDefaultInstanceName()
  {
    return AbstractDbSchema.getDefaultInstanceName( getIdentifier() );
  }

  private static String getIdentifier()
  {
    // The identifier is read once and cached for the life of the JVM; the empty-string default
    // means it is never null after the first call.
    if( null == _identifier )
    {
      ConfigurationService cs = ConfigurationServiceFactory.getInstance();
      _identifier = cs.getBbProperty( "bbconfig.database.identifier", "" );
    }

    return _identifier;
  }

  /**
   * Retrieves a <code>BbDatabase</code> instance associated with the
   * specified <code>name</code>. <code>null</code> is returned if no
   * such instance is configured.
   *
   * @param dataStoreKey the name of the BbDatabase to return
   * @return the requested instance.
   */
  public static BbDatabase getInstance( String dataStoreKey )
  {
    return _bbStores.get( dataStoreKey );
  }

  /**
   * Retrieves a statistics <code>BbDatabase</code> instance associated with the
   * specified <code>name</code>. <code>null</code> is returned if no
   * such instance is configured.
   *
   * @param dataStoreKey the name of the BbDatabase to return
   * @return the requested instance.
   */
  public static BbDatabase getStatisticsInstance( String dataStoreKey )
  {
    return _statStores.get( dataStoreKey );
  }

  /**
   * Retrieves a data warehouse <code>BbDatabase</code> instance associated with the
   * specified <code>name</code>. <code>null</code> is returned if no
   * such instance is configured.
   *
   * @param dataStoreKey the name of the BbDatabase to return
   * @return the requested instance.
   */
  public static BbDatabase getDwInstance( String dataStoreKey )
  {
    return _dwStores.get( dataStoreKey );
  }

  /**
   * Retrieves the <code>BbDatabase</code> instance for the specified
   * virtual installation. <code>null</code> is returned if no
   * such instance is configured.
   *
   * @param vi the virtual installation whose database to return
   * @return the requested instance.
   */
  public static BbDatabase getInstance( VirtualInstallation vi )
  {
    return BbDatabase.getInstance( vi.getBbUid() );
  }

  /**
   * Retrieves the statistics <code>BbDatabase</code> instance for the specified
   * virtual installation. <code>null</code> is returned if no
   * such instance is configured.
   *
   * @param vi the virtual installation whose database to return
   * @return the requested instance.
   */
  public static BbDatabase getStatisticsInstance( VirtualInstallation vi )
  {
    return BbDatabase.getStatisticsInstance( vi.getBbUid() );
  }

  /**
   * Retrieves the data warehouse <code>BbDatabase</code> instance for the specified
   * virtual installation. <code>null</code> is returned if no
   * such instance is configured.
   *
   * @param vi the virtual installation whose database to return
   * @return the requested instance.
   */
  public static BbDatabase getDwInstance( VirtualInstallation vi )
  {
    return BbDatabase.getDwInstance( vi.getBbUid() );
  }


  /**
   * Register a new context with the db service, or return the one already
   * registered under the descriptor's key.
   */
  public static BbDatabase registerContext( DataStoreDescriptor config ) throws InitializationException
  {
    Map<String, BbDatabase> stores = _bbStores;
    if( config.isStatisticInstance() )
    {
      stores = _statStores;
    }
    // The warehouse check comes after the statistics check, so a descriptor flagged as both is
    // registered as a warehouse store.
    if( config.isDwInstance() )
    {
      stores = _dwStores;
    }
    // Returns the already registered instance rather than failing, which makes repeated
    // initialization with the same descriptors idempotent.
    if( stores.containsKey( config.getKey() ))
    {
      return stores.get( config.getKey() );
    }

    return new BbDatabase( config, stores );
  }

  /**
   * Initialize. Reads the data store descriptors from the config file (relative to the
   * Blackboard directory, or else from the classpath) and registers each of them.
   *
   * @param configFilePath config file to initialize from
   * @throws InitializationException if registration fails or no default store is found
   */
  public static void initialize( String configFilePath ) throws InitializationException
  {
    try
    {
      File configFile = new File( ConfigurationServiceFactory.getInstance().getBlackboardDir(), configFilePath );
      Vector<DataStoreDescriptor> descriptors;
      // A file under the Blackboard directory takes precedence; otherwise the same path is loaded
      // as a classpath resource.
      if( configFile.exists() )
      {
        descriptors = DataStoreDescriptor.parseConfigFile( configFile.getAbsolutePath() );
      }
      else
      {
        descriptors = DataStoreDescriptor.parseConfigFile( BbDatabase.class.getClassLoader().getResourceAsStream( configFilePath ) );
      }

      for( DataStoreDescriptor config : descriptors )
      {
        registerContext( config );
      }

      // After all descriptors are registered, at least one must have been marked default or
      // initialization fails.
      if( _defaultContext == null )
      {
        String msg = "Error in database config -- No default store found in file: " + configFilePath;
        throw new InitializationException( msg );
      }
    }
    catch( InitializationException e )
    {
      LogServiceFactory.getInstance().logError( "BbDatabase: " + e.getMessage(), e );
      throw e;
    }
  }

  /**
   * Shutdown this db service, closing and clearing all registered stores.
   */
  public static void shutdown()
  {
    // The default pointer is cleared first so a fresh default can be registered after shutdown.
    _defaultContext = null;

    for( BbDatabase bbd : _bbStores.values() )
    {
      bbd.getConnectionManager().close();
    }
    _bbStores.clear();

    for( BbDatabase bbd : _statStores.values() )
    {
      bbd.getConnectionManager().close();
    }
    _statStores.clear();

    for( BbDatabase bbd : _dwStores.values() )
    {
      bbd.getConnectionManager().close();
    }
    _dwStores.clear();
  }

  /**
   * Returns all registered BbDatabases.
   *
   * @return an array of BbDatabase instances
   */
  public static BbDatabase[] getAllInstances()
  {
    // Only the main stores are listed; statistics and warehouse stores are not included.
    BbDatabase[] databases = new BbDatabase[_bbStores.size()];
    int i = 0;
    for( BbDatabase db : _bbStores.values() )
    {
      databases[i] = db;
      i++;
    }
    return databases;
  }

  public static boolean INSIDE_TX_UNIT_TEST = false;

  public static void releaseAllConnectionsOnThreadAndLogLeaks( String scope )
  {

    // Skipped in transactional unit tests so connections held across a test transaction are not
    // released.
    if( INSIDE_TX_UNIT_TEST )
    {
      return;
    }

    // Pinned connections on every store are cleaned before any unreleased-connection check, so
    // pinned ones are not reported as leaks.
    for( BbDatabase db : BbDatabase.getAllInstances() )
    {
      ConnectionManager cm = db.getConnectionManager();
      cm.cleanPinnedConnections();
    }


    for( BbDatabase db : BbDatabase.getAllInstances() )
    {
      ConnectionManager cm = db.getConnectionManager();

      if( cm.cleanUnreleasedConnections() )
      {
        String msg = "A connection was left open: " + scope + " To debug, _temporarily_ add this line to your action: " +
                     "DatabaseContainer.getDefaultInstance().getBbDatabase().getConnectionManager().setTraceConnectionOpeners( true );" +
                     "  and you will get a full stack dump locating where the connection was created. ";
        LogServiceFactory.getInstance().logWarning( msg );
      }

      // The opened-connection counter is reset for each store so the next scope starts counting
      // from zero.
      cm.getAndResetOpenedConnectionCount();
    }
  }

  /**
   * Returns all registered statistics BbDatabases.
   *
   * @return an array of BbDatabase instances
   */
  public static BbDatabase[] getAllStatisticInstances()
  {
    BbDatabase[] databases = new BbDatabase[_statStores.size()];
    int i = 0;
    for( BbDatabase db : _statStores.values() )
    {
      databases[i] = db;
      i++;
    }
    return databases;
  }


  /**
   * This method tries to get the default instance of the BbDatabase for the
   * current context's virtual installation.
   *
   * @return the default context
   */
  public static BbDatabase getDefaultInstance()
  {
    try
    {
      // Any failure to resolve the current context, including a missing virtual installation, is
      // wrapped in a RuntimeException; a missing store returns null instead.
      VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
      return getInstance( vi );
    }
    catch( Exception e )
    {
      throw new RuntimeException( "Failed to retrieve BbDatabase instance.", e );
    }
  }

  public static BbDatabase getStatisticsDefaultInstance()
  {
    try
    {
      VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
      return getStatisticsInstance( vi );
    }
    catch( Exception e )
    {
      throw new RuntimeException( "Failed to retrieve BbDatabase instance.", e );
    }
  }

  public static BbDatabase getReportingDefaultInstance()
  {
    try
    {
      VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
      // The warehouse store is used only when a warehouse user is configured and the warehouse is
      // enabled; otherwise reporting falls back to the statistics store.
      if( StringUtil.notEmpty( ConfigurationServiceFactory.getInstance().getBbProperties().getProperty( "bbconfig.database.dw.user" ) ) && usingDataWarehouse() )
      {
        return getDwInstance( vi );
      }
      return getStatisticsInstance( vi );
    }
    catch( Exception e )
    {
      throw new RuntimeException( "Failed to retrieve BbDatabase instance.", e );
    }
  }

  /**
   * Convenience method to read the data warehouse enabled property.
   *
   * @return is using a datawarehouse.
   */
  public static boolean usingDataWarehouse()
  {
    // A missing property parses as false.
    return Boolean.valueOf( ConfigurationServiceFactory.getInstance().getBbProperties().getProperty( "bbconfig.database.dw.enabled" ) );
  }

}
