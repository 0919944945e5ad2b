package blackboard.persist.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.platform.redis.RedisCache;
import blackboard.platform.redis.RedisCacheFactory;
import blackboard.platform.redis.RedisServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.util.List;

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
    // Turns Redis on only after the platform has started.
    PlatformTestSupport.useRedis();
  }

  @Test
  void writesAndDeletesReachRedis() throws Exception
  {
    // The nanoTime prefix keeps keys apart from those of earlier runs in the same Redis.
    String prefix = "h10pd" + System.nanoTime();
    RedisCache redis = new RedisCacheFactory().createRedisCache( "writerTestCache", 60 );
    RedisCacheWriter writer = new RedisCacheWriterFactory().createCacheWriter( redis );

    writer.write( new Element( prefix + "a", "first" ) );
    writer.writeAll( List.of( new Element( prefix + "b", "second" ), new Element( prefix + "c", "third" ) ) );
    assertEquals( "first", redis.get( prefix + "a" ) );
    assertEquals( "third", redis.get( prefix + "c" ) );

    // Only the key of the CacheEntry matters for a delete, so the element is null.
    writer.delete( new CacheEntry( prefix + "a", null ) );
    writer.deleteAll( List.of( new CacheEntry( prefix + "b", null ) ) );
    assertNull( redis.get( prefix + "a" ) );
    assertNull( redis.get( prefix + "b" ) );
    // deleteAll removes only the listed keys, so "c" keeps its value.
    assertEquals( "third", redis.get( prefix + "c" ) );
  }
}
