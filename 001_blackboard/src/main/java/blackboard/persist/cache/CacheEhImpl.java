package blackboard.persist.cache;

import blackboard.persist.CacheEh;
import blackboard.persist.CacheProperties;
import blackboard.persist.cache.ehcache.SoftReferenceElement;
import blackboard.persist.cache.ehcache.distribution.jms.BbJMSCacheReplicatorFactory;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.platform.monitor.impl.MonitorUtil;
import blackboard.platform.redis.RedisCache;
import blackboard.platform.redis.RedisCacheFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.ThreadUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheWriterConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.distribution.CacheManagerPeerListener;
import net.sf.ehcache.distribution.RMICacheReplicatorFactory;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.loader.CacheLoader;
import net.sf.ehcache.management.ManagementService;
import net.sf.ehcache.writer.CacheWriter;

public class CacheEhImpl implements CacheEh
{
  /**
   * Context attribute key that will store the set of disabled cache names.
   */
  private static final String BLACKBOARD_PERSIST_CACHE_DISABLED_CACHES_KEY = "blackboard.persist.cache.DisabledCaches";

  /**
   * The name used for this cache manager
   */
  public static final String MANAGER_NAME = "CacheEhImpl";

  private static final LogService LOG = LogServiceFactory.getInstance();

  /**
   * The configuration file name used to describe the cache manager
   */
  private static final String CONFIG_FILE_PARAM = "blackboard.service.persistence.param.cache-config-file";

  /**
   * Location where the internal ehcache configuration files are located.
   */
  private static final String INTERNAL_CONFIG = "config/internal/";

  private static final String RMI = "RMI";

  private static final String JMS = "JMS";

  /**
   * The cache manager that will be used by this server
   */
  protected final CacheManager _manager;

  private final Map<String, CacheProperties> _cacheProperties = Maps.newConcurrentMap();

  private final Map<String, RedisCacheStaleKeyHandler> _redisCacheStaleKeyHandlers = Maps.newConcurrentMap();

  private final Map<String, RedisCache> _redisCaches = Maps.newConcurrentMap();

  private final String _cacheReplicationProvider;

  private final boolean _distributedCachingEnabled;

  private final RedisCacheFactory _redisCacheFactory;

  private final RedisCacheLoaderFactory _cacheLoaderFactory;

  private final RedisCacheWriterFactory _cacheWriterFactory;

  CacheEhImpl()
  {
    this(MANAGER_NAME, getConfigFilePath(), new RedisCacheLoaderFactory(), new RedisCacheWriterFactory(), new RedisCacheFactory());
  }

  /**
   * @param cacheName     The name for this cache manager
   * @param configFile    The location of the cache configuration file can come from within the classpath or within (Blackboard.Home)/config/. If
   *                      Blackboard.Home config file exists, it will be used otherwise we'll look in the classpath.
   */
  @VisibleForTesting
  protected CacheEhImpl(final String cacheName, final String configFile)
  {
    this(cacheName, configFile, new RedisCacheLoaderFactory(), new RedisCacheWriterFactory(), new RedisCacheFactory());
  }

  /**
   * @param cacheName         The name for this cache manager
   * @param configFile        The location of the cache configuration file can come from within the classpath or within (Blackboard.Home)/config/. If
   *                          Blackboard.Home config file exists, it will be used otherwise we'll look in the classpath.
   * @param cacheLoaderFactory A cache loader factory
   * @param cacheWriterFactory A cache writer factory
   * @param redisCacheFactory A redis cache factory
   */
  @VisibleForTesting
  CacheEhImpl(final String cacheName, final String configFile, final RedisCacheLoaderFactory cacheLoaderFactory,
              final RedisCacheWriterFactory cacheWriterFactory, final RedisCacheFactory redisCacheFactory)
  {
    final ConfigurationService configSvc = ConfigurationServiceFactory.getInstance();
    _cacheReplicationProvider = getCacheReplicationProvider(configSvc);
    _manager = buildCacheManager(cacheName, configFile);
    // Distributed caching counts as enabled only when the loaded configuration defines a peer
    // provider under the replication mechanism's name, so this must run after the manager is built
    // and after the provider name is read.
    _distributedCachingEnabled = _manager.getCacheManagerPeerProvider(_cacheReplicationProvider) != null;
    _redisCacheFactory = redisCacheFactory;
    _cacheLoaderFactory = cacheLoaderFactory;
    _cacheWriterFactory = cacheWriterFactory;

    // JMX registration and the expiry timer run last because both need the finished manager.
    registerJmxBeans();

    createCheckerTask();
  }

  /**
   * Returns the relative path of the cache config file: the configured service config file if set, otherwise a default
   * chosen by the cache replication mechanism.
   */
  private static String getConfigFilePath()
  {
    final ConfigurationService configSvc = ConfigurationServiceFactory.getInstance();
    final String serviceConfigFile = configSvc.getBbProperty(CONFIG_FILE_PARAM);

    if (serviceConfigFile != null)
    {
      return INTERNAL_CONFIG + serviceConfigFile;
    }

    // The mechanism name is upper-cased before this comparison, so "jms" in the config also
    // selects the JMS file.
    if (getCacheReplicationProvider(configSvc).equals(JMS))
    {
      return INTERNAL_CONFIG + "ehcache-jms.xml";
    }

    return INTERNAL_CONFIG + "ehcache-standalone.xml";
  }

  /**
   * @param  configSvc The configuration service instance. Cannot be null.
   *
   * @return The value of the bbconfig.cache.replication.mechanism property from the bb config files.
   */
  private static String getCacheReplicationProvider(final ConfigurationService configSvc)
  {
    // Defaults to RMI when the property is unset; upper-casing lets later equals checks ignore the
    // case used in the config files.
    return configSvc.getBbProperty("bbconfig.cache.replication.mechanism", RMI).toUpperCase();
  }

  /**
   * Builds the cache manager based on the provided configuration file. The provided file will preferentially be used from the (Blackboard.Home)/config directory
   * otherwise we'll fetch the file from within the classloader.
   *
   * @param cacheName
   * @param configFilePath
   *          The relative path to the Blackboard.Home directory or from the classpath
   * @return A CacheManager instance
   */
  private CacheManager buildCacheManager(final String cacheName, final String configFilePath)
  {

    final File configFile = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), configFilePath);
    final Configuration config;

    // A file under the Blackboard home directory takes precedence; only when it is absent is the
    // same relative path looked up on the system classpath.
    if (!configFile.exists())
    {
      final InputStream is = ClassLoader.getSystemResourceAsStream(configFilePath);

      try
      {
        if (null == is)
        {
          throw new RuntimeException("Cannot locate cache configuration file: " + configFilePath);
        }

        config = ConfigurationFactory.parseConfiguration(is);
      }
      finally
      {
        // Closes the stream whether parsing succeeded or failed; a null stream has already been
        // turned into a RuntimeException.
        IOUtil.silentClose(is);
      }
    }
    else
    {
      config = ConfigurationFactory.parseConfiguration(configFile);
    }

    // The manager name comes from the caller, replacing any name in the XML, so managers built
    // from one file can carry different names.
    config.setName(cacheName);

    return CacheManager.newInstance(config);
  }

  /**
   * Try to register the ehcache JMX MBeans.
   */
  private void registerJmxBeans()
  {
    try
    {
      final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

      // detect if the mbeans have already been registered
      final ObjectName objectName = new ObjectName("net.sf.ehcache:*");
      // Any existing bean in the net.sf.ehcache domain, even one from another manager, skips
      // registration, so only the first manager in the JVM is exposed.
      final Set<ObjectName> mBeans = mBeanServer.queryNames(objectName, null);

      // if there are no mbeans we register them here
      if (mBeans.isEmpty())
      {
        ManagementService.registerMBeans(_manager, mBeanServer, false, false, false, true);
      }
    }
    catch (final Throwable t)
    {
      // Any failure is logged and swallowed so that JMX problems never stop the cache manager from
      // starting; thread death is checked for before logging.
      ExceptionUtil.checkForThreadDeath(t);
      LOG.logError("Failed registering JMX MBeans for EhCache", t);
    }
  }

  /**
   * Creates a cache if it does not exist
   *
   * @param cacheName
   *          The name of the cache to be created
   */
  @Override
  public void addCache(final String cacheName)
  {
    checkCacheName(cacheName);

    // This unsynchronized check is only a fast path; addCacheInternal checks again under its lock.
    if (!getCache(cacheName).isPresent())
    {
      addCacheInternal(cacheName, Optional.<CacheProperties>absent());
    }
  }

  /**
   * Adds a cache with the given properties if it doesn't exist
   *
   * @param cacheName
   *          the name of the cache to add
   * @param cp
   *          the cache props
   */

  @Override
  public void addCache(final String cacheName, final CacheProperties cp)
  {
    checkCacheName(cacheName);
    Preconditions.checkNotNull(cp, "cache properties cannot be null");

    // An existing cache is left as it is, and the new properties are ignored.
    if (!getCache(cacheName).isPresent())
    {
      addCacheInternal(cacheName, Optional.of(cp));
    }
  }

  /**
   * Register cache in both the Cache Manager and the cluster invalidator.
   *
   * @param cacheName
   *          the name of the cache to add
   * @param cacheProperties
   *          the properties of a cache
   */
  private synchronized void addCacheInternal(final String cacheName, final Optional<CacheProperties> cacheProperties) throws RuntimeException
  {
    try
    {
      // Rechecked under the lock because another thread may have added the cache after the
      // caller's check.
      if (!getCache(cacheName).isPresent())
      {
        try
        {
          AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
          {
            @Override
            public Object run() throws Exception
            {
              // ehcache is not in the system classloader. Need to provide the
              // classloader of this class instead
              ThreadUtil.callWithContextClassLoader(() -> {
                // With no properties given, the defaults of a new CacheProperties for this name
                // are used.
                addCacheInternal(cacheName, cacheProperties.or(new CacheProperties(cacheName)));
                return null;
              }, getClass().getClassLoader());

              return null;
            }
          });
        }
        catch (final PrivilegedActionException e)
        {
          // Unwraps the privileged-action wrapper so the checked cause reaches the handlers below:
          // RuntimeExceptions are rethrown as they are, and other exceptions are wrapped with the
          // cache name.
          throw e.getException();
        }
      }
    }
    catch (final RuntimeException re)
    {
      throw re;
    }
    catch (final Exception e)
    {
      final String msg = String.format("Unable to add cache [%s]", cacheName);
      throw new RuntimeException(msg, e);
    }
  }

  private void addCacheInternal(final String cacheName, final CacheProperties cacheProperties)
  {
    // Properties are recorded before the manager accepts the cache; if every retry fails, this
    // entry stays without a cache.
    _cacheProperties.put(cacheName, cacheProperties);
    final CacheConfiguration config = cacheProperties.getCacheProperties().getDefaultCacheConfiguration();
    // The shared default configuration has no cache name of its own, so the name has to be set
    // before the Cache is built.
    config.setName(cacheName); // this is extremely lame that I have to set the name here even though I already did above
    final Cache cacheToAdd = new Cache(config);

    // Replication listeners are attached only when the properties ask for invalidation and the
    // manager has a peer provider for the configured mechanism; otherwise the cache stays local.
    if (cacheProperties.needsClusterInvalidation() && _distributedCachingEnabled)
    {
      // Register a replication listener to support cluster invalidation as per the cache properties provided by the caller
      final Properties properties = new Properties();
      properties.setProperty("replicatePuts", String.valueOf(cacheProperties.getReplicatePuts()));
      properties.setProperty("replicatePutsViaCopy", String.valueOf(cacheProperties.getReplicatePutsViaCopy()));
      properties.setProperty("replicateUpdates", String.valueOf(cacheProperties.getReplicateUpdates()));
      properties.setProperty("replicateUpdatesViaCopy", String.valueOf(cacheProperties.getReplicateUpdatesViaCopy()));
      properties.setProperty("replicateRemovals", String.valueOf(cacheProperties.getReplicateRemovals()));
      properties.setProperty("replicateAsynchronously", String.valueOf(cacheProperties.getReplicateAsynchronously()));
      properties.setProperty("asynchronousReplicationIntervalMillis", String.valueOf(cacheProperties.getAsynchronousReplicationIntervalMillis()));

      final CacheEventListener invalidationListener = buildEventListener(cacheName, properties);

      cacheToAdd.getCacheEventNotificationService().registerListener(invalidationListener);
    }

    if (cacheProperties.isRedisEnabled())
    {
      final RedisCache redisCache = _redisCacheFactory.createRedisCache(cacheName, cacheProperties.getRedisExpire());

      final CacheWriterConfiguration cacheWriterConfig = config.getCacheWriterConfiguration();

      // The RedisCache is kept in _redisCaches for every redis-enabled cache, as getKeys reads it.
      _redisCaches.put(cacheName, redisCache);

      // Stale-key tracking is set up only for write-behind writers, where redis may briefly lag
      // the local cache.
      if (null != cacheWriterConfig && cacheWriterConfig.getWriteMode().equals(CacheWriterConfiguration.WriteMode.WRITE_BEHIND))
      {
        final RedisCacheStaleKeyHandler staleKeyHandler = new RedisCacheStaleKeyHandler();

        redisCache.registerEventListener(staleKeyHandler);

        _redisCacheStaleKeyHandlers.put(cacheName, staleKeyHandler);

        cacheToAdd.getCacheEventNotificationService().registerListener(staleKeyHandler);
      }

      // Writer and loader are both registered, so hasRedis is true for this cache: puts, removes
      // and misses then go through redis.
      cacheToAdd.registerCacheWriter(_cacheWriterFactory.createCacheWriter(redisCache));
      cacheToAdd.registerCacheLoader(_cacheLoaderFactory.createCacheLoader(redisCache));
    }

    // addCache is tried at most 101 times with no delay between attempts; after that the last
    // CacheException is thrown.
    int retryCount = 0;

    while (true)
    {
      try
      {
        _manager.addCache(cacheToAdd);

        return;
      }
      catch (final CacheException ce)
      {
        // addCache may fail transiently, so retry it up to 100 times before giving up.
        if (++retryCount > 100)
        {
          throw ce;
        }
      }
    }
  }

  /**
   * Build the event listener which is used for replicating cache invalidation events between nodes in a cluster. We currently support RMI (the default) and JMS.
   * @param cacheName
   * @param properties
   * @return
   */
  @VisibleForTesting
  CacheEventListener buildEventListener(final String cacheName, final Properties properties)
  {
    // Only the exact upper-cased value JMS selects the JMS replicator; any other value, including
    // the RMI default, uses RMI.
    if (_cacheReplicationProvider.equals(JMS))
    {
      return (new BbJMSCacheReplicatorFactory()).createCacheEventListener(properties, cacheName);
    }

    return (new RMICacheReplicatorFactory()).createCacheEventListener(properties);
  }

  @Override
  public void removeCache(final String cacheName)
  {
    checkCacheName(cacheName);
    // The manager entry is removed before the local maps, so later lookups see the cache as
    // missing right away.
    _manager.removeCache(cacheName);
    _cacheProperties.remove(cacheName);
    _redisCaches.remove(cacheName);
    _redisCacheStaleKeyHandlers.remove(cacheName);

    try
    {
      final CacheMonitorService monitorService = CacheMonitorServiceFactory.getInstance();
      final CacheMonitor monitor = monitorService.getMonitor(cacheName);

      MonitorUtil.closeMonitor(monitor, monitorService);
    }
    catch (final IllegalArgumentException e)
    {
      LogServiceFactory.getInstance().logDebug("No monitor found", e);
    }
  }

  @Override
  public void put(final String cacheName, final String key, @Nullable final Object value)
  {
    // The two-argument form does not notify replicators; the flushAll shortcut below does.
    put(cacheName, key, value, false);
  }

  @Override
  public void put(final String cacheName, final String key, @Nullable final Object value, final boolean notifyCacheReplicators)
  {
    checkCacheName(cacheName);
    checkCacheKey(key);

    // A put into a cache that was never added is silently dropped; it does not create the cache.
    if (!getCache(cacheName).isPresent())
    {
      return;
    }

    // check if this cache is currently disabled
    if (getDisabledCachesSet().contains(cacheName))
    {
      return;
    }

    try
    {
      final Cache cache = getCache(cacheName).get();

      // To avoid redundant invalidation when we know the cache won't store elements to redis (i.e. a lite cache with only ttl defined),
      // we will purposely not invalidate the cache replicators so that the other caches can preserve those objects which became hot during the first phase of their
      // jvm's lifecycle.
      //
      // However, we still need to notify the caches if the value has been serialized to redis.
      final Element element = SoftReferenceElement.create(key, value);

      // With redis the value is always written through the writer, whatever notifyCacheReplicators
      // says.
      if (hasRedis(cache))
      {
        cache.putWithWriter(element);
      }
      else
      {
        // Ehcache's second argument means "don't notify listeners", so it is the inverse of
        // notifyCacheReplicators.
        cache.put(element, !notifyCacheReplicators);
      }
    }
    // The case scenario is: every thread is busy putting and removing elements from the cache. There comes a point in time where
    // even with the percentage of allowed memory for the peak caches and for the ongoing caches, both are full and in the process of
    // scheduling clean ups, so the current put will fail.
    //
    // Since we cannot block or do CacheManager.getInstance().clearAll() every time we hit a limit, we have to do a normal catch Exception.
    // There is no elegant way to do this according to the many documents explaining the configurations on Ehcache.
    catch (final Exception e)
    {
      LOG.logError("Unable to add element with key " + key + " to cache " + cacheName, e);
    }
  }

  /**
   * Gets an cache element if the cache specified exists
   *
   * @param cacheName
   *          the name of a cache
   * @param key
   *          the name of the element which is being used as a key in a cache
   * @return the element
   */
  private Optional<Element> getElement(final String cacheName, final String key)
  {
    if (!getCache(cacheName).isPresent())
    {
      return Optional.absent();
    }

    try
    {
      final Cache cache = getCache(cacheName).get();
      Element element;

      // A key reported stale by the write-behind handler is read from local memory only, so the
      // loader cannot bring back an older redis value.
      if (hasRedis(cache) && isNotStale(cacheName, key))
      {
        element = cache.getWithLoader(key, null, null);
      }
      else
      {
        element = cache.get(key);
      }

      // Remove the element, so that it can be fetched again from redis, if the soft reference has been gc'd
      // This can happen if redis is enabled and has fetched the value and has populated the cache element with the value,
      // but after that, the value has since then been gc'd.
      element = SoftReferenceElement.removeIfEmpty(element);

      // A null element, whether a miss or removed because its value was collected, becomes absent.
      return Optional.fromNullable(element);
    }
    // see the comment in the put method for explanation
    catch (final Exception e)
    {
      LOG.logError("Unable to get element with key " + key + " from cache " + cacheName, e);
      return Optional.absent();
    }
  }

  /*
   * Returns false if the stale key handler registered for the cache reports the key as stale.
   */
  private boolean isNotStale(final String cacheName, final String key)
  {
    // Caches without a write-behind handler never report a key as stale.
    if (_redisCacheStaleKeyHandlers.containsKey(cacheName))
    {
      return !_redisCacheStaleKeyHandlers.get(cacheName).isStale(key);
    }

    return true;
  }

  @Override
  public Object get(final String cacheName, final String key)
  {
    // check if this cache is currently disabled
    if (getDisabledCachesSet().contains(cacheName))
    {
      return null;
    }

    checkCacheName(cacheName);
    checkCacheKey(key);

    final Optional<Element> elementOpt = getElement(cacheName, key);

    if (elementOpt.isPresent())
    {
      final Element element = elementOpt.get();

      return SoftReferenceElement.getValue(element);
    }

    return null;
  }

  @Override
  public void flush(final String cacheName, final String key)
  {
    checkCacheName(cacheName);
    checkCacheKey(key);

    // Check if the cache exists
    if (!getCache(cacheName).isPresent())
    {
      return;
    }

    try
    {
      final Cache cache = getCache(cacheName).get();

      if (hasRedis(cache))
      {
        cache.removeWithWriter(key);
      }
      else
      {
        cache.remove(key);
      }
    }
    // see the comment in the put method for explanation
    catch (final Exception e)
    {
      LOG.logError("Unable to flush element with key " + key + " from cache " + cacheName, e);
    }
  }

  @Override
  public void flushStartsWith(final String cacheName, final String prefix)
  {
    checkCacheName(cacheName);
    Preconditions.checkNotNull(prefix, "prefix cannot be null");

    // Check if the cache exists
    if (!getCache(cacheName).isPresent())
    {
      return;
    }

    // Fetches all of the cache keys and filter on the prefix
    final List<String> keys = getKeys(cacheName);
    final List<String> keysToRemove = new ArrayList<String>();

    for (final String key : keys)
    {
      if (key.startsWith(prefix))
      {
        keysToRemove.add(key);
      }
    }

    final Cache cache = getCache(cacheName).get();

    if (hasRedis(cache))
    {
      for (final String key : keysToRemove)
      {
        // Each removal goes through the writer so that redis loses the key too; removeAll would
        // skip the writer.
        cache.removeWithWriter(key);
      }
    }
    else
    {
      cache.removeAll(keysToRemove);
    }
  }

  @Override
  public void flushAll(final String cacheName)
  {
    flushAll(cacheName, true);
  }

  @Override
  public void flushAll(final String cacheName, final boolean notifyCacheReplicators)
  {
    checkCacheName(cacheName);

    // Check if the cache exists
    if (!getCache(cacheName).isPresent())
    {
      return;
    }

    try
    {
      final Cache cache = getCache(cacheName).get();

      // Without notification, only local memory is cleared and redis keeps its entries.
      if (hasRedis(cache) && notifyCacheReplicators)
      {
        // Obtain the full set of keys and flush each one through the writer, so that redis is synced up completely.
        // If notifyCacheReplicators is set to false, we simply call remove all from the cache without updating redis.

        final List<String> keys = getKeys(cacheName);

        for (final String key : keys)
        {
          // flush is used so that each key is removed through the writer, which also reaches
          // redis.
          flush(cacheName, key);
        }
      }
      else
      {
        cache.removeAll();
      }
    }
    // see the comment in the put method for explanation
    catch (final Exception e)
    {
      LOG.logError("Unable to flush all elements from cache " + cacheName, e);
    }
  }

  @Override
  public void flushAllCaches(final boolean notifyCacheReplicators)
  {
    LogServiceFactory.getInstance().logInfo("CacheEh: flushing all caches");
    final String[] cacheNames = _manager.getCacheNames();

    for (final String cacheName : cacheNames)
    {
      final Cache cache = _manager.getCache(cacheName);
      // Ehcache takes a "don't notify" flag, hence the negation; this clears local memory even for
      // redis-backed caches.
      cache.removeAll(!notifyCacheReplicators); // this is kind of goofy but it makes more sense as a boolean with the API
    }
  }

  /**
   * fetch ehcache instance
   *
   * @param cacheName the cache name
   * @return The cache instance
   */
  private Optional<Cache> getCache(final String cacheName)
  {
    return Optional.fromNullable(_manager.getCache(cacheName));
  }

  @Override
  public void stopCache()
  {
    // Only an RMI peer listener is disposed here; the manager shutdown that follows handles the
    // rest.
    final CacheManagerPeerListener peerListener = _manager.getCachePeerListener(RMI);

    if (null != peerListener)
    {
      peerListener.dispose();
    }

    _manager.shutdown();
  }

  /**
   * Create recurring checker to evict expired elements
   */
  private void createCheckerTask()
  {
    // Retrieve the checking interval in seconds. Use the default value of 300 seconds
    // if the checking interval is not defined.
    final String expiryTaskIntervalSeconds = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.cache.expirychecker.task.interval");
    // A non-numeric value throws NumberFormatException from the constructor; the interval is in
    // seconds, e.g. 300 gives a 300 000 ms period.
    final int seconds = (null != expiryTaskIntervalSeconds) ? Integer.parseInt(expiryTaskIntervalSeconds) : 300;

    final AsyncExpiryCheckerTask checkerTask = new AsyncExpiryCheckerTask(_manager);
    // A daemon timer, so it never keeps the JVM alive; the first run comes 150 s after start-up.
    final Timer timer = new Timer("AsyncExpiryCheckerTask", true);
    timer.scheduleAtFixedRate(checkerTask, 150 * 1000, seconds * 1000);
  }

  /**
   * Task used to periodically invoke evictExpiredElements() on each cache to clean them up
   *
   */
  public static class AsyncExpiryCheckerTask extends TimerTask
  {
    private final CacheManager _manager;

    public AsyncExpiryCheckerTask(final CacheManager manager)
    {
      _manager = manager;
    }

    @Override
    public void run()
    {
      // Skips work once the manager is shut down, because the timer is never cancelled.
      if (Status.STATUS_ALIVE != _manager.getStatus())
      {
        return;
      }

      final String[] cacheNames = _manager.getCacheNames();

      for (final String cacheName : cacheNames)
      {
        final Cache cache = _manager.getCache(cacheName);

        // Eternal caches have no expiry, so they are skipped.
        if (!cache.getCacheConfiguration().isEternal())
        {
          try
          {
            cache.evictExpiredElements();
          }
          // Unless we shut down the JVM, the cache manager needs to stay alive.
          // We already have a PanicRoom registered for cleaning up the memory if there
          // is not enough of it. Hence, we do catch Exception.
          catch (final Exception e)
          {
            LOG.logError("Unable to evict expired elements in cache " + cacheName, e);
          }
        }
      }
    }
  }

  @Override
  public Set<String> getCacheNames()
  {
    return new HashSet<String>(Arrays.asList(_manager.getCacheNames()));
  }

  @Override
  public boolean exists(final String cacheName)
  {
    checkCacheName(cacheName);

    return getCache(cacheName).isPresent();
  }

  @Override
  public List<String> getKeys(final String cacheName)
  {
    checkCacheName(cacheName);

    if (!getCache(cacheName).isPresent())
    {
      return Lists.newArrayList();
    }

    final Cache cache = getCache(cacheName).get();

    if (hasRedis(cache))
    {
      // For redis-backed caches the key list is taken from redis, not from local memory.
      return Lists.newArrayList(_redisCaches.get(cacheName).keys());
    }
    else
    {
      // Expired elements are left out of the local key list.
      return cache.getKeysWithExpiryCheck();
    }
  }

  @Override
  public long getCreationTime(final String cacheName, final String key)
  {
    checkCacheName(cacheName);
    checkCacheKey(key);
    final Optional<Element> element = getElement(cacheName, key);
    // A missing cache or key gives 0 rather than an error.
    return element.isPresent() ? element.get().getCreationTime() : 0L;
  }

  @Override
  public boolean isPersistent(final String cacheName)
  {
    checkCacheName(cacheName);
    Optional<Cache> optional = getCache(cacheName);

    if (!optional.isPresent())
    {
      // Unlike the other lookups, this one creates a missing cache with default properties.
      addCache(cacheName);
      optional = getCache(cacheName);
    }

    if (!optional.isPresent())
    {
      final String msg = String.format("Attempt to add cache [%s] failed.", cacheName);

      LogServiceFactory.getInstance().logError(msg);

      return false;
    }

    final Cache cache = optional.get();

    // A cache counts as persistent only when it never expires and is backed by redis for both
    // reads and writes.
    return (cache.getCacheConfiguration().isEternal()) && hasRedis(cache);
  }

  @Override
  public CacheProperties getCacheProperties(final String cacheName)
  {
    Preconditions.checkNotNull(cacheName, "cache name cannot be null");

    // Null when the cache was not added through this class.
    return _cacheProperties.get(cacheName);
  }

  @Override
  public void enableCache(final String cacheName)
  {
    if (StringUtil.notEmpty(cacheName))
    {
      getDisabledCachesSet().remove(cacheName);
    }
  }

  @Override
  public void disableCache(final String cacheName)
  {
    if (StringUtil.notEmpty(cacheName))
    {
      getDisabledCachesSet().add(cacheName);
    }
  }

  /**
   * Get the set of disabled cache names. This set is stored as a Context attribute and created there if missing.
   *
   * @return
   */
  private Set<String> getDisabledCachesSet()
  {
    final Context context = ContextManagerFactory.getInstance().getContext();

    @SuppressWarnings("unchecked")
    Set<String> disabledCaches = (Set<String>)context.getAttribute(BLACKBOARD_PERSIST_CACHE_DISABLED_CACHES_KEY);

    if (disabledCaches == null)
    {
      // Created lazily and stored back in the context, so later calls in the same context share
      // the same set; a plain HashSet is used.
      disabledCaches = new HashSet<String>();
      context.setAttribute(BLACKBOARD_PERSIST_CACHE_DISABLED_CACHES_KEY, disabledCaches);
    }

    return disabledCaches;
  }

  private void checkCacheName(final String name)
  {
    Preconditions.checkNotNull(name, "cache name is null which is not expected, please provide a valid cache name");
  }

  private void checkCacheKey(final String key)
  {
    Preconditions.checkNotNull(key, "Cache key is null. This will cause cache misses and may impact performance. Please report this bug");
  }

  /**
   * This method will return is REDIS is turned on for both read and write, otherwise we don't want to do any redis writer and loader operations.
   */
  private boolean hasRedis(final Cache cache)
  {
    final CacheWriter cacheWriter = cache.getRegisteredCacheWriter();
    // Both a redis writer and a redis loader are needed; having only one of them leaves the cache
    // local.
    final boolean hasRedisWriter = cacheWriter != null && cacheWriter instanceof RedisCacheWriter;
    final boolean hasRedisLoader = getRedisCacheLoader(cache).isPresent();

    return hasRedisWriter && hasRedisLoader;
  }

  /**
   * Get the redis cache loader register with the given cache, if it exists.
   */
  private Optional<RedisCacheLoader> getRedisCacheLoader(final Cache cache)
  {
    for (final CacheLoader loader : cache.getRegisteredCacheLoaders())
    {
      if (loader instanceof RedisCacheLoader)
      {
        return Optional.of((RedisCacheLoader)loader);
      }
    }

    return Optional.absent();
  }
}
