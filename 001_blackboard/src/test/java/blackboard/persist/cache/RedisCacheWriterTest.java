/*
 * Checks that RedisCacheWriter carries a local cache's writes and deletions to a Redis cache, and
 * that a cache set to write-through can be flushed by key prefix. Redis is turned on once, after
 * the platform starts. Keys carry a per-run timestamp, so values left in Redis by earlier runs do
 * not affect the checks.
 */
package blackboard.persist.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.persist.CacheEh;
import blackboard.persist.CacheProperties;
import blackboard.platform.redis.RedisCache;
import blackboard.platform.redis.RedisCacheFactory;
import blackboard.platform.redis.RedisServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.util.List;
import java.util.Properties;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.Element;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A local cache's writes and removals pushed to its Redis cache by the writer that CacheEhImpl
 * registers on redis-enabled caches. Turns Redis on for its JVM
 * (PlatformTestSupport.useRedis; Surefire gives Kryo the --add-opens it needs).
 */
class RedisCacheWriterTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // Must come after start.
    PlatformTestSupport.useRedis();
  }

  @Test
  void writesAndDeletesReachRedis() throws Exception
  {
    String prefix = "h10pd" + System.nanoTime();
    RedisCache redis = new RedisCacheFactory().createRedisCache( "writerTestCache", 60 );
    // The writer sends to the Redis cache made just above; the test then reads Redis directly to
    // see what arrived.
    RedisCacheWriter writer = new RedisCacheWriterFactory().createCacheWriter( redis );

    writer.write( new Element( prefix + "a", "first" ) );
    writer.writeAll( List.of( new Element( prefix + "b", "second" ), new Element( prefix + "c", "third" ) ) );
    assertEquals( "first", redis.get( prefix + "a" ) );
    assertEquals( "third", redis.get( prefix + "c" ) );

    // Only the entry's key is used here; its element is null.
    writer.delete( new CacheEntry( prefix + "a", null ) );
    writer.deleteAll( List.of( new CacheEntry( prefix + "b", null ) ) );
    assertNull( redis.get( prefix + "a" ) );
    assertNull( redis.get( prefix + "b" ) );
    // c was written but never deleted, so it survives both deletions.
    assertEquals( "third", redis.get( prefix + "c" ) );
  }

  @Test
  void writeThroughCacheFlushesByPrefix() throws Exception
  {
    String name = "writeThrough" + System.nanoTime();
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    // The anonymous subclass replaces the loaded settings with two default-level ones: Redis on,
    // and writes in write-through mode.
    cache.addCache( name, new CacheProperties( name )
    {
      @Override
      protected Properties loadCacheSettings()
      {
        Properties props = new Properties();
        props.setProperty( "bbconfig.cache.default.redis.enable", "true" );
        props.setProperty( "bbconfig.cache.default.redis.write.mode", "write-through" );
        return props;
      }
    } );
    cache.put( name, "k1", "v1" );
    assertEquals( List.of( "k1" ), cache.getKeys( name ) );
    // Every key starting with "k" is flushed; here that is k1 alone.
    cache.flushStartsWith( name, "k" );
    assertNull( cache.get( name, "k1" ) );
  }
}
