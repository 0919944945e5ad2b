package blackboard.persist;

import blackboard.persist.cache.SimpleCache;

import java.util.function.Function;

/**
 * A typed cache of values in one named region of the platform cache. Keys are turned into the
 * cache's string ids by the function given at construction.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class SimpleObjectCache<K, V> extends SimpleCache
{
  /**
   * Applied to the key on every get, put and flush. Two keys that map to the same string share one
   * entry.
   */
  private final Function<K, String> _keyToString;

  /**
   * @param cacheName name of the cache region
   * @param keyToString turns a key into the id under which its value is stored
   */
  public SimpleObjectCache(String cacheName, Function<K, String> keyToString)
  {
    super(cacheName);
    // Rejected here so that a missing function fails at construction, not on the first cache
    // access.
    if (null == keyToString)
    {
      throw new IllegalArgumentException("Missing key function");
    }
    _keyToString = keyToString;
  }

  /**
   * @return the cached value of the key, or null when none is cached
   */
  @SuppressWarnings("unchecked")
  public V get(K key)
  {
    // The cast is unchecked. A value of another type stored under the same id fails only where the
    // caller uses it as a V.
    return (V) getCache().get(getCacheName(), _keyToString.apply(key));
  }

  public void put(K key, V value)
  {
    getCache().put(getCacheName(), _keyToString.apply(key), value);
  }

  /**
   * Removes the value of one key.
   */
  public void flush(K key)
  {
    getCache().flush(getCacheName(), _keyToString.apply(key));
  }
}
