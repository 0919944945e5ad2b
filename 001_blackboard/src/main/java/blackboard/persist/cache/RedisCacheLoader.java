/*
 * Turns each key into its string form and reads it from the RedisCache, one key at a time or in
 * bulk. Null keys are skipped in both paths, and the overloads that take an argument ignore it.
 * The status only records calls to init and dispose, and loads never check it.
 */
package blackboard.persist.cache;

import blackboard.platform.redis.RedisCache;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.loader.CacheLoader;

/**
 * Loads the entries a local cache misses from Redis, where other application servers may have
 * put them.
 */
public class RedisCacheLoader implements CacheLoader
{
  private final RedisCache _redisCache;
  /**
   * This is volatile so that a status set by init or dispose on one thread is seen by getStatus on
   * another.
   */
  private volatile Status _status = Status.STATUS_UNINITIALISED;

  RedisCacheLoader( RedisCache redisCache )
  {
    _redisCache = Preconditions.checkNotNull( redisCache );
  }

  public RedisCache getRedisCache()
  {
    return _redisCache;
  }

  @Override
  public Object load( Object key ) throws CacheException
  {
    // Because keys are matched by their string form, an Integer 42 and the String "42" read the
    // same Redis entry.
    return key == null ? null : _redisCache.get( key.toString() );
  }

  @Override
  public Object load( Object key, Object argument )
  {
    return load( key );
  }

  @SuppressWarnings( "rawtypes" )
  @Override
  public Map loadAll( Collection keys )
  {
    List<String> stringKeys = new ArrayList<>();
    for ( Object key : keys )
    {
      if ( key != null )
      {
        stringKeys.add( key.toString() );
      }
    }
    Map<Object, Object> result = new HashMap<>();
    // This skips the Redis call when the input was empty or all null, so the result is an empty
    // map.
    if ( !stringKeys.isEmpty() )
    {
      result.putAll( _redisCache.getAll( stringKeys ) );
    }
    return result;
  }

  @SuppressWarnings( "rawtypes" )
  @Override
  public Map loadAll( Collection keys, Object argument )
  {
    return loadAll( keys );
  }

  @Override
  public String getName()
  {
    return "RedisCacheLoader(" + _redisCache.getName() + ")";
  }

  @Override
  public CacheLoader clone( Ehcache cache ) throws CloneNotSupportedException
  {
    // a loader belongs to the one Redis cache of its local cache
    throw new CloneNotSupportedException();
  }

  @Override
  public void init()
  {
    _status = Status.STATUS_ALIVE;
  }

  @Override
  public void dispose() throws CacheException
  {
    _status = Status.STATUS_SHUTDOWN;
  }

  @Override
  public Status getStatus()
  {
    return _status;
  }
}
