package blackboard.persist.dao.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import blackboard.persist.CacheEh;
import blackboard.persist.CacheProperties;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.cache.ehcache.SoftReferenceElement;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;

import java.util.List;
import java.util.concurrent.Callable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.Configuration;

/**
 * Base class for implementing an EhCache.
 *
 * By default a cache is lazily created with the name given to the constructor using the
 * CacheEhService. The cache properties can be overridden by providing a CacheProperties to the
 * constructor.
 *
 * {@link #cacheAdded(net.sf.ehcache.Cache)} can be overridden to add observers to the cache and
 * also set properties of the ehcache itself.
 *
 * This implementation is threadsafe.
 *
 */
public abstract class AbstractNativeEhCache<K, V> {

  private final CacheEhService _cacheService;
  private final String _cacheName;
  private final Configuration _config;
  private final Optional<CacheProperties> _cacheProperties;

  /**
   * Memoized so CacheManager.create runs at most once per instance, on first use rather than in
   * the constructor. Later calls return the same manager.
   */
  private final Supplier<CacheManager> _cacheManagerSupplier = Suppliers.memoize(
      new Supplier<CacheManager>() {
        @Override
        public CacheManager get() {
          return CacheManager.create(_config);
        }
      }
  );

  /**
   * Creates a new instance.
   *
   * @param cacheName The name of the cache. Must not be null.
   * @param cacheService The cache service. Must not be null.
   * @param cacheProperties The cache properties. Use {@link com.google.common.base.Optional#absent()}
   *                        to use the defaults. Must not be null.
   */
  protected AbstractNativeEhCache(String cacheName, CacheEhService cacheService,
      Optional<CacheProperties> cacheProperties) {

    _cacheName = checkNotNull(cacheName);
    _cacheService = checkNotNull(cacheService);
    _cacheProperties = checkNotNull(cacheProperties);
    _config = new Configuration();
    _config.setName("CacheEhImpl");
  }

  /**
   * This will return the native EhCache for use with features not available using the
   * EhCache interface defined. The first call to this method will initialize the cache using the
   * properties given in the constructor, or the defaults, if unavailable.
   */
  protected final Cache getNativeCache() {
    final CacheManager manager  = _cacheManagerSupplier.get();
    Cache c = manager.getCache(_cacheName);

    if(null == c) {
      // Double-checked lookup. The unlocked read at line 79 keeps the common case lock-free. The
      // second read under the lock stops two threads of this instance from both adding the cache.
      synchronized(this) {
        c = manager.getCache(_cacheName);

        if(null == c) {
          final CacheEh cache = _cacheService.getCache();
          // Properties given to the constructor win. getCacheProperties is consulted only when
          // they are absent.
          final CacheProperties cacheProperties = _cacheProperties.isPresent() ?
              _cacheProperties.get()
              : getCacheProperties(_cacheName);

          cache.addCache(_cacheName, cacheProperties);

          // The cache is added through the service but read back from this manager. If the manager
          // does not see the new cache, this throws NullPointerException instead of returning
          // null.
          c = checkNotNull(manager.getCache(_cacheName),
              "The cache manager returned null for a newly added cache");

          // Runs inside the lock and only on the call that created the cache, so the hook fires
          // once per creation.
          cacheAdded(c);
        }
      }
    }

    return c;
  }

  /**
   * This will be called just after the cache has been created for the first time.
   *
   * By default this does nothing. Adding custom properties, observers or any other customizations
   * should be done here.
   */
  protected void cacheAdded(Cache cache) {
    // Do nothing
  }

  /**
   * This is called to determine the properties for the cache with the given name. Subclasses
   * can override this to use different properties for different caches.
   *
   * By default this returns a new CacheProperties object.
   */
  protected CacheProperties getCacheProperties(String cacheName) {
    return new CacheProperties(cacheName);
  }

  /**
   * Returns the name of the cache this object is using.
   */
  public final String getCacheName() {
    // The name comes from the native cache, so calling this creates the cache if it does not exist
    // yet.
    return getNativeCache().getName();
  }

  /**
   * Add a cache entry for the given key-value pair. This is the same as calling put(key, value, false).
   *
   * In case multiple threads could try updating the of a given value then they must synchronize
   * externally to ensure the correct value is cached.
   *
   * @param key the key of the entry
   * @param value the value of the entry. Must not be null.
   */
  public final void put(K key, V value) {
    put(key, value, false);
  }

  /**
   * Add a cache entry for the given key-value pair.
   *
   * In case multiple threads could try updating the of a given value then they must synchronize
   * externally to ensure the correct value is cached.
   *
   * @param key the key of the entry
   * @param value the value of the entry. Must not be null.
   */
  public final void put(K key, V value, boolean eternal) {
    put(key, value, eternal, false);
  }

  /**
   * Add a cache entry for the given key-value pair.
   *
   * In case multiple threads could try updating the of a given value then they must synchronize
   * externally to ensure the correct value is cached.
   *
   * @param key the key of the entry
   * @param value the value of the entry. Must not be null.
   * @param eternal If true then the entry does not expire.
   * @param notifyCacheReplicators If true then observers of this change should be notified.
   */
  public final void put(K key, V value, boolean eternal, boolean notifyCacheReplicators) {
    putInternal(key, value, false, false, eternal, notifyCacheReplicators);
  }

  /**
   * Add a cache entry for the given key-value pair. This is roughly the same as calling
   * put(key, value) but observers will not be notified of this change.
   *
   * @param key the key of the entry
   * @param value the value of the entry. Must not be null.
   */
  public final void putQuiet(K key, V value) {
    putQuiet(key, value, false);
  }

  /**
   * Add a cache entry for the given key-value pair. This is roughly the same as calling
   * put(key, value) but observers will not be notified of this change.
   *
   * @param key the key of the entry
   * @param value the value of the entry. Must not be null.
   * @param eternal If true then the value will effectively persist forever.
   */
  public final void putQuiet(K key, V value, boolean eternal) {
    putInternal(key, value, false, true, eternal, false);
  }

  /**
   * Adds a new mapping to the cache if it is not already present. This is roughly equivalent to putIfAbsent
   * of ConcurrentHashMap.
   *
   * @param key the key of the entry
   * @param value the value of the entry. Must not be null.
   */
  public final void putIfAbsent(K key, V value) {
    putIfAbsent(key, value, false);
  }

  /**
   * Adds a new mapping to the cache if it is not already present. This is roughly equivalent to putIfAbsent
   * of ConcurrentHashMap.
   *
   * @param key the key of the entry
   * @param value the value of the entry. Must not be null.
   * @param eternal If true then the value will effectively persist forever.
   */
  public final void putIfAbsent(K key, V value, boolean eternal) {
    putIfAbsent(key, value, eternal, false);
  }

  /**
   * Adds a new mapping to the cache if it is not already present. This is roughly equivalent to putIfAbsent
   * of ConcurrentHashMap.
   *
   * @param key the key of the entry
   * @param value the value of the entry. Must not be null.
   * @param eternal If true then the value will effectively persist forever.
   * @param notifyCacheReplicators If true then observers will be notified of the change.
   */
  public final void putIfAbsent(K key, V value, boolean eternal, boolean notifyCacheReplicators) {
    putInternal(key, value, true, false, eternal, notifyCacheReplicators);
  }

  /**
   * All the public put methods funnel through this one.
   */
  protected void putInternal(K key, V value, boolean onlyIfAbsent, boolean quiet, boolean eternal,
      boolean notifyCacheReplicators) {
    checkNotNull(key);
    checkNotNull(value);
    // The putIfAbsent branch is checked first, so a quiet putIfAbsent would silently drop the
    // quiet flag. For example, onlyIfAbsent=true with quiet=true throws IllegalArgumentException.
    checkArgument(!onlyIfAbsent || !quiet, "onlyIfAbsent and quiet are mutually exclusive");

    // The value is held through a soft reference and may be garbage collected under memory
    // pressure. get therefore has to handle an element whose value has been cleared.
    final Element e = SoftReferenceElement.create(key, value);
    // Only set when true. Otherwise the element keeps the cache's own expiry settings.
    if(eternal) {
      e.setEternal(true);
    }

    final Cache cache = getNativeCache();

    if(onlyIfAbsent) {
      // Ehcache's boolean parameter means "do not notify replicators", hence the negation.
      cache.putIfAbsent(e, !notifyCacheReplicators);
    } else if(quiet) {
      // Ehcache's putQuiet skips listeners and statistics, so notifyCacheReplicators has no effect
      // on this path.
      cache.putQuiet(e);
    } else {
      cache.put(e, !notifyCacheReplicators);
    }
  }

  /**
   * Returns the value of the given key if it has not been garbage collected and is contained in the cache.
   */
  public Optional<V> get(K key) {
    // A null key is rejected before the cache is created or touched.
    checkNotNull(key);

    final Cache cache = getNativeCache();

    //Remove the key-value pair from the cache if the SoftReference has been garbage collected.
    //This is important since the return could be null or an older value.
    Element e = cache.get(key);

    e = SoftReferenceElement.removeIfEmpty(e);

    if(e == null) {
      return Optional.absent();
    } else {
      //After the removeIfEmpty, we know if a value is present it is non-null

      @SuppressWarnings("unchecked")
      final V value = (V) SoftReferenceElement.getValue(e);
      return Optional.fromNullable(value);
    }
  }

  /**
   * Remove the cache entry for the given key. It is not an error if the key is not in the cache.
   */
  public void remove(K key) {
    checkNotNull(key);
    final Cache cache = getNativeCache();
    cache.remove(key);
  }

  /**
   * Returns the keys of the cache. If the cache is large then this might take some time.
   */
  public List<K> getKeys() {
    return getNativeCache().getKeys();
  }

  /**
   * Remove all entries from the cache.
   */
  public final void removeAll() {
    getNativeCache().removeAll();
  }

  /**
   * Allows a more fine grained synchronization that the single synchronized block at the cache
   * level. The major difference from the synchronized block is that if the callback does a blocking
   * call on a value in the cache (ex. {@link #get}) then a new thread on the same JVM will be able to
   * execute the callback concurrently with the first.
   */
  protected final <T> T withReadLock(K key, Callable<T> block) {
    final Cache cache = getNativeCache();
    // The lock is acquired outside the try, so if acquiring fails there is no release of a lock
    // never held.
    cache.acquireReadLockOnKey(key);
    try {
      return block.call();
    } catch(Exception e) {
      // Unchecked exceptions from the block propagate unchanged. Checked ones are wrapped in
      // RuntimeException so callers need no throws clause.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    } finally {
      // Released in finally so an exception from the block cannot leave the key locked.
      cache.releaseReadLockOnKey(key);
    }
  }

  /**
   * @see #withReadLock
   */
  protected final <T> T withWriteLock(K key, Callable<T> block) {
    final Cache cache = getNativeCache();
    // Same contract as withReadLock, but the write lock is exclusive for this key against both
    // readers and other writers.
    cache.acquireWriteLockOnKey(key);
    try {
      return block.call();
    } catch(Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    } finally {
      cache.releaseWriteLockOnKey(key);
    }
  }
}
