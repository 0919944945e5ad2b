package blackboard.platform.redis.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.redis.RedisRuntimeException;
import blackboard.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Wraps the pool with an availability flag so that callers fail fast while Redis is down and a
 * ping re-enables it after the fallback interval.
 */
public class JedisPoolBonus extends JedisPool
{
  private static final int DEFAULT_AVAILABILITY_FALLBACK_MS = 5000;

  private final String _host;
  private final int _port;
  private volatile boolean _redisAvailable = true;
  private final int _availabilityFallback;
  private Long _lastAvailabilityCheck = 0L;
  private Object _lastAvailabilityCheckMonitor = new Object();

  public JedisPoolBonus(GenericObjectPoolConfig poolConfig, String host, int port, int timeout)
  {
    this(poolConfig, host, port, timeout, null, null);
  }

  public JedisPoolBonus(GenericObjectPoolConfig poolConfig, String host, int port, int timeout,
                        Integer connAvailFallback)
  {
    this(poolConfig, host, port, timeout, null, connAvailFallback);
  }

  public JedisPoolBonus(GenericObjectPoolConfig poolConfig, String host, int port, int timeout, String password)
  {
    this(poolConfig, host, port, timeout, password, null);
  }

  public JedisPoolBonus(GenericObjectPoolConfig poolConfig, String host, int port, int timeout, String password,
                        Integer connAvailFallback)
  {
    super(poolConfig, host, port, timeout, password);

    _host = host;
    _port = port;

    if(connAvailFallback == null)
    {
      String availabilityFallback = ConfigurationServiceFactory.getInstance()
                                                               .getBbProperty("bbconfig.redis.connection.availability.fallback");

      //Default to 5 seconds if nothing else is specified.
      if(StringUtil.isEmpty(availabilityFallback))
      {
        connAvailFallback = DEFAULT_AVAILABILITY_FALLBACK_MS;
      }
      else
      {
        // A non-numeric property value throws NumberFormatException here, during construction.
        connAvailFallback = Integer.valueOf(availabilityFallback);
      }
    }

    _availabilityFallback = connAvailFallback;
  }

  public int getPort()
  {
    return _port;
  }

  public String getHost()
  {
    return _host;
  }

  @Override
  public Jedis getResource() throws JedisConnectionException
  {
    if(!isAvailable())
    {
      throw new JedisConnectionException("Redis operations are disabled");
    }

    try
    {
      return getResourceInternal();
    }
    catch(JedisConnectionException e)
    {
      // Any connection failure disables the pool at once; later callers skip straight to the timed
      // recheck and do not hammer a dead server.
      _redisAvailable = false;

      throw e;
    }
  }

  public boolean isAvailable()
  {
    checkRedisAvailability();

    return _redisAvailable;
  }

  public boolean ping()
  {
    //Record the time of this check so the next availability check waits for the configured fall back time
    _lastAvailabilityCheck = System.currentTimeMillis();

    Jedis jedis = null;

    try
    {
      jedis = getResourceInternal();

      // Only the exact reply PONG counts; any exception, including a failure to borrow a
      // connection, is reported as unavailable.
      return jedis.ping().equals("PONG");
    }
    catch(Exception ex)
    {
      return false;
    }
    finally
    {
      if(jedis != null)
      {
        jedis.close();
      }
    }
  }

  @Override
  public void returnBrokenResource(Jedis jedis)
  {
    if(jedis != null)
    {
      returnBrokenResourceObject(jedis);
    }

    //If the shard is still marked available, ping it to see if it is actually usable. However, if multiple
    // jedis instances are being returned at the same time, we only want to ping the shard once
    if(_redisAvailable)
    {
      synchronized(_lastAvailabilityCheckMonitor)
      {
        // The flag is read again under the lock so that several broken connections returned
        // together lead to a single ping and a single error log.
        if(_redisAvailable && !ping())
        {
          LogServiceFactory.getInstance().logError("REDIS: Broken connections have been returned to the pool and shard pings have failed. " +
                                                   "Disabling Redis operations");

          _redisAvailable = false;
          // Stamped after the failed ping so that re-enabling waits the full fallback time from
          // the moment Redis was disabled.
          _lastAvailabilityCheck = System.currentTimeMillis();
        }
      }
    }
  }

  private void checkRedisAvailability()
  {
    //If the shard operations are available, then no need to test. Broken connections returned to the pool
    // disable them; once disabled, we try to re-enable them here after the fall back time has passed
    if(!_redisAvailable)
    {
      synchronized(_lastAvailabilityCheckMonitor) {
        //Recheck in case another thread decided to turn on the shard operations since we locked
        if (!_redisAvailable && shouldCheckAvailability())
        {
          if (ping())
          {
            LogServiceFactory.getInstance().logError("REDIS: Shard operations are succeeding. Enabling Redis operations");

            _redisAvailable = true;
          }
        }
      }
    }
  }

  private boolean shouldCheckAvailability()
  {
    // The gap must strictly exceed the fallback: with a 5000 ms fallback, a check made at 10000
    // allows the next ping only from 15001 on.
    return (System.currentTimeMillis() - _lastAvailabilityCheck) > _availabilityFallback;
  }

  private Jedis getResourceInternal() throws JedisConnectionException
  {
    try
    {
      // The pool's own connect runs as privileged code, so a restrictive security manager on the
      // calling stack does not block opening sockets; any checked failure is rewrapped as a
      // connection error.
      return AccessController.doPrivileged((PrivilegedExceptionAction<Jedis>) () -> {
        return super.getResource();
      });
    }
    catch(PrivilegedActionException e)
    {
      throw new JedisConnectionException(e);
    }
  }

  public <T> T withJedis(JedisOperation<T> operation) throws RedisRuntimeException
  {
    // The connection is returned as broken only on a connection error; other exceptions from the
    // operation close it normally.
    boolean connectionBroken = false;
    Jedis jedis = null;

    try
    {
      jedis = getResource();

      return operation.execute(jedis);
    }
    catch(JedisConnectionException e)
    {
      connectionBroken = true;
      throw new RedisRuntimeException(e);
    }
    finally
    {
      if(connectionBroken)
      {
        returnBrokenResource(jedis);
      }
      else
      {
        jedis.close();
      }
    }
  }

  public interface JedisOperation<T>
  {
    T execute(Jedis jedis);
  }
}
