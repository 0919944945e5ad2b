package blackboard.persist.cache;

import blackboard.platform.redis.RedisCache;

/**
 * Makes the writers that push a local cache's changes to its {@link RedisCache}.
 */
public class RedisCacheWriterFactory
{
  /**
   * Each call makes a new writer for the given Redis cache.
   */
  public RedisCacheWriter createCacheWriter( RedisCache redisCache )
  {
    return new RedisCacheWriter( redisCache );
  }
}
