package blackboard.platform.session.impl;

import blackboard.persist.CacheEh;
import blackboard.persist.CacheProperties;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.impl.AbstractNativeEhCache;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cache for managing session specific attributes (keys and objects). This cache is not intended
 * to be used directly. The modification of a given cache attribute is done under a per session
 * write lock. However, an atomic write of multiple cache attributes is not supported.
 *
 * @param <V> the attribute value type
 */
public class BbSessionAttributeCache <V> extends AbstractNativeEhCache<Long, Set<String>>
{

  /**
   * Holds the attribute values themselves under composite "session:key" entries; the outer cache
   * only tracks which keys each session has.
   */
  private class AttributeCache
  {

    private boolean _initialized;

    private CacheEh getCache()
    {
      CacheEh cache = CacheEhService.Factory.getInstance().getCache();
      // Registers the named cache with the service on first use only; the flag is not
      // synchronized, so concurrent first calls may both add it.
      if (!_initialized)
      {
        cache.addCache(CACHE_NAME);
        _initialized = true;
      }
      return cache;
    }

    public void put(long session, String key, V value)
    {
      getCache().put(CACHE_NAME, getCacheKey(session, key), value);
    }

    public Optional<V> get(long session, String key)
    {
      return Optional.fromNullable((V) getCache().get(CACHE_NAME, getCacheKey(session, key)));
    }
    
    public Optional<V> get(String cacheKey)
    {
      return Optional.fromNullable((V) getCache().get(CACHE_NAME, cacheKey));
    }

    public void remove(long session, String key)
    {
      getCache().flush(CACHE_NAME, getCacheKey(session, key));
    }
    
    public List<String> getKeys()
    {
      return getCache().getKeys(CACHE_NAME);
    }
  }

  /**
   * Separates the session id from the attribute key; parsing splits only at the first one, so
   * attribute keys may contain it.
   */
  private static final String KEY_SEPARATOR = ":";
  private final String CACHE_NAME;
  private final CacheEhService _cacheEhService;
  private final AttributeCache _attributeCache;

  /**
   * @param cacheName - the name to associate with the cache
   */
  public BbSessionAttributeCache(String cacheName)
  {
    // The key index cache is named after the attribute cache with ".keyCache" appended, e.g. "foo"
    // gives "foo.keyCache".
    this(cacheName, cacheName + ".keyCache", CacheEhService.Factory.getInstance(),
        Optional.<CacheProperties>absent());

  }

  BbSessionAttributeCache(String attributeCacheName, String keyCacheName, CacheEhService cacheEhService,
      Optional<CacheProperties> cacheProperties)
  {
    super(keyCacheName, cacheEhService, cacheProperties);
    CACHE_NAME = attributeCacheName;
    _cacheEhService = cacheEhService;
    _attributeCache = new AttributeCache();
  }

  /**
   * Atomically puts a session attribute
   *
   * @param session - the session to associate the attribute with
   * @param attributeKey - the attribute key
   * @param attributeValue - the attribute value
   */
  public void put(final long session, final String attributeKey, final V attributeValue)
  {
    Preconditions.checkNotNull(attributeKey);
    Preconditions.checkNotNull(attributeValue);

    // The key set and the value are written under the same session lock, so readers holding the
    // read lock see both or neither.
    withWriteLock(session, () ->
    {
      Optional<Set<String>> attributeKeys = get(session);
      Set<String> keys;
      if (attributeKeys.isPresent())
      {
        keys = attributeKeys.get();
        // The cached set is changed in place and then put again so the cache holds the new set
        // even when it keeps copies.
        keys.add(attributeKey);
      }
      else
      {
        keys = Sets.newHashSet(attributeKey);
      }
      // The key index is updated before the value is stored.
      put(session, keys);

      // cache object
      _attributeCache.put(session, attributeKey, attributeValue);
      return null;
    });
  }

  /**
   * @param session the session id
   * @param attributeKey the attribute key
   * @return the cached attribute value
   */
  public V get(long session, String attributeKey)
  {
    // Reads the value without the session lock; null means absent, since null values are rejected
    // by put.
    Preconditions.checkNotNull(attributeKey);
    Optional<V> value = _attributeCache.get(session, attributeKey);
    return value.isPresent() ? value.get() : null;
  }

  /**
   * Atomically removes a session attribute from the cache
   *
   * @param session - the session id
   * @param attributeKey - the attribute key
   */
  public void flush(final long session, final String attributeKey)
  {
    Preconditions.checkNotNull(attributeKey);

    // Removes the key from the index first, then the value; the value is removed even when no
    // index exists for the session.
    withWriteLock(session, () ->
    {
      Optional<Set<String>> attributeKeys = get(session);
      if (attributeKeys.isPresent())
      {
        Set<String> keys = attributeKeys.get();
        keys.remove(attributeKey);
        put(session, keys);
      }
      _attributeCache.remove(session, attributeKey);
      return null;
    });
  }

  /**
   * Atomically flush all session attributes from the cache
   *
   * @param session the session id
   */
  public void flushAll(final long session)
  {
    // Only keys recorded in the index are removed; values written without an index entry stay
    // cached.
    withWriteLock(session, () ->
    {
      Optional<Set<String>> attributeKeys = get(session);
      if (attributeKeys.isPresent())
      {
        Set<String> keys = attributeKeys.get();
        remove(session);
        for (String key : keys)
        {
          _attributeCache.remove(session, key);
        }
      }
      return null;
    });
  }

  /**
   * @param session the session id
   * @return a map of cached attribute(s)
   */
  public Map<String, V> getAll(final long session)
  {
    // Holds only keys whose value is still cached, so index entries whose value has expired are
    // skipped.
    Map<String, V> results = Maps.newHashMap();
    return withReadLock(session, () ->
    {
      // retrieve the attributes from the cache
      Optional<Set<String>> attributeKeys = get(session);
      if (attributeKeys.isPresent())
      {
        for (String key : attributeKeys.get())
        {
          Optional<V> value = _attributeCache.get(session, key);
          if (value.isPresent())
          {
            results.put(key, value.get());
          }
        }
      }
      return results;
    });
  }

  /**
   * @return true if the underlying cache is persistent, false otherwise
   */
  public boolean isPersistent()
  {
    return _cacheEhService.getCache().isPersistent(CACHE_NAME);
  }

  /**
   * @param attributeKey the attribute key
   * @param attributeValue the attribute value
   * @return a list of session IDs with a matching attribute key/value pair
   */
  public List<Id> getSessionIdsByAttribute(String attributeKey, V attributeValue)
  {
    // Scans every entry in the attribute cache, so the cost grows with the total number of
    // attributes across all sessions.
    Preconditions.checkNotNull(attributeKey);
    Preconditions.checkNotNull(attributeValue);

    List<Id> ids = new ArrayList<Id>();
    List<String> keys = _attributeCache.getKeys();
    for (String key : keys)
    {
      Optional<V> value = _attributeCache.get(key);
      if (value.isPresent() && getAttributeKey(key).equals(attributeKey) && attributeValue.equals(value.get()))
      {
        String sessionKey = getSession(key);
        try
        {
          // The session part of the cache key is the numeric session id, which becomes the key of
          // the returned Id.
          ids.add(Id.generateId(BbSessionImpl.DATA_TYPE, sessionKey));
        }
        catch (PersistenceException e)
        {
          // Sessions whose Id cannot be built are logged and left out rather than failing the
          // whole search.
          LogServiceFactory.getInstance().logError("Failed to generate Id from session " + sessionKey, e);
        }
      }
    }

    return ids;
  }

  @Override
  protected CacheProperties getCacheProperties(String cacheName)
  {
    // Properties are always looked up by the attribute cache name, whatever cache name is passed
    // in.
    return new CacheProperties(CACHE_NAME);
  }

  private String getCacheKey(long sessionId, String key)
  {
    return String.valueOf(sessionId) + KEY_SEPARATOR + key;
  }

  private String getAttributeKey(String cacheKey)
  {
    // Limit 2 keeps any further separators in the attribute key, e.g. "42:a:b" gives "a:b".
    return Splitter.on(KEY_SEPARATOR).limit(2).splitToList(cacheKey).get(1);
  }

  private String getSession(String cacheKey)
  {
    // Returns the part before the first separator, e.g. "42:a:b" gives "42".
    return Splitter.on(KEY_SEPARATOR).limit(2).splitToList(cacheKey).get(0);
  }

}
