/*
 * Implements a Redis-backed key/value service on a Jedis connection pool, storing Java objects as
 * Kryo-serialized bytes under keys rewritten by a key handler. startup must run first: it reads
 * host, port, password, timeout and pool sizes from configuration, pings the server, sets the
 * started flag and records capabilities. Most data operations then check that flag and the pool's
 * availability before borrowing a connection. Multi-key reads and writes are batched through
 * pipelines, while conditional updates run server-side Lua scripts whose SHA digests are cached
 * per script path and reloaded when the server reports them missing. shutdown notifies registered
 * lifecycle listeners and then destroys the pool.
 */
package blackboard.platform.redis.impl;

import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.redis.RedisClient;
import blackboard.platform.redis.RedisKeyHandler;
import blackboard.platform.redis.RedisRuntimeException;
import blackboard.platform.redis.RedisService;
import blackboard.platform.redis.Slowlog;
import blackboard.platform.serialization.KryoPool;
import blackboard.platform.serialization.KryoPoolFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.util.SafeEncoder;

/**
 * Until startup succeeds, the encoder, serializer pool, connection pool and capabilities are all
 * null, so calls that reach them before startup fail; most public operations guard this through
 * checkRedisStatus or checkAvailability.
 */
public class RedisServiceImpl implements RedisService
{
  /**
   * Redis response message signifying everything went fine.
   */
  private static final String OK = "OK";

  /**
   * NOSCRIPT error message prefix.
   */
  private static final String NOSCRIPT_ERR_MSG_PREFIX = "NOSCRIPT ";

  /**
   * Path (relative to the blackboard folder) where internal redis scripts will reside.
   */
  private static final String REDIS_SCRIPTS_LOCATION = "config/internal/redis/";

  /**
   * Byte array indicating the unit 'EX' (seconds) used by 'set with expire' operations.
   */
  private final static byte[] SECONDS_INDICATOR = SafeEncoder.encode("EX");

  /**
   * The max number of slowlog entries.
   */
  private final static int MAX_SLOWLOG = 15;

  /**
   * Kryo instance pool. Used to serialize and deserialize Java objects.
   */
  private KryoPool _kryoPool;

  /**
   * Used to prepare key base on environment setup.
   */
  private RedisKeyHandler _keyEncoder;

  /**
   * Pool used to manage a collection of {@link Jedis} instances.
   */
  private JedisPoolBonus _pool;

  /**
   * Flag used to indicate redis has been started.
   */
  private volatile boolean _started = false;

  /**
   * Registered listeners.
   */
  private final List<RedisServiceLifecycleListener> _listeners = new ArrayList<>();

  /**
   * Cache for script SHA values by the relative path to the actual script.
   */
  private final Map<String, byte[]> _scriptShaMap = new ConcurrentHashMap<>();

  /**
   * Capabilities of this service.
   */
  private Set<Capability> _capabilities;

  /**
   * Listeners are kept in registration order and are called by notifyListeners, currently only
   * from shutdown.
   */
  @Override
  public void addLifecycleListener(RedisServiceLifecycleListener listener)
  {
    // A null listener is rejected here so notifyListeners never has to skip null entries.
    Preconditions.checkNotNull(listener, "listener cannot be null");
    _listeners.add(listener);
  }

  @Override
  public Long del(Set<String> keys)
  {
    Preconditions.checkNotNull(keys, "keys cannot be null");
    // An empty set returns 0 before checkAvailability, so this path succeeds without contacting
    // Redis and even before startup.
    if(keys.isEmpty())
    {
      return 0l;
    }
    // Each caller key is encoded with the key handler so the DEL targets the same physical keys
    // that set and get wrote.
    checkAvailability();
    List<String> keysUsed = Lists.newArrayList();
    for(String key : keys)
    {
      keysUsed.add(_keyEncoder.encode(key));
    }
    // All keys go out in one DEL command; the reply is the number of keys that actually existed
    // and were removed.
    return _pool.withJedis(j -> j.del(keysUsed.toArray(new String[keysUsed.size()])));
  }

  @Override
  public Long del(String key)
  {
    checkKey(key);
    // Delegates to the set form, so a single key gets the same encoding and availability checks.
    return del(Sets.newHashSet(key));
  }

  @Override
  public boolean delIfUnchanged(String key, Object oldValue) throws RedisRuntimeException
  {
    checkKey(key);
    checkValue(oldValue);
    // The old value is serialized with the same Kryo pool used by set, so the script can compare
    // it byte for byte with the stored value.
    Long result = executeScript("del-if-unchanged.lua",
                                Arrays.asList(key),
                                Arrays.asList(_kryoPool.serialize(oldValue)));
    // Only a script result of exactly 1 counts as a deletion; a null or any other number yields
    // false.
    return result != null && result.longValue() == 1L;
  }

  @Override
  public Object get(String key)
  {
    checkKey(key);
    // A missing key comes back as absent from getInternal and is turned into null here.
    return getInternal(key).orNull();
  }

  @Override
  public <T> T get(String key, Class<T> clazz)
  {
    checkKey(key);
    Preconditions.checkNotNull(clazz, "class cannot be null");
    Optional<Object> result = getInternal(key);
    if(result.isPresent())
    {
      // Class.cast throws ClassCastException when the stored object is not an instance of the
      // requested type; an absent key returns null instead.
      return clazz.cast(result.get());
    }
    return null;
  }

  @Override
  public Map<String, Object> getAll(Set<String> keys) throws RedisRuntimeException
  {
    Preconditions.checkNotNull(keys, "keys cannot be null");
    checkAvailability();
    // Responses are keyed by the caller's unencoded key so the returned map uses the same keys the
    // caller passed in.
    Map<String, Response<byte[]>> responses = new HashMap<String, Response<byte[]>>();
    // The lambda's return value is ignored; results are collected in the outer responses map it
    // fills.
    _pool.withJedis(j -> {
      Pipeline pl = j.pipelined();

      for(String each : keys) {
        byte[] key = SafeEncoder.encode(_keyEncoder.encode(each));
        responses.put(each, pl.get(key));
      }
      // sync sends the queued GETs and waits for all replies; Response.get can only be read after
      // this point.
      pl.sync();
      return responses;
    });
    // Maps.transformValues returns a lazy view, so each value is deserialized when it is read
    // rather than once up front.
    return Maps.transformValues(responses, response -> {
      return _kryoPool.deserialize(response.get());
    });
  }

  @Override
  public List<RedisClient> getClients()
  {
    checkAvailability();
    // CLIENT LIST returns one line of text per connected client, which resolveClients turns into
    // objects.
    String clientList = _pool.withJedis(j -> j.clientList());
    return resolveClients(clientList);
  }

  @Override
  public Map<String, String> getConfig()
  {
    checkAvailability();
    // CONFIG GET with the wildcard returns a flat list alternating parameter name and value.
    List<String> config = _pool.withJedis(j -> j.configGet("*"));
    Map<String, String> result = Maps.newHashMap();
    // Entries are read two at a time; for example [maxmemory, 0, timeout, 300] becomes
    // {maxmemory=0, timeout=300}, and a trailing name without a value is dropped by the break
    // below.
    Iterator<String> itr = config.iterator();
    while(itr.hasNext())
    {
      String key = itr.next();
      if(!itr.hasNext())
      {
        break;
      }
      String value = itr.next();
      result.put(key, value);
    }
    // added host and port
    result.put("host", _pool.getHost());
    // These puts replace any server-reported entry named host or port with the pool's connection
    // settings.
    result.put("port", String.valueOf(_pool.getPort()));
    // The copy makes the returned map immutable.
    return ImmutableMap.copyOf(result);
  }

  @Override
  public Map<String, String> getInfo()
  {
    checkAvailability();
    // INFO returns lines of the form name:value grouped under section headers.
    String info = _pool.withJedis(j -> j.info());
    Properties properties = new Properties();
    StringReader reader = new StringReader(info);
    try
    {
      // Properties accepts ':' as a key/value separator and treats lines starting with '#' as
      // comments, so the section headers are skipped and each name:value line becomes an entry.
      properties.load(reader);
      return Maps.fromProperties(properties);
    }
    catch(IOException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load redis info", e);
      // A parse failure is logged and yields an empty, mutable map instead of an exception.
      return Maps.newHashMap();
    }
  }

  @Override
  public List<Slowlog> getSlowlog()
  {
    checkAvailability();
    // At most MAX_SLOWLOG (15) of the most recent slow-log entries are fetched.
    List<redis.clients.util.Slowlog> logs = _pool.withJedis(j -> j.slowlogGet(MAX_SLOWLOG));
    List<Slowlog> result = Lists.newArrayList();
    // Each Jedis slow-log entry is copied field by field into the service's own Slowlog type so
    // callers never see the Jedis class.
    for(redis.clients.util.Slowlog log : logs)
    {
      Slowlog slowlog = new Slowlog();
      slowlog.setId(log.getId());
      slowlog.setTimeStamp(log.getTimeStamp());
      slowlog.setExecutionTime(log.getExecutionTime());
      slowlog.setArgs(log.getArgs());
      result.add(slowlog);
    }
    return result;
  }

  @Override
  public boolean isAvailable()
  {
    // Before startup this throws IllegalStateException rather than returning false; after startup
    // the result is a live ping.
    checkRedisStatus();
    return _pool.ping();
  }

  @Override
  public Set<String> keys(String pattern)
  {
    Preconditions.checkNotNull(pattern, "pattern cannot be null");
    checkAvailability();
    // The pattern is encoded like any key so glob matching happens inside the same key space; KEYS
    // scans the whole keyspace on the server.
    Set<String> keys = _pool.withJedis(j -> j.keys(_keyEncoder.encode(pattern)));
    // Each matched key is decoded back to the caller's form, matching the keys passed to set.
    return keys.stream().map(key -> {
      return _keyEncoder.decode(key);
    }).collect(Collectors.toSet());
  }

  /**
   * Closes all pooled resources.
   */
  public void shutdown()
  {
    // Listeners run before the pool is destroyed; an exception from one listener is logged and
    // does not stop the others or the shutdown.
    notifyListeners((l -> l.beforeShutdown()));
    // The null check lets shutdown run even when startup never created a pool.
    if(null != _pool)
    {
      _pool.destroy();
    }
  }

  /**
   * Initializes the pool used to hold jedis objects.
   *
   * @throws RedisRuntimeException if the service was not configured
   */
  public void startup() throws RedisRuntimeException
  {
    // Every setting below comes from the configuration service; empty values fall back to the
    // defaults passed to defaultIfEmpty.
    ConfigurationService configService = ConfigurationServiceFactory.getInstance();
    String host = configService.getBbProperty("bbconfig.redis.hostname");
    // A missing host is reported before the already-started check, so an unconfigured service
    // always reports the configuration problem first.
    if(Strings.isNullOrEmpty(host))
    {
      throw new RedisRuntimeException("Redis is not configured (set bbconfig.redis.hostname)");
    }
    // A second startup call after a successful one fails instead of replacing the existing pool.
    if(_started)
    {
      throw new RedisRuntimeException("RedisService is already started");
    }
    try
    {
      String portStr = configService.getBbProperty("bbconfig.redis.port");
      // Port defaults to 6379; a non-numeric value throws NumberFormatException, which the catch
      // below wraps.
      int port = Integer.valueOf(defaultIfEmpty(portStr, "6379")).intValue();
      String password = configService.getBbProperty("bbconfig.redis.password");
      String conTimeout = configService.getBbProperty("bbconfig.redis.connection.timeout");
      // The timeout is configured in seconds and multiplied by 1000 when the pool is built, so the
      // default 2 becomes 2000 ms.
      int connectionTimeout = Integer.valueOf(defaultIfEmpty(conTimeout, "2"));
      String poolMaxActive = configService.getBbProperty("bbconfig.redis.connection.max");
      String poolMaxIdle = configService.getBbProperty("bbconfig.redis.connection.idle");
      String poolMaxWait = configService.getBbProperty("bbconfig.redis.connection.wait");
      JedisPoolConfig config = new JedisPoolConfig();
      // Defaults: at most 300 connections in total, 20 kept idle, and a borrow waits at most 20 ms
      // for a free connection.
      config.setMaxTotal(Integer.valueOf(defaultIfEmpty(poolMaxActive, "300")));
      config.setMaxIdle(Integer.valueOf(defaultIfEmpty(poolMaxIdle, "20")));
      config.setMaxWaitMillis(Integer.valueOf(defaultIfEmpty(poolMaxWait, "20")).intValue());
      _keyEncoder = RedisKeyHandler.Factory.getInstance();
      _kryoPool = KryoPoolFactory.getInstance();
      // An empty or absent password selects the constructor without authentication.
      if(Strings.isNullOrEmpty(password))
      {
        _pool = new JedisPoolBonus(config, host, port, connectionTimeout * 1000);
      }
      else
      {
        _pool = new JedisPoolBonus(config,
                                   host,
                                   port,
                                   connectionTimeout * 1000,
                                   password);
      }
      // A failed ping aborts startup before _started is set, so the service stays unstarted and
      // startup may be retried.
      if(!_pool.ping())
      {
        throw new BbServiceException(
            "Start RedisService failed, cannot connect to redis service located at: " + host + ":" + port);
      }
      // _started must be true before isAmazonElastiCache runs, because it calls getInfo, whose
      // availability check requires the started state.
      _started = true;
      _capabilities = new HashSet<>();
      // The Config capability is withheld when the server's INFO reports an 'os' containing
      // ElastiCache.
      if(!isAmazonElastiCache())
      {
        _capabilities.add(Capability.Config);
      }
    }
    catch(Exception e)
    {
      // Every failure, including the connection failure above and number parsing errors, is
      // rethrown as RedisRuntimeException with the cause attached.
      throw new RedisRuntimeException("Start RedisService failed", e);
    }
  }

  @Override
  public Set<String> set(Map<String, Object> entries)
  {
    // An expire of -1 means no TTL; only values above 0 set one.
    return set(entries, -1l);
  }

  @Override
  public Set<String> set(Map<String, Object> entries, long expire)
  {
    Preconditions.checkNotNull(entries, "entries cannot be null");
    Set<String> result;
    // An empty map short-circuits to an empty failure set without checking availability or
    // contacting Redis.
    if(entries.isEmpty())
    {
      result = Collections.emptySet();
    }
    else
    {
      // The returned set holds the caller keys whose write was not acknowledged with OK.
      result = setInternal(entries, expire);
    }
    return result;
  }

  @Override
  public boolean set(String key, Object value)
  {
    // Passes -1 for no expiry and null for no key rule, so a plain SET is sent.
    return set(key, value, -1l, null);
  }

  @Override
  public boolean set(String key, Object value, long expire) throws RedisRuntimeException
  {
    return set(key, value, expire, null);
  }

  @Override
  public boolean set(String key, Object value, @Nullable KeyRule kr)
  {
    return set(key, value, -1l, kr);
  }

  @Override
  public boolean set(String key, Object value, long expire, @Nullable final KeyRule keyRule)
  {
    // Null keys and values are rejected before any connection is borrowed.
    checkKey(key);
    checkValue(value);
    return setInternal(key, value, expire, keyRule);
  }

  @Override
  public boolean setIfUnchanged(String key, Object oldValue, Object newValue)
  {
    // An expire of 0 means the script receives no expiry argument.
    return setIfUnchanged(key, oldValue, newValue, 0L);
  }

  @Override
  public boolean setIfUnchanged(String key, Object oldValue, Object newValue, long expire) throws RedisRuntimeException
  {
    checkKey(key);
    checkValue(oldValue);
    checkValue(newValue);
    List<byte[]> args = new ArrayList<byte[]>();
    args.add(_kryoPool.serialize(oldValue));
    args.add(_kryoPool.serialize(newValue));
    // The expiry goes as ASCII decimal text, e.g. 30 becomes the bytes "30"; when it is 0 or less
    // only two arguments are sent.
    if(expire > 0)
    {
      args.add(asciiToBytes(String.valueOf(expire)));
    }
    Long result = executeScript("set-if-unchanged.lua", Arrays.asList(key), args);
    // As with delIfUnchanged, only a script result of 1 is reported as success.
    return result != null && result.longValue() == 1L;
  }

  /**
   * Runs an arbitrary operation on a pooled connection without the started or availability checks
   * used by the public methods.
   */
  @VisibleForTesting
  protected <T> T runJedisOperation(JedisPoolBonus.JedisOperation<T> op) throws RedisRuntimeException
  {
    Objects.requireNonNull(op);
    return _pool.withJedis(op);
  }

  @VisibleForTesting
  protected long getTTL(String key) throws RedisRuntimeException
  {
    checkKey(key);
    checkAvailability();
    // TTL reports the remaining lifetime in seconds for the encoded key; Redis returns -1 for a
    // key without expiry and -2 for a missing key.
    return _pool.withJedis(j -> j.ttl(_keyEncoder.encode(key)));
  }

  /**
   * Access the cached SHA for the script otherwise load the script.
   *
   * @param relativePath the path relative to the redis scripts location
   * @return the SHA for the script
   */
  @VisibleForTesting
  protected byte[] getScriptSha(String relativePath)
  {
    // computeIfAbsent on the ConcurrentHashMap loads each script at most once per path while it
    // stays cached; executeScript removes the entry when the server no longer knows the SHA.
    return _scriptShaMap.computeIfAbsent(relativePath, k -> {
      return SafeEncoder.encode(loadScript(k));
    });
  }

  /**
   * Checks the service is available. An exception will be thrown when the service is not available.
   */
  private void checkAvailability()
  {
    // The started check comes first and throws IllegalStateException; a started but unreachable
    // pool then yields RedisRuntimeException.
    checkRedisStatus();
    if(!_pool.isAvailable())
    {
      throw new RedisRuntimeException("Redis is not available");
    }
  }

  private void checkKey(String key)
  {
    Preconditions.checkNotNull(key, "key cannot be null");
  }

  private void checkValue(Object value)
  {
    Preconditions.checkNotNull(value, "value cannot be null");
  }

  private void checkRedisStatus()
  {
    Preconditions.checkState(_started, "Redis service is not started");
  }

  private String defaultIfEmpty(String value, String defaultValue)
  {
    // Treats both null and "" as missing, so blank configuration entries use the default.
    return Strings.isNullOrEmpty(value) ? defaultValue : value;
  }

  /**
   * Retrieves the value pointed to by the key.
   *
   * @param key the key
   * @return the stored object associated with the key, or absent when the key does not exist
   */
  private Optional<Object> getInternal(String key)
  {
    checkAvailability();
    // The key is encoded by the key handler and then turned into bytes so the binary GET returns
    // the raw Kryo payload.
    byte[] keyUsed = SafeEncoder.encode(_keyEncoder.encode(key));
    byte[] value = _pool.withJedis(j -> j.get(keyUsed));
    // Redis returns null for a missing key; this is mapped to absent instead of being passed to
    // the deserializer.
    if(null == value)
    {
      return Optional.absent();
    }
    return Optional.of(_kryoPool.deserialize(value));
  }

  private List<RedisClient> resolveClients(String value)
  {
    // Lines are split on newline, trimmed, and blank lines skipped, giving one entry per client.
    Iterator<String> clients = Splitter.on("\n")
            .omitEmptyStrings()
            .trimResults()
            .split(value)
            .iterator();
    List<RedisClient> result = Lists.newArrayList();
    while(clients.hasNext())
    {
      Map<String, String> attributes = Splitter.on(' ')
              .trimResults()
              .withKeyValueSeparator("=")
              .split(clients.next());
      RedisClient client = new RedisClient();
      client.setAddress(attributes.get("addr"));
      // Every numeric attribute is parsed with Long.valueOf, so each of these names must be
      // present with a numeric value on every line.
      client.setAge(Long.valueOf(attributes.get("age")));
      client.setCmd(attributes.get("cmd"));
      client.setDb(Long.valueOf(attributes.get("db")));
      client.setEvents(attributes.get("events"));
      client.setFileDescriptor(Long.valueOf(attributes.get("fd")));
      client.setFlag(attributes.get("flags"));
      client.setIdle(Long.valueOf(attributes.get("idle")));
      client.setMatchingSubscription(Long.valueOf(attributes.get("psub")));
      client.setMulti(Long.valueOf(attributes.get("multi")));
      client.setOutputBufferLength(Long.valueOf(attributes.get("obl")));
      client.setOutputListLength(Long.valueOf(attributes.get("oll")));
      client.setOutputMemory(Long.valueOf(attributes.get("omem")));
      client.setQueryBuffer(Long.valueOf(attributes.get("qbuf")));
      client.setQueryBufferFree(Long.valueOf(attributes.get("qbuf-free")));
      client.setSubscription(Long.valueOf(attributes.get("sub")));
      result.add(client);
    }
    return result;
  }

  private Set<String> setInternal(Map<String, Object> entries, long expire)
  {
    checkAvailability();
    // Serialization is lazy through the transformed view and happens while the pipeline loop
    // iterates it.
    Map<String, byte[]> serializedEntries = Maps.transformValues(entries, v -> {
      return _kryoPool.serialize(v);
    });
    // Responses are keyed by the caller's key so failures can be reported in the caller's terms.
    Map<String, Response<String>> responses = new HashMap<>(entries.size());
    _pool.withJedis(j -> {
      Pipeline pipeline = j.pipelined();

      for(Map.Entry<String, byte[]> entry : serializedEntries.entrySet())
      {
        byte[] key = SafeEncoder.encode(_keyEncoder.encode(entry.getKey()));
        byte[] value = entry.getValue();
        // With a positive expire each key gets SETEX with that many seconds, narrowed to int;
        // otherwise a plain SET without TTL.
        if(expire > 0)
        {
          responses.put(entry.getKey(), pipeline.setex(key, (int)expire, value));
        }
        else
        {
          responses.put(entry.getKey(), pipeline.set(key, value));
        }
      }
      // sync flushes every queued command and waits for all replies before the responses are
      // inspected below.
      pipeline.sync();
      return null;
    });
    Set<String> failedKeys = new HashSet<>();
    responses.forEach((k, v) -> {
      // Each reply is compared with OK exactly; any other reply marks that key as failed.
      if(!OK.equals(v.get()))
      {
        failedKeys.add(k);
      }
    });
    // An empty shared set is returned when every write succeeded, otherwise a read-only view of
    // the failures.
    return failedKeys.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(failedKeys);
  }

  /**
   * Saves the value to Redis under the key provided.
   *
   * @param key     the key
   * @param value   the value to store
   * @param expire  the TTL; not applied if {@literal <= 0}.
   * @param keyRule See {@link KeyRule KeyRule}.
   * @return {@code true} if successful, otherwise {@code false}
   *
   * @throws RedisRuntimeException
   *           when getting or setting in Redis.
   */
  private boolean setInternal(String key, Object value, long expire, final KeyRule keyRule)
  {
    checkAvailability();
    byte[] keyUsed = SafeEncoder.encode(_keyEncoder.encode(key));
    // The value is serialized before the connection is borrowed, so serialization errors never
    // hold a pooled connection.
    byte[] valueUsed = _kryoPool.serialize(value);

    return _pool.withJedis(j -> {
      // With a key rule the extended SET form is used, passing the rule's bytes in the position
      // Jedis uses for the NX/XX condition.
      if(keyRule != null)
      {
        if(expire > 0)
        {
          // A positive expire adds the EX unit, so the TTL is in seconds; SET with a condition
          // that does not hold returns null, which makes this comparison false.
          return OK.equalsIgnoreCase(j.set(keyUsed, valueUsed, keyRule.get(), SECONDS_INDICATOR, expire));
        }
        return OK.equalsIgnoreCase(j.set(keyUsed, valueUsed, keyRule.get()));
      }
      if(expire > 0)
      {
        // Without a key rule a positive expire uses SETEX, narrowing the TTL to int.
        return OK.equalsIgnoreCase(j.setex(keyUsed, (int)expire, valueUsed));
      }
      return OK.equalsIgnoreCase(j.set(keyUsed, valueUsed));
    });
  }

  /**
   * Sends out notifications.
   *
   * @param c the method to call
   */
  private void notifyListeners(Consumer<RedisServiceLifecycleListener> c)
  {
    // Listeners are called in registration order; an exception from one is logged as a warning and
    // the rest are still called.
    _listeners.forEach(l -> {
      try
      {
        c.accept(l);
      }
      catch(Exception e)
      {
        LogServiceFactory.getInstance()
                .logWarning("Exception sending out notifications", e);
      }
    });
  }

  /**
   * Runs the script provided.
   *
   * @param relativePath the path relative to the redis scripts location
   * @param keys the keys to pass
   * @param args the arguments to pass
   * @return the result
   */
  private <T> T executeScript(String relativePath, List<String> keys, List<byte[]> args)
  {
    checkAvailability();
    try
    {
      byte[] sha = getScriptSha(relativePath);
      // Keys are encoded the same way as in get and set so the script addresses the stored
      // physical keys; null or empty key lists become an empty list.
      List<byte[]> translatedKeys = CollectionUtils.isEmpty(keys) ? Collections.emptyList()
              : keys.stream()
                      .map(k -> SafeEncoder.encode(_keyEncoder.encode(k)))
                      .collect(Collectors.toList());
      try
      {
        return executeScript(sha, translatedKeys, args);
      }
      catch(JedisDataException e)
      {
        String msg = e.getMessage();
        // A NOSCRIPT error means the server no longer holds the script, for example after its
        // script cache was flushed.
        if(StringUtil.notEmpty(msg) && msg.startsWith(NOSCRIPT_ERR_MSG_PREFIX))
        {
          // The stale SHA is dropped so getScriptSha loads the script again; the retry happens
          // once, and a second failure propagates.
          _scriptShaMap.remove(relativePath);
          return executeScript(getScriptSha(relativePath), translatedKeys, args);
        }
        else
        {
          // Other data errors are rethrown and then wrapped by the outer catch.
          throw e;
        }
      }
    }
    catch(Exception e)
    {
      // Any exception from loading, encoding or running the script reaches the caller as
      // RedisRuntimeException.
      throw new RedisRuntimeException(e);
    }
  }

  private <T> T executeScript(byte[] sha, List<byte[]> keys, List<byte[]> args)
  {
    @SuppressWarnings("unchecked")
    T t = _pool.withJedis(j -> {
      // EVALSHA returns whatever the script returns; the unchecked cast means a mismatched type
      // only surfaces where the caller uses the result.
      return (T) j.evalsha(sha, keys, args);
    });
    return t;
  }

  /**
   * Load the script from the internal location.
   * @param relativePath the path relative to the redis scripts location
   * @return the SHA of the script
   */
  private String loadScript(String relativePath)
  {
    // Scripts are read from config/internal/redis/ under the configured installation directory,
    // resolved again on each load.
    File scriptFile = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(),
                               REDIS_SCRIPTS_LOCATION + relativePath);
    String script;
    try
    {
      script = FileUtil.readStringFromFile(scriptFile);
    }
    catch(IOException e)
    {
      // A read failure is wrapped as RedisRuntimeException; when reached through executeScript it
      // is wrapped once more there.
      throw new RedisRuntimeException(e);
    }
    return _pool.withJedis(j -> {
      // SCRIPT LOAD stores the script on the server and returns its SHA1 digest as hex text, which
      // is what is cached and later passed to EVALSHA.
      return j.scriptLoad(script);
    });
  }

  /**
   * Get ASCII byte array of the given string.
   */
  private byte[] asciiToBytes(String s)
  {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  @Override
  public Set<Capability> getCapabilities()
  {
    // Returns the set built during startup; before a successful startup this is null.
    return _capabilities;
  }

  private boolean isAmazonElastiCache()
  {
    // Reuses getInfo, so this only works once _started is true and the pool is reachable.
    Map<String, String> info = getInfo();
    String os = info.get("os");
    return os != null && os.contains("ElastiCache");
  }
}
