package blackboard.persist;

import blackboard.base.AppVersion;
import blackboard.base.InitializationException;
import blackboard.base.NestedRuntimeException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.impl.CacheTokenUtil;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.config.PersistenceManagerConfig;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.persistence.impl.Bb6PersistenceService;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.ExceptionUtil;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * <p>
 * BbPersistenceManager is the main point of entry to the database persistence layer.
 * </p>
 * <p>
 * The BbPersistenceManager class provides methods for service consumers to access persistence  layer functionality.
 * </p>
 *
 */
@PublicAPI
public class BbPersistenceManager
{
  /**
   * The Container on which database operations are executed.
   */
  private Container _container = null;

  /**
   * Context for sharing data between loaders/persisters. Can be null.
   */
  private PersistenceContext _context = null;
 
  /**
   * One shared instance per Container, created on first request and never evicted. A Container
   * that fails to build one gets no cache entry, so the next request tries again.
   */
  private static final LoadingCache<Container, BbPersistenceManager> _containerToInstance = CacheBuilder.newBuilder()
      .build(new CacheLoader<Container, BbPersistenceManager>()
      {
        @Override
        public BbPersistenceManager load(Container key)
        {
          try
          {
            return new BbPersistenceManager(key, null);
          }
          catch (InitializationException ie)
          {
            // CacheLoader.load cannot throw a checked exception. Wrapping it here lets getInstance
            // receive it as an ExecutionException or an unchecked wrapper.
            throw new NestedRuntimeException(ie);
          }
        }
      });;

  /**
   * Every remote installation maps to the one default RemoteDbContainer. A local one maps to the
   * DatabaseContainer named by its Bb uid. The mapping is cached for the life of the class.
   */
  private static final LoadingCache<VirtualInstallation, Container> _viToContainer =  CacheBuilder.newBuilder()
      .build(new CacheLoader<VirtualInstallation, Container>()
      {
        @Override
        public Container load(VirtualInstallation key)
        {
          return key.getIsRemote().booleanValue() ? RemoteDbContainer.getDefaultInstance() : 
                    DatabaseContainer.getNamedInstance(key.getBbUid());
        }
      });
  
  /**
   * The LogService instance.
   */
  private final LogService _log;

  /**
   * Cache for Loader and Persister instances. Key is the Loader/Persister type name combined
   * with the AppVersion.
   */
  private final Map<String, Object> _lpCache;

  /**
   * Map of all registered CacheListeners
   */
  private final Map<String, CacheListener> _listenerMap;

  /**
   * Maps listener name to another map that contains Signals for that listener. The signal map's
   * keys are cache tokens.
   */
  private final Map<String, Map<String, Signal>> _listenerToSignalMap;

  /**
   * Constructor.
   *
   * @throws InitializationException
   */
  protected BbPersistenceManager(Container container, PersistenceContext context)
      throws InitializationException
  {
    _container = container;
    _context = context;
    // These maps are concurrent because loaders and listeners are registered and read from many
    // threads. A concurrency level of 1 assumes writes are rare.
    _listenerMap = new ConcurrentHashMap<String, CacheListener>(16, 0.9f, 1);
    _listenerToSignalMap = new ConcurrentHashMap<String, Map<String, Signal>>(16, 0.9f, 1);

    // initialize the PersistenceManagerConfig
    PersistenceManagerConfig.init();

    _log = LogServiceFactory.getInstance();
    _lpCache = new ConcurrentHashMap<String, Object>(16, 0.9f, 1);
  }

  /**
   * Lookup all the bindings in PersistenceManagerConfig. For each binding, the Loader is
   * created, initialized, and cached; if that fails, the Persister is tried instead.
   * Missing a Loader or Persister implementation is not considered an error.
   *
   * @throws InitializationException
   */
  protected void initLoadersAndPersisters() throws InitializationException
  {
    // Bindings with neither a Loader nor a Persister are only logged at debug level. One bad
    // binding never stops initialization of the others.
    Set<String> bindings = PersistenceManagerConfig.getBindings();
    for (String key : bindings)
    {
      try
      {
        getLoader(key);
      }
      catch (Throwable th)
      {
        // ThreadDeath must still propagate even though every other Throwable is caught here.
        ExceptionUtil.checkForThreadDeath(th);

        try
        {
          getPersister(key);
        }
        catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          LogServiceFactory.getInstance().logDebug("initLoadersAndPersisters", t);
        }
      }
    }
  }

  /**
   * Returns the shared BbPersistenceManager for a Container.
   *
   * @param targetContainer
   *          the Container on which database operations are executed
   * @return a BbPersistenceManager
   * @throws InitializationException
   */
  public static BbPersistenceManager getInstance(Container targetContainer)
      throws InitializationException
  {
    
    try
    {
      // Instances from this overload carry no PersistenceContext. Only the two-argument
      // getInstance gives one a context.
      return _containerToInstance.get(targetContainer);
    }
    catch (ExecutionException ee)
    {
      throw new InitializationException("Could not return BbPersistenceManager instance",ee);
    }
  }

  /**
   * Returns the shared BbPersistenceManager for a VirtualInstallation.
   *
   * @param vi
   *          the VirtualInstallation whose Container is used
   * @return a BbPersistenceManager
   * @throws InitializationException
   */
  public static BbPersistenceManager getInstance(VirtualInstallation vi)
      throws InitializationException
  {
    try
    {
      // Both lookups can fail with ExecutionException. Either failure is reported as the same
      // InitializationException.
      Container targetContainer = _viToContainer.get(vi);
      return _containerToInstance.get(targetContainer);
    }
    catch (ExecutionException ee)
    {
      throw new InitializationException("Could not return BbPersistenceManager instance",ee);
    }
  }
  
  /**
   * Creates a BbPersistenceManager for a Container and PersistenceContext.
   *
   * @param targetContainer
   *          the Container on which database operations are executed
   * @param context
   *          the PersistenceContext to register
   * @return a BbPersistenceManager
   * @throws InitializationException
   */
  public static BbPersistenceManager getInstance(Container targetContainer, PersistenceContext context)
      throws InitializationException
  {
    // This is never cached. Each call builds a fresh manager, with its own loader cache and
    // listener maps, around the given context.
    return new BbPersistenceManager(targetContainer, context);
  }

  /**
   * @return the Container on which database operations are executed.
   */
  public final Container getContainer()
  {
    return _container;
  }
  
  /**
   * @return the CacheEh instance
   */
  public final CacheEh getCache()
  {
    return CacheEhService.Factory.getInstance().getCache();
  }

  /**
   * @return the PersistenceContext instance if registered, <code>null</code> otherwise
   */
  public final PersistenceContext getContext()
  {
    return _context;
  }

  /**
   * @return the LogService instance
   */
  public final LogService getLogService()
  {
    return _log;
  }

  /**
   * Get a Loader implementation for the type interface.
   *
   * @param loaderType
   *          Loader type class
   * @return Loader implementation instance
   * @throws PersistenceException
   */
  public final <T extends Loader> T getLoader(Class<T> loaderType) throws PersistenceException
  {
    return getLoader(loaderType, _container.getAppVersion());
  }

  /**
   * Get a Loader implementation for the type interface.
   *
   * @param loaderType
   *          Loader type class
   * @param appVersion
   *          AppVersion to use with filter conditions
   * @return Loader implementation instance
   * @throws PersistenceException
   */
  public final <T extends Loader> T getLoader(Class<T> loaderType, AppVersion appVersion) throws PersistenceException
  {
    return (T)getLoader(loaderType.getName(), appVersion);
  }

  /**
   * Get a Loader implementation for the type interface.
   *
   * @param loaderType
   *          Loader type as a class name string
   * @return Loader implementation instance
   * @throws PersistenceException
   */
  public final Loader getLoader(String loaderType) throws PersistenceException
  {
    return getLoader(loaderType, _container.getAppVersion());
  }

  /**
   * Get a Loader implementation for the type interface.
   *
   * @param loaderType
   *          Loader type as a class name string
   * @param appVersion
   *          AppVersion to use with filter conditions
   * @return Loader implementation instance
   * @throws PersistenceException
   */
  public final Loader getLoader(String loaderType, AppVersion appVersion) throws PersistenceException
  {
    // Lookup order is cached instance first, then override, then a new bound implementation. An
    // override registered after a loader was cached is never seen for that type and AppVersion.
    Loader loader = (Loader)checkLPCache(loaderType, appVersion);

    if(loader == null) {
      // Override loaders are returned as they are. They are not initialized, not registered as
      // cache listeners, and not added to the cache.
      loader = checkOverrideLoaderCache(loaderType);
    }

    if (loader == null)
    {
      loader = (Loader)PersistenceManagerConfig.getBoundImplementation(loaderType, appVersion);
      // Initializing before caching means a loader whose init throws is not cached. The next call
      // builds it again.
      loader.init(this, appVersion);

      // register loaders for cache listeners
      if (loader instanceof CachingLoader)
      {
        CachingLoader cl = (CachingLoader)loader;
        // Caching loaders on the administrative database manager's own Container are not
        // registered as cache listeners. Refresh signals for them are not tracked here.
        if (_container != ((Bb6PersistenceService)PersistenceServiceFactory.getInstance()).
          getAdministrativeDbPersistenceManager().getContainer())
        {
          registerCacheListener(new CachingLoaderListener(cl));
        }
      }
      // Two threads missing the cache together may each build and initialize a loader. The later
      // put wins.
      addToLPCache(loaderType, appVersion, loader);
    }
    return loader;
  }

  /**
   * Map containing overriding refs
   */
  private Map<String, Loader> OVERRIDE_LOADER_CACHE = new Hashtable<String, Loader>();

  /**
   * Check if an overriding Loader exists
   */
  private Loader checkOverrideLoaderCache(String loaderType)
  {
    return OVERRIDE_LOADER_CACHE.get(loaderType);
  }

  /**
   * registerOverrideLoader
   */
  public void registerOverrideLoader(String loaderType, Loader loader)
  {
    OVERRIDE_LOADER_CACHE.put(loaderType, loader);
  }

  /**
   * deregisterOverrideLoader
   */
  public void deregisterOverrideLoader(String loaderType)
  {
    OVERRIDE_LOADER_CACHE.remove(loaderType);
  }

  /**
   * Map containing overriding refs
   */
  private Map<String, Persister> OVERRIDE_PERSISTER_CACHE = new Hashtable<String, Persister>();

  /**
   * Check if an overriding Persister exists
   */
  private Persister checkOverridePersisterCache(String loaderType)
  {
    return OVERRIDE_PERSISTER_CACHE.get(loaderType);
  }

  /**
   * registerOverridePersister
   */
  public void registerOverridePersister(String type, Persister persister)
  {
    OVERRIDE_PERSISTER_CACHE.put(type, persister);
  }

  /**
   * deregisterOverridePersister
   */
  public void deregisterOverridePersister(String type)
  {
    OVERRIDE_PERSISTER_CACHE.remove(type);
  }

  /**
   * Get a Persister implementation for the type interface.
   *
   * @param persisterType
   *          Persister type as a class name string
   * @return Persister implementation instance
   * @throws PersistenceException
   */
  public final Persister getPersister(String persisterType) throws PersistenceException
  {
    return getPersister(persisterType, _container.getAppVersion());
  }

  /**
   * Get a Persister implementation for the type interface.
   *
   * @param persisterType
   *          Persister type as a class name string
   * @param appVersion
   *          AppVersion to use with filter conditions
   * @return Persister implementation instance
   * @throws PersistenceException
   */
  public final Persister getPersister(String persisterType, AppVersion appVersion) throws PersistenceException
  {
    Persister persister = (Persister)checkLPCache(persisterType, appVersion);

    if (persister == null)
      persister = checkOverridePersisterCache(persisterType);

    if (persister == null)
    {
      persister = (Persister)PersistenceManagerConfig.getBoundImplementation(persisterType, appVersion);
      persister.init(this, appVersion);

      addToLPCache(persisterType, appVersion, persister);
    }
    return persister;
  }

  /**
   * Delegates to Container.generateId(DataType, String). Use this method for generating a Bb Id from
   * a String representation.
   *
   * @param dataType
   *          The external DataType
   * @param key
   *          the primary keys of the DataType instance
   * @return Id instance
   * @throws PersistenceException
   */
  public Id generateId(DataType dataType, String key) throws PersistenceException
  {
    return _container.generateId(dataType, key);
  }

  /**
   * <p>Delegates to {@link Container#generateId(DataType, int, int) }</p>
   *
   * <p><em>NOTE: Deprecated <code>int</code> based variant.</em></p>
   *    
   * @param dataType The external DataType
   * @param pk1 the first of two integer primary keys of the DataType instance
   * @param pk2 the second of two integer primary keys of the DataType instance.
   * 
   * @return Id instance
   * @throws PersistenceException
   */
  @Deprecated
  public Id generateId(DataType dataType, int pk1, int pk2) throws PersistenceException
  {
    return _container.generateId(dataType, pk1, pk2);
  }
  
  /**
   * <p>Delegates to {@link Container#generateId(DataType, long)}</p>
   * 
   * <p><em>NOTE: Deprecated <code>int</code> based variant; the value is widened to <code>long</code>
   *    and passed to {@link #generateId(DataType, long)}.</em></p>
   *    
   * @param dataType The external DataType
   * @param pk1 the primary key of the DataType instance
   * 
   * @return Id instance
   * @throws PersistenceException
   */
  @Deprecated
  public Id generateId(DataType dataType, int pk1) throws PersistenceException
  {
    return generateId(dataType, (long)pk1);
  }
  
  /**
   * Delegates to {@link Container#generateId(DataType, long)}
   * 
   * @param dataType The external DataType
   * @param pk1 the primary key of the DataType instance
   * 
   * @return Id instance
   * @throws PersistenceException
   */
  public Id generateId(DataType dataType, long pk1) throws PersistenceException {
    return _container.generateId(dataType, pk1);
  }

  /**
   * Delegates to the target Container to check whether the Id is valid for it.
   *
   * @param id
   * @return true if the Id is valid
   */
  public boolean isValidId(Id id)
  {
    return _container.isValidId(id);
  }

  /**
   * Execute the query.
   *
   * @param query
   * @throws PersistenceException
   */
  public void runDbQuery(Query query) throws PersistenceException
  {
    runDbQuery(query, null);
  }

  /**
   * Execute the query.
   *
   * @param query
   * @param con
   * @throws PersistenceException
   */
  public void runDbQuery(Query query, Connection con)
      throws PersistenceException
  {
    runDbQuery(query, con, false);
  }
 
  
  /**
   * Initializes the passed query with metadata about this container. Useful if you 
   * want to couple query execution with the BbPersistenceManager.
   * 
   * @param query Query to initialize with container data.
   */
  public void initQuery(Query query)
  {
    // Assumes the Container is a DatabaseContainer. Any other kind fails the cast, unlike
    // runDbQuery, which checks first.
    query.init(((DatabaseContainer)_container).getBbDatabase(), _container);
  }

  /**
   * Execute the query.
   *
   * @param query
   * @param con
   * @param shouldHideErrors
   * @throws PersistenceException
   */
  public void runDbQuery(final Query query, final Connection con, final boolean shouldHideErrors)
      throws PersistenceException
  {
    try
    {
      // Runs inside doPrivileged so that permission checks during query execution and connection
      // access depend on this class's permissions, not those of its callers.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>(){
        public Object run() throws Exception 
        {
          if (!(_container instanceof DatabaseContainer))
          {
            throw new PersistenceException("Cannot execute database query on non-database container");
          }
      
          try
          {
            // The query is bound to this manager's database and Container on every run. A Query
            // object reused across managers is bound to the last one.
            query.init(((DatabaseContainer)_container).getBbDatabase(), _container);
            query.executeQuery(con, shouldHideErrors);
          }
          catch (ConnectionNotAvailableException | KeyNotFoundException | SQLException e1)
          {
            throw new PersistenceException("Error running query: " + e1.getMessage(), e1);
          }
          finally
          {
            // The query is always closed, even when execution fails.
            query.close();
          }
          
          return null;
        }});
    }
    catch (PrivilegedActionException e)
    {
      Throwable t = e.getCause();
      // A PersistenceException from the action is rethrown unchanged. Any other cause is wrapped,
      // so callers only ever see PersistenceException.
      if(t instanceof PersistenceException)
      {
        throw (PersistenceException) t;
      }
      
      throw new PersistenceException(t);
    }
  }


  /**
   * Check the Loader and Persister cache for an instance under the class type name.
   *
   * @param strType
   *          the class type name
   * @param appVersion
   *          AppVersion to use with filter conditions
   * @return Loader or Persister instance if one exists
   */
  private Object checkLPCache(String strType, AppVersion appVersion)
  {
    return _lpCache.get(generateLPCacheKey(strType, appVersion));
  }

  /**
   * Add the Loader instance to the Loader and Persister cache under the class type name.
   *
   * @param strType
   *          the class type name
   * @param appVersion
   *          AppVersion to use with filter conditions
   * @param loader
   *          the Loader implementation
   */
  private void addToLPCache(String strType, AppVersion appVersion, Loader loader)
  {
    _lpCache.put(generateLPCacheKey(strType, appVersion), loader);
  }

  /**
   * Add the Persister instance to the Loader and Persister cache under the class type name.
   *
   * @param strType
   *          the class type name
   * @param appVersion
   *          AppVersion to use with filter conditions
   * @param persister
   *          the Persister implementation
   */
  private void addToLPCache(String strType, AppVersion appVersion, Persister persister)
  {
    _lpCache.put(generateLPCacheKey(strType, appVersion), persister);
  }

  /**
   * Generate the String name for associating a Loader or Persister type with its AppVersion in the
   * LPCache.
   *
   * @param strType
   *          the class type name
   * @param appVersion
   *          AppVersion to use with filter conditions
   */
  private String generateLPCacheKey(String strType, AppVersion appVersion)
  {
    // Uses AppVersion.toString. For example, type "a.B" with an AppVersion printing as "v1" gives
    // the key "a.B:v1".
    return(strType + ":" + appVersion);
  }

  /**
   * Loads the bindings from an additional configuration XML file.
   *
   * @param filePath
   *          full path and name of the file
   * @throws InitializationException
   */
  public void addConfigurationBindings(String filePath) throws InitializationException
  {
    PersistenceManagerConfig.addBindingsFromFile(filePath);
  }

  /**
   * Loads the bindings from an InputStream to an additional configuration XML file.
   *
   * @param in
   *          the InputStream
   * @throws InitializationException
   */
  public void addConfigurationBindings(InputStream in) throws InitializationException
  {
    PersistenceManagerConfig.addBindingsFromInputStream(in);
  }

  /**
   * Check all signal entities in the cache metadata table and notify caches on their behalf.
   *
   * Additionally, based on the data collected while checking all the signals, the cache tokens may be
   * cleaned up if certain thresholds are surpassed.
   */
  protected void runSignalUpdate()
  {
    ConfigurationService configSvc = ConfigurationServiceFactory.getInstance();

    Map<String, CacheTokenUtil.CacheToken> cacheTokens = new HashMap<String, CacheTokenUtil.CacheToken>();
    int totalCacheTokens = 0;
    boolean tokenHasTooManyRecords = false;
    // Missing properties fall back to 500 records for one token and 10000 in total. A non-numeric
    // value throws NumberFormatException before the try, so the update does not run.
    Optional<String> maxSingleCacheTokenRecordThresholdString = Optional.ofNullable(configSvc.getBbProperty("bbconfig.cache.token.threshold.single.count"));
    Optional<String> maxTotalCacheTokenRecordsThresholdString = Optional.ofNullable(configSvc.getBbProperty("bbconfig.cache.token.threshold.total.count"));
    int maxSingleCacheRecordThreshold = maxSingleCacheTokenRecordThresholdString.
                                          map(Integer::parseInt).
                                          orElse(500);
    int maxTotalCacheRecordsThreshold = maxTotalCacheTokenRecordsThresholdString.
                                          map(Integer::parseInt).
                                          orElse(10000);

    try
    {
      CacheTokenUtil.LoadSignalTimesQuery query = CacheTokenUtil.runSignalTimesQuery();

      // Signals are checked against one snapshot of token metadata loaded by the single query
      // above.
      for (Map<String, Signal> map : _listenerToSignalMap.values())
      {
        for (Signal signal : map.values())
        {
          CacheTokenUtil.CacheToken cacheToken = query.getMetaData(signal.tokenName);

          if (cacheToken != null)
          {
            Long time = cacheToken.getTimeStamp();
            int tokenCount = cacheToken.getCount();
            // The listener is looked up by the name stored in the signal. registerCacheListener
            // stores both maps under the same name.
            CacheListener listener = _listenerMap.get(signal.listenerName);

            if (null != time)
            {
              // Only if the signal has been modified do we trigger a refresh.
              if (time > signal.lastModified)
              {
                signal.lastModified = time;
                listener.refresh(signal.tokenName);
              }
            }

            // Counts and tokens are gathered even when no refresh happens, so cleanup thresholds
            // reflect every known token.
            totalCacheTokens += tokenCount;

            if(!tokenHasTooManyRecords && tokenCount > maxSingleCacheRecordThreshold){
              tokenHasTooManyRecords = true;
            }

            cacheTokens.put(signal.tokenName, cacheToken);
          }
        }
      }
    }
    catch (Exception e)
    {
      _log.logError("Failed to run cache update.", e);
    }
    finally
    {
      // Cleanup runs in finally, so tokens gathered before a failure are still cleaned when a
      // threshold is passed. For example, one token with 501 records, or 10001 in total, triggers
      // it.
      if(tokenHasTooManyRecords || (totalCacheTokens > maxTotalCacheRecordsThreshold)){
        cleanUpCacheTokens(cacheTokens);
      }
    }
  }

  /**
   * Register a cache listener for the caches it observes.
   *
   * @param listener
   *          listener to register
   */
  public void registerCacheListener(CacheListener listener)
  {
    String[] tokens = listener.getTokens();
    Map<String, Signal> tokenMap = new HashMap<String, Signal>();

    for (String token : tokens)
    {
      // Signal strips a trailing ".db", so the map key can differ from the listener's raw token.
      Signal signal = new Signal(token, listener.getName());

      tokenMap.put(signal.tokenName, signal);
    }

    // Registering again under the same listener name replaces its earlier signals, and their
    // lastModified times go back to 0.
    _listenerToSignalMap.put(listener.getName(), tokenMap);
    _listenerMap.put(listener.getName(), listener);
  }

  /**
   * Refreshes and signals the CachingLoader. The Loader will be instantiated if it hasn't been already.
   *
   * @param loaderType
   *          Loader type as a class name string
   * @throws PersistenceException
   */
  public void refreshLoader(String loaderType) throws PersistenceException
  {
    CachingLoader loader = (CachingLoader)getLoader(loaderType);
    String token = loader.getCacheFileName();

    // Strips from the first ".db" in the name. This matches the key that Signal uses, so
    // notifyCache finds the signal.
    if (token.endsWith(".db"))
    {
      token = token.substring(0, token.indexOf(".db"));
    }

    // The listener name used is the loader's class name, which must match CachingLoaderListener's
    // name for the signal to be found.
    notifyCache(loader.getClass().getName(), token);
  }

  /**
   * Register a pending cache refresh, touch the token's signal
   * and notify the listener.
   *
   * @param listener
   *          the listener to refresh
   * @param token
   *          the token to refresh
   * @throws PersistenceException
   */
  public void notifyCache(String listener, String token)
      throws PersistenceException
  {
    try {

      // The pending refresh is registered before the lookups below, even for unknown listeners or
      // tokens.
      ConnectionManager.registerPendingCacheRefresh(this, listener, token);
      Map<String, Signal> sigMap = _listenerToSignalMap.get(listener);
      if (sigMap == null) {
        return;
      }

      Signal signal = sigMap.get(token);
      if (signal == null)
      {
        return;
      }

      // Touching the signal first stores the new database timestamp. Later signal updates then see
      // no change and skip a second refresh of this listener.
      signal.notifyEvent();
      notifyListener(listener, token);
    } catch(Exception e) {
      // Any failure, including one from the listener's refresh, is reported as a
      // PersistenceException.
      throw new PersistenceException("Error on notifyCache; the cache "
          + "could not be signalled.", e);
    }
  }

  /**
   * Notify a CacheListener of a cache refresh.
   *
   * @param name
   *          the listener name
   * @param token
   *          the token to refresh
   * @throws PersistenceException
   */
  public void notifyListener(String name, String token)
      throws PersistenceException
  {
    CacheListener listener = _listenerMap.get(name);
    if (listener == null)
    {
      return;
    }

    listener.refresh(token);
  }

  /**
   * Signal represents the signal for a cache token of a listener.
   */
  private class Signal
  {
    /** Signal name. */
    public String tokenName;
    /** Listener name. */
    public String listenerName;

    /**
     * The last time this signal was updated (milliseconds)
     */
    public long lastModified;
    /** Constructor. */
    public Signal(String token, String listener)
    {
      // Everything from the first ".db" onward is dropped. For example, "course.db" becomes
      // "course".
      if (token.endsWith(".db"))
      {
        token = token.substring(0, token.indexOf(".db"));
      }

      tokenName = token;
      listenerName = listener;
      // Starting at 0 means the first signal update refreshes any token with a stored timestamp.
      lastModified = 0L;
    }

    /** Update the last modified time of the signal in the backend. */
    void notifyEvent()
    {
      TouchSignalQuery query = new TouchSignalQuery(tokenName);

      try {

        runDbQuery(query);
        // If the touch fails, lastModified stays as it was. The next signal update then refreshes
        // this listener again when the stored time is newer.
        lastModified = query._result;

      } catch(PersistenceException pe) {

        // Note that we swallow the error; the cache update may not be seen by
        // other instances but the app will continue.
        _log.logError("Failed to notifyEvent()", pe);
      }
    }
  }

  /**
   * Touches the cache key through the touch_cache procedure and reads back its last modified time.
   */
  private static class TouchSignalQuery extends StoredProcedureQuery
  {
    String _cacheKey;
    long _result;

    TouchSignalQuery(String cacheKey)
    {
      super("touch_cache");

      _cacheKey = cacheKey;

      // Parameter order must match marshallParams: the key is parameter 1 and the timestamp is
      // parameter 2.
      super.addInputParameter("p_cache_key");
      super.addOutputParameter("p_last_modified");
    }

    @Override
    protected void marshallParams(CallableStatement stmt)
        throws SQLException
    {
      stmt.setString(1, _cacheKey);
      stmt.registerOutParameter(2, Types.TIMESTAMP);
    }

    @Override
    public void processResults(CallableStatement stmt)
        throws SQLException
    {
      // Assumes the procedure always returns a timestamp. A null value fails here with
      // NullPointerException.
      _result = stmt.getTimestamp(2).getTime();
    }

    @Override
    public boolean getUseResultSet()
    {
      // Results come only from the output parameter, never from a result set.
      return false;
    }
  }

  /**
   * Cleans up the given cache tokens.
   *
   * @param cacheTokens
   *          Map of the cache tokens currently in the cache metadata table
   */
  private void cleanUpCacheTokens(Map<String, CacheTokenUtil.CacheToken> cacheTokens) {

    try
    {
      CacheTokenUtil.removeTokens(cacheTokens);
    }
    catch (Exception e)
    {
      _log.logError("Failed to execute cache clean up.", e);
    }
  }
}
