package blackboard.platform.redis;

/**
 * Hears of the changes a {@link RedisCache} made in Redis.
 */
public interface RedisCacheEventListener
{
  /**
   * An entry was stored in Redis.
   *
   * @param cache the cache
   * @param key the entry's key (as given to the cache)
   * @param value the stored value
   */
  void notifyEntryPut( RedisCache cache, String key, Object value );

  /**
   * An entry was removed from Redis.
   *
   * @param cache the cache
   * @param key the entry's key (as given to the cache)
   */
  void notifyEntryDeleted( RedisCache cache, String key );
}
