package blackboard.platform.redis;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Facade for caching objects in Redis.
 */
public class RedisCache
{
  /**
   * Every cache key is the cache name, this separator and the caller's key, e.g. "users" and "42"
   * become "users||42".
   */
  protected static final String SEPARATOR = "||";
  private final List<RedisCacheEventListener> _listeners;
  private final String _name;
  private final long _expire;

  private final RedisService _redis;

  RedisCache(String name)
  {
    // An expire of -1 is passed through to the service unchanged for every write.
    this(name, -1L);
  }

  RedisCache(String name, long expire)
  {
    Preconditions.checkNotNull(name, "cache name cannot be null");
    // A name holding the separator would make key() split in the wrong place and let one cache's
    // keys match another's pattern.
    Preconditions.checkState(!name.contains(SEPARATOR), "Illegal string: " + SEPARATOR + " in cache name");
    _listeners = Lists.newArrayList();
    _name = name;
    _redis = RedisServiceFactory.getInstance();
    _expire = expire;
  }

  /**
   * Puts a new entry in the cache.
   * @param key The key for the entry
   * @param value The value to be stored. Null values are not stored.
   */
  public void put(String key, @Nullable Object value)
  {
    Preconditions.checkNotNull(key, "key cannot be null");
    // Listeners hear of a put only when the value is non-null and the set both returned true and
    // threw nothing; a failed write is logged and ignored.
    if (value != null && callRedis(() ->
    {
      return _redis.set(cacheKey(key), value, _expire);
    }, false))
    {
      firePutEvent(key, value);
    }
  }

  /**
   * Stores a set of entries in the cache.
   * @param entries The entries to store. Cannot be null.
   */
  public void putAll(Map<String, Object> entries)
  {
    Preconditions.checkNotNull(entries, "entries cannot be null");
    // Keys are prefixed here so the service sees full cache keys, and failed keys come back in
    // that prefixed form.
    final Map<String, Object> values = Maps.newHashMap();
    for (Map.Entry<String, Object> entry : entries.entrySet())
    {
      values.put(cacheKey(entry.getKey()), entry.getValue());
    }
    final Set<String> failedKeys = callRedis(() ->
    {
      return _redis.set(values, _expire);
    }, values.keySet());
    if (failedKeys.size() < values.size()) // if they all failed don't bother notifying
    {
      // With no failures the per-key lookup is skipped and every entry is announced.
      final boolean noFailures = failedKeys.isEmpty();
      for (Map.Entry<String,Object> entry : entries.entrySet())
      {
        // Failed keys are prefixed, so the lookup must prefix the entry key the same way.
        if (noFailures || !failedKeys.contains(cacheKey(entry.getKey())))
        {
          firePutEvent(entry.getKey(), entry.getValue());
        }
      }
    }
  }

  /**
   * Removes the entries found for the given keys from the cache.
   * @param keys The keys to delete. Cannot be null.
   */
  public void delete(Collection<String> keys)
  {
    Preconditions.checkNotNull(keys, "keys cannot be null");
    final Set<String> toDelete = Sets.newHashSet();
    for (String key : keys)
    {
      toDelete.add(cacheKey(key));
    }
    // Delete events fire for every requested key, even those not present, unless the call threw.
    if (callRedis(() ->
    {
      return _redis.del(toDelete);
    }, -1L) != -1L) // -1 represents an error from Redis
    {
      for (String key : keys)
      {
        fireDeleteEvent(key);
      }
    }
  }

  /**
   * Finds all keys currently stored in the cache.
   * @return All the currently cached keys.
   */
  public Set<String> keys()
  {
    final Set<String> keys = callRedis(() ->
    {
      // Matches only keys under this cache's prefix; on error an empty set is returned, so an
      // outage looks like an empty cache.
      return _redis.keys(_name + SEPARATOR + "*");
    }, Collections.<String>emptySet());
    final Set<String> result = Sets.newHashSet();
    for (String key : keys)
    {
      result.add(key(key));
    }
    return result;
  }

  /**
   * Retrieves the entry found for the given key.
   * @param key The key to retrieve. Cannot be null.
   * @return The cached object, or {@code null} if not found.
   */
  public Object get(String key)
  {
    Preconditions.checkNotNull(key, "key cannot be null");
    // A Redis error also yields null, so callers cannot tell a miss from a failure.
    return callRedis(() ->
    {
      return _redis.get(cacheKey(key));
    }, null);
  }

  /**
   * Retrieves the entries found for the given set of keys.
   * @param keys The keys to retrieve data for. Cannot be null.
   * @return All the objects in the cache found for the provided keys.
   */
  public Map<String, Object> getAll(Collection<String> keys)
  {
    Preconditions.checkNotNull(keys, "keys cannot be null");
    final Map<String, Object> result = Maps.newHashMap();
    final Set<String> keysToQuery = Sets.newHashSet();
    for (String key : keys)
    {
      keysToQuery.add(cacheKey(key));
    }
    // Missing keys are absent from the result, and a Redis error gives an empty map.
    final Map<String, Object> returned = callRedis(() ->
    {
      return _redis.getAll(keysToQuery);
    }, Collections.<String, Object>emptyMap());
    for (Map.Entry<String, Object> entry : returned.entrySet())
    {
      result.put(key(entry.getKey()), entry.getValue());
    }
    return result;
  }

  /**
   * @return The name of this cache
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Registers a new {@link RedisCacheEventListener} to this cache.
   * @param listener The listener to register.
   */
  public void registerEventListener(final RedisCacheEventListener listener)
  {
    // Listeners live in an unsynchronized list and are called in registration order.
    _listeners.add(listener);
  }

  private void firePutEvent(String key, Object value)
  {
    for (RedisCacheEventListener listener : _listeners)
    {
      listener.notifyEntryPut(this, key, value);
    }
  }

  private void fireDeleteEvent(String key)
  {
    for (RedisCacheEventListener listener : _listeners)
    {
      listener.notifyEntryDeleted(this, key);
    }
  }

  /**
   * Converts a user-supplied key into a cache key.
   * @param key The key to convert
   * @return The cache key.
   */
  private String cacheKey(String key)
  {
    return _name + SEPARATOR + key;
  }

  /**
   * Converts a cache key to a user given key.
   * @param key The key to convert
   * @return The user provided key.
   */
  private String key(String key)
  {
    // Splits only on the first separator, so "users||a||b" gives back "a||b"; the name itself
    // never holds the separator.
    Iterator<String> itr = Splitter.on(SEPARATOR).limit(2).split(key).iterator(); // since keys can *theoretically* have "||" in them
    itr.next();
    return itr.next();
  }

  /**
   * Turns any failure into a logged error and the given fallback so cache calls never throw to the
   * caller.
   */
  private <T> T callRedis(Supplier<T> redisOp, T resultOnError)
  {
    try
    {
      return redisOp.get();
    }
    catch (Throwable t)
    {
      // Checked first so a thread being killed is not swallowed as an ordinary Redis error.
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError("Redis error", ExceptionUtil.getRootCause(t));
      return resultOnError;
    }
  }
}
