/*
 * Defines the operations that callers run against Redis: single and bulk writes with an optional
 * expiry and an NX or XX rule, compare-then-write and compare-then-delete, reads, deletes, key
 * pattern search, and server diagnostics. Almost every call declares RedisRuntimeException, which
 * RedisCache catches and turns into a fallback value. Listeners added through addLifecycleListener
 * are told before the service shuts down.
 */
package blackboard.platform.redis;

import blackboard.platform.SingletonService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.util.SafeEncoder;

public interface RedisService extends SingletonService
{
  public void addLifecycleListener(RedisServiceLifecycleListener listener);

  public boolean isAvailable();

  public boolean set(String key, Object value) throws RedisRuntimeException;

  public boolean set(String key, Object value, long expire) throws RedisRuntimeException;

  public boolean set(String key, Object value, KeyRule rule) throws RedisRuntimeException;

  public boolean set(String key, Object value, long expire, KeyRule rule) throws RedisRuntimeException;

  public boolean setIfUnchanged(String key, Object value, Object expectedValue) throws RedisRuntimeException;

  public boolean setIfUnchanged(String key, Object value, Object expectedValue, long expire) throws RedisRuntimeException;

  public Object get(String key) throws RedisRuntimeException;

  public <T> T get(String key, Class<T> type) throws RedisRuntimeException;

  public Map<String, Object> getAll(Set<String> key) throws RedisRuntimeException;

  public Long del(String key) throws RedisRuntimeException;

  public boolean delIfUnchanged(String key, Object value) throws RedisRuntimeException;

  /**
   * RedisCache reads the returned set as the cache keys that failed to be stored, so an empty set
   * means every entry was written.
   */
  public Set<String> set(Map<String, Object> entries) throws RedisRuntimeException;

  public Set<String> set(Map<String, Object> entries, long expire) throws RedisRuntimeException;

  public Long del(Set<String> keys) throws RedisRuntimeException;

  public Set<String> keys(String pattern) throws RedisRuntimeException;

  public List<Slowlog> getSlowlog() throws RedisRuntimeException;

  public Map<String, String> getInfo() throws RedisRuntimeException;

  public Map<String, String> getConfig() throws RedisRuntimeException;

  public List<RedisClient> getClients() throws RedisRuntimeException;

  /**
   * Unlike the other calls it declares no RedisRuntimeException, so callers can ask what is
   * supported before touching the server.
   */
  public Set<Capability> getCapabilities();

  static interface RedisServiceLifecycleListener
  {
    /**
     * Called before the RedisService is shutdown. Any unfinished work should be halted.
     */
    public void beforeShutdown();
  }

  /**
   * Each constant encodes its option text once in the constructor; get hands back that same byte
   * array on every call, so callers must not change its contents.
   */
  public static enum KeyRule
  {
    IfNotExists("NX"),
    IfExists("XX");

    private final byte[] _value;

    private KeyRule(String value)
    {
      _value = SafeEncoder.encode(value);
    }

    public byte[] get()
    {
      return _value;
    }
  }

  /**
   * Config is its only constant.
   */
  public static enum Capability
  {
    Config
  }
}
