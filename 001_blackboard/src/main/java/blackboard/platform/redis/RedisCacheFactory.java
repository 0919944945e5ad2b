package blackboard.platform.redis;

/**
 * Makes the {@link RedisCache Redis caches} that back local caches.
 */
public class RedisCacheFactory
{
  /**
   * @param name the cache name (the prefix of its keys in Redis)
   * @param expire seconds after which Redis drops an entry, -1 for never
   * @return a new cache
   */
  public RedisCache createRedisCache( String name, long expire )
  {
    // Each call builds a new cache; two caches given the same name share the same key prefix in
    // Redis.
    return new RedisCache( name, expire );
  }
}
