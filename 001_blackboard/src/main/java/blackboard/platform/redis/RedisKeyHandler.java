/*
 * Declares a two-way key transform, encode and decode, with a shared singleton factory that builds
 * RandomPrefixKeyHandler.
 */
package blackboard.platform.redis;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.redis.impl.RandomPrefixKeyHandler;

public interface RedisKeyHandler
{
  public static final IFactory<RedisKeyHandler> Factory = SingletonFactory.getFactory(RandomPrefixKeyHandler.class);

  public String encode(String key);

  public String decode(String key);
}
