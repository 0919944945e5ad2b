package blackboard.persist;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.redis.RedisServiceFactory;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheWriterConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

public class CacheProperties {

  private final String _cacheName;
  private final Configuration _cacheProperties;
  private boolean _needsClusterInvalidation;
  private boolean _redisEnabled;
  private boolean _replicatePuts;
  private boolean _replicatePutsViaCopy;
  private boolean _replicateUpdates;
  private boolean _replicateUpdatesViaCopy;
  private boolean _replicateRemovals;
  private boolean _replicateAsynchronously;
  private long _asynchronousReplicationIntervalMillis;

  /**
   * The settings are read once, here. A failure to read the settings file leaves the configuration
   * null and every flag at its Java default of false or 0.
   */
  public CacheProperties(String name) {
    _cacheName = name;
    _cacheProperties = loadProperties();
  }

  public Configuration getCacheProperties() {
    return _cacheProperties;
  }

  /**
   * The cache name
   * 
   * @return cache name
   */
  public String getCacheName() {
    return _cacheName;
  }

  /**
   * Load the cache properties for the specified cache name from cache-settings.properties
   * 
   * @return the cache properties for the specified cache name
   */
  private Configuration loadProperties() {
    Properties props = loadCacheSettings();
    // With no settings at all, this returns null and none of the fields below are assigned.
    if (null == props) {
      // couldn't read cache settings, return null.
      return null;
    }

    // Default Cache Configuration
    CacheConfiguration cc = new CacheConfiguration();

    // this is set to default unless specified in the cache config
    String value = getSettingValue(props, "elements", "bbconfig.cache.default.elements", "2000");
    // A value that is not numeric throws NumberFormatException out of the constructor. The same
    // holds for every parse below.
    cc.setMaxEntriesLocalHeap(Long.parseLong(value));

    value = getSettingValue(props, "redis.enable", "bbconfig.cache.default.redis.enable", "false");

    // Making sure _redisEnabled is true ONLY if
    // All of the following is true:
    // 1.redis.enable is set to true in cache-settings.properties
    // 2.The Redis service is configured
    _redisEnabled = Boolean.valueOf(value) && RedisServiceFactory.isServiceConfigured();

    // The Redis writer is attached only when Redis is really usable, so a
    // configured-but-unavailable Redis leaves a plain local cache.
    if (_redisEnabled) {
      CacheWriterConfiguration writerConfig = loadRedisWriteProperties(props);
      cc.addCacheWriter(writerConfig);
    }

    // Session rebalancing settings
    value = getSettingValue(props, "sessionRebalancing", "bbconfig.cache.default.sessionRebalancing", "false");
    // Session rebalancing is never combined with Redis. When Redis is enabled, the
    // "sessionRebalancing" setting is ignored.
    boolean sessionRebalancing = Boolean.valueOf(value) && !_redisEnabled;

      // Rebalancing requires expiry, so it overrides any "eternal" setting.
      if (sessionRebalancing) {
        cc.setEternal(false);
      } else {
        // is this item eternal?
        value = getSettingValue(props, "eternal", "bbconfig.cache.default.eternal", "false");
        cc.setEternal(Boolean.parseBoolean(value));
      }

    // these only make sense if it's not eternal
    if (!cc.isEternal()) {
      // how long does this item live for?
      value = getSettingValue(props, "timetolive", "bbconfig.cache.default.timetolive", "172800");
      cc.setTimeToLiveSeconds(Integer.parseInt(value));
    }

    // these only make sense if it's not eternal
    if (!cc.isEternal()) {
      int timeToIdleSeconds;
      // With rebalancing on, idle time follows the sticky session timeout rather than the
      // "timetoidle" setting. With the default of 900, entries idle out after 15 minutes.
      if (sessionRebalancing) {
        // user has opted in to session rebalancing
        // rebalancing time is the sticky session timeout
        timeToIdleSeconds = getStickySessionTimeout();
      } else {
        value = getSettingValue(props, "timetoidle", "bbconfig.cache.default.timetoidle", "150000");
        timeToIdleSeconds = Integer.parseInt(value);
      }

      cc.setTimeToIdleSeconds(timeToIdleSeconds);
    }

    // eviction policy
    value = getSettingValue(props, "evictionpolicy", "bbconfig.cache.default.evictionpolicy", "lru");
    // Matching is case-insensitive. Only lru, fifo and lfu are recognised.
    cc.setMemoryStoreEvictionPolicyFromObject(getEvictionPolicyFromString(value));

    // if we do overflow to disk, after how many seconds should we check for consistency?
    value = getSettingValue(props, "diskexpirythreadinterval", "bbconfig.cache.default.diskexpirythreadinterval", "120");
    cc.setDiskExpiryThreadIntervalSeconds(Integer.parseInt(value));

    // when the cm mem-limit is hit, objects will be evicted to disk
    value = getSettingValue(props, "overflowtodisk", "bbconfig.cache.default.overflowtodisk", "false");
    boolean overflowToDisk = Boolean.parseBoolean(value);

    // Disk overflow is skipped whenever Redis is enabled, even if "overflowtodisk" is true. The
    // disk limits below are read only in that case.
    if (overflowToDisk && !_redisEnabled) {
      cc.addPersistence(new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.LOCALTEMPSWAP));
      
      // if we do overflow to disk, how many items can we keep around max?
      value = getSettingValue(props, "maxelementsondisk", "bbconfig.cache.default.maxelementsondisk", "100");
      cc.setMaxEntriesLocalDisk(Long.parseLong(value));

      // if we do overflow to disk, the size of the in-mem spool buffer (must be larger than the largest item we want to spool)
      value = getSettingValue(props, "diskspoolbuffersizemb", "bbconfig.cache.default.diskspoolbuffersizemb", "30");
      cc.setDiskSpoolBufferSizeMB(Integer.parseInt(value));

      // how many threads to use for disk access.
      value = getSettingValue(props, "diskAccessStripes", "bbconfig.cache.default.diskAccessStripes", "4");
      cc.setDiskAccessStripes(Integer.parseInt(value));
    }

    // Cluster invalidator
    value = getSettingValue(props, "needsclusterinvalidation", "bbconfig.cache.default.needsclusterinvalidation", "false");
    _needsClusterInvalidation = Boolean.parseBoolean(value);

    value = getSettingValue(props, "replicateasynchronously", "bbconfig.cache.default.replicateasynchronously", "true");
    _replicateAsynchronously = Boolean.valueOf(value);

    // Only asynchronous replication is allowed, so a configured false is overridden here and
    // logged.
    if (!_replicateAsynchronously) {
      _replicateAsynchronously = true;
      LogServiceFactory.getInstance().logWarning("Synchronous replication is not supported. Forcing 'replicateAsynchronously' to 'true' for cache '" + _cacheName + "'");
    }

    value = getSettingValue(props, "asynchronousReplicationIntervalMillis", "bbconfig.cache.default.asynchronousReplicationIntervalMillis", "1000");
    _asynchronousReplicationIntervalMillis = Long.valueOf(value);

    value = getSettingValue(props, "replication.put", "bbconfig.cache.default.replication.put", "false");
    _replicatePuts = Boolean.valueOf(value);

    value = getSettingValue(props, "replication.putViaCopy", "bbconfig.cache.default.replication.putViaCopy", "false");
    _replicatePutsViaCopy = Boolean.valueOf(value);

    // Ehcache will replicate the updated object instead of invalidating unless otherwise specified.
    value = getSettingValue(props, "replication.update", "bbconfig.cache.default.replication.update", "true");
    _replicateUpdates = Boolean.valueOf(value);

    value = getSettingValue(props, "replication.updateViaCopy", "bbconfig.cache.default.replication.updateViaCopy", "false");
    _replicateUpdatesViaCopy = Boolean.valueOf(value);

    value = getSettingValue(props, "replication.remove", "bbconfig.cache.default.replication.remove", "true");
    _replicateRemovals = Boolean.valueOf(value);

    // All settings go into the default cache configuration of a fresh Configuration object.
    Configuration cacheProperties = new Configuration();
    cacheProperties.setDefaultCacheConfiguration(cc);
    return cacheProperties;

  }

  /**
   * Write settings for the Redis cache writer. Only the write-behind mode reads the queue,
   * batching and retry settings.
   */
  private CacheWriterConfiguration loadRedisWriteProperties(Properties props) {
    CacheWriterConfiguration writerConfig = new CacheWriterConfiguration();

    String value = getSettingValue(props, "redis.write.mode", "bbconfig.cache.default.redis.write.mode", "write-behind");
    // Only the exact lowercase string "write-through" selects write-through. Any other value,
    // including a typo, falls back to write-behind.
    if (value.equals("write-through")) {
      writerConfig.writeMode(CacheWriterConfiguration.WriteMode.WRITE_THROUGH);
    } else {
      writerConfig.writeMode(CacheWriterConfiguration.WriteMode.WRITE_BEHIND);
      // When the write-behind queue reaches this size, a worker thread will
      // empty the queue and perform a single transactional write to Redis.
      value = getSettingValue(props, "redis.writebehind.max.queue.size", "bbconfig.cache.default.redis.writebehind.max.queue.size", "0");
      writerConfig.setWriteBehindMaxQueueSize(Integer.valueOf(value));

      // Write-behind allows you to configure multiple writer threads.
      // Under normal load increasing number of writer threads with parameter
      // writeBehindConcurrency may increase performance.
      value = getSettingValue(props, "redis.writebehind.concurrency", "bbconfig.cache.default.redis.writebehind.concurrency", "1");
      writerConfig.setWriteBehindConcurrency(Integer.valueOf(value));

      value = getSettingValue(props, "redis.writebehind.max.write.delay.seconds", "bbconfig.cache.default.redis.writebehind.max.write.delay.seconds", "1");
      writerConfig.setMaxWriteDelay(Integer.valueOf(value));

      // Determines the rate of certain writer operations per second. May be used for batching write operations to prevent overloading
      // backend resources.
      value = getSettingValue(props, "redis.writebehind.rate.limit.per.second", "bbconfig.cache.default.redis.writebehind.rate.limit.per.second", "0");
      writerConfig.setRateLimitPerSecond(Integer.valueOf(value));

      // The number of write operations to group together in each batch to cache-writer when a cache is configured for write-behind mode.
      value = getSettingValue(props, "redis.writebehind.write.batch.size", "bbconfig.cache.default.redis.writebehind.write.batch.size", "100");
      writerConfig.setWriteBatchSize(Integer.valueOf(value));

      // Coalescing restricts the queue implementation to maintain at most one write-behind operation per cache key.
      value = getSettingValue(props, "redis.writebehind.write.coalescing", "bbconfig.cache.default.redis.writebehind.write.coalescing", "true");
      writerConfig.setWriteCoalescing(Boolean.valueOf(value));

      value = getSettingValue(props, "redis.writebehind.write.batching", "bbconfig.cache.default.redis.writebehind.write.batching", "true");
      writerConfig.setWriteBatching(Boolean.valueOf(value));

      // When a write failure is encountered, retryAttempts is the number of times an attempt is made to retry a write.
      // After retryAttempts has been exceeded, the write is abandoned and a writeFailed callback is made to the CacheWriterExtensionFactory/CacheWriterFactory.
      value = getSettingValue(props, "redis.writebehind.retry.attempts", "bbconfig.cache.default.redis.writebehind.retry.attempts", "2");
      writerConfig.setRetryAttempts(Integer.valueOf(value));

      // The number of seconds to wait before a failed write is retried.
      value = getSettingValue(props, "redis.writebehind.retry.attempt.delay.seconds", "bbconfig.cache.default.redis.writebehind.retry.attempt.delay.seconds", "1");
      writerConfig.setRetryAttemptDelaySeconds(Integer.valueOf(value));

      // Whether to notify CacheEventListeners when exceptions are encountered during write-behind operations.
      writerConfig.notifyListenersOnException(true);
    }
    
    return writerConfig;
  }

  /**
   * The file under the Blackboard directory takes precedence. The system classpath resource is
   * read only when that file does not exist.
   */
  protected Properties loadCacheSettings() {
    File cacheSettings = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), "config/cache-settings.properties");
    try {

      Properties props = null;
      // Check if cache settings file exists, if not then try to read from the classpath
      if (cacheSettings.exists()) {
        props = FileUtil.loadPropertiesFromFile(cacheSettings);
      } else {
        // couldn't find cache settings config file, try to use the values on the classpath
        props = new Properties();
        InputStream iStream = ClassLoader.getSystemResourceAsStream("config/cache-settings.properties");
        // When the classpath resource is also absent, an empty Properties is returned, so every
        // setting resolves to its fail-safe fallback.
        if (iStream != null) {
          props.load(iStream);
        }
      }

      return props;
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Unable to read cache settings from " + cacheSettings, e);
    }
    // couldn't read cache settings, return null
    return null;
  }

  private String getSettingValue(Properties props, String settingName, String defaultSettingName, String failSafeFallback) {
    // try to load cache specific setting first
    String memElementsObj = (String) props.get("bbconfig.cache." + _cacheName + "." + settingName);
    if (memElementsObj != null) {
      return memElementsObj;
    }

    // try to load default cache settings
    memElementsObj = (String) props.get(defaultSettingName);
    if (memElementsObj != null) {
      return memElementsObj;
    }

    return failSafeFallback;
  }

  /**
   * Unrecognised names return null rather than a default policy.
   */
  private MemoryStoreEvictionPolicy getEvictionPolicyFromString(String policy) {
    if (policy.equalsIgnoreCase("lru")) {
      return MemoryStoreEvictionPolicy.LRU;
    } else if (policy.equalsIgnoreCase("fifo")) {
      return MemoryStoreEvictionPolicy.FIFO;
    } else if (policy.equalsIgnoreCase("lfu")) {
      return MemoryStoreEvictionPolicy.LFU;
    } else {
      return null;
    }
  }

  /**
   * Returns whether this cache needs to be invalidated across the VMs in a cluster.
   * 
   * @return true if the cache should be invalidated across the cluster when changed.
   */
  public boolean needsClusterInvalidation() {
    return _needsClusterInvalidation;
  }

  /**
   * Sets whether this cache needs to be invalidated across the VMs in a cluster.
   * 
   * @return this cache properties
   */
  public CacheProperties needsClusterInvalidation(boolean needsClusterInvalidation) {
    _needsClusterInvalidation = needsClusterInvalidation;
    return this;
  }

    /**
     * Gets if replication is asynchronous or synchronous.
     *
     * @return Returns the replicateAsynchronously.
     */
    public final boolean getReplicateAsynchronously() {
      return _replicateAsynchronously;
    }

    public long getAsynchronousReplicationIntervalMillis() {
      return _asynchronousReplicationIntervalMillis;
    }

    public boolean isRedisEnabled() {
      return _redisEnabled;
    }

    /**
     * The same rule as at load time applies: true only sticks when the Redis service is
     * configured. No cache writer is added or removed here.
     */
    public void setRedisEnabled(boolean redisEnabled) {
      this._redisEnabled = redisEnabled && RedisServiceFactory.isServiceConfigured();
    }

    public long getRedisExpire() {
      CacheConfiguration cc = _cacheProperties.getDefaultCacheConfiguration();

      // -1 indicates expiry is not set
      return cc.isEternal() ? -1 : cc.getTimeToLiveSeconds();
    }

    /**
     * This does nothing when Redis is enabled, matching the load-time rule. Only time-to-idle and
     * eternal are changed; time-to-live keeps whatever was loaded, which applies only when the
     * cache was not already non-eternal.
     */
    public void enableSessionRebalancing() {
      if (_redisEnabled) {
        return;
      }

      CacheConfiguration cc = _cacheProperties.getDefaultCacheConfiguration();
      // rebalancing time is the sticky session timeout
      cc.setTimeToIdleSeconds(getStickySessionTimeout());
      cc.setEternal(false);
    }

    public static int getStickySessionTimeout() {
      // The default of 900 seconds applies when the property is unset. A non-numeric value throws
      // NumberFormatException.
      String timeout = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.frontend.sticky.session.timeout", "900");
      return Integer.valueOf(timeout);
    }

  public boolean getReplicatePuts() {
    return _replicatePuts;
  }

  public boolean getReplicatePutsViaCopy() {
    return _replicatePutsViaCopy;
  }

  public boolean getReplicateUpdates() {
    return _replicateUpdates;
  }

  public boolean getReplicateUpdatesViaCopy() {
    return _replicateUpdatesViaCopy;
  }

  public boolean getReplicateRemovals() {
    return _replicateRemovals;
  }
}
