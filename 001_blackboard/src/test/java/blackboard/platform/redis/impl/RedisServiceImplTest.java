package blackboard.platform.redis.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.redis.RedisService;
import blackboard.platform.redis.RedisServiceFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Values go to the local redis-server serialized by Kryo (with the platform's Id serializers),
 * under keys that carry the installation's random prefix. Turns Redis on for its JVM
 * (PlatformTestSupport.useRedis; Surefire gives Kryo the --add-opens it needs).
 */
class RedisServiceImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // Redis is switched on only after the platform has started.
    PlatformTestSupport.useRedis();
  }

  @Test
  void setGetCompareAndDelete() throws Exception
  {
    RedisService redis = RedisServiceFactory.getInstance();
    assertTrue(redis.isAvailable());
    Id first = Id.generateId(User.DATA_TYPE, 41);
    Id second = Id.generateId(User.DATA_TYPE, 42);

    assertTrue(redis.set("kcore:id", first, 60));
    assertEquals(first, redis.get("kcore:id", Id.class));
    // The service stores keys under the installation prefix, so the raw key is absent and only a
    // pattern with a leading wildcard finds it.
    try (Jedis jedis = new Jedis("127.0.0.1", 6379))
    {
      assertFalse(jedis.exists("kcore:id"));
      assertTrue(jedis.keys("*kcore:id").size() >= 1);
    }

    // (key, value expected now, new value)
    assertFalse(redis.setIfUnchanged("kcore:id", second, second));
    // Succeeds only when the stored value equals the expected one; the previous call failed
    // because first was stored, not second.
    assertTrue(redis.setIfUnchanged("kcore:id", first, second));
    assertEquals(second, redis.get("kcore:id"));

    // Fails because second is now stored; the delete only happens when the stored value matches.
    assertFalse(redis.delIfUnchanged("kcore:id", first));
    assertTrue(redis.delIfUnchanged("kcore:id", second));
    assertNull(redis.get("kcore:id"));
  }
}
