package blackboard.persist.cache;

import blackboard.platform.redis.RedisCache;

/**
 * Makes the loaders that fill a local cache's misses from its {@link RedisCache}.
 */
public class RedisCacheLoaderFactory
{
  /**
   * Each call makes a new loader. A loader cannot be cloned, so each local cache needs one of its
   * own.
   */
  public RedisCacheLoader createCacheLoader( RedisCache redisCache )
  {
    return new RedisCacheLoader( redisCache );
  }
}
