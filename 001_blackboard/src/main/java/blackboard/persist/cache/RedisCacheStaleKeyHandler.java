package blackboard.persist.cache;

import blackboard.persist.cache.ehcache.SoftReferenceElement;
import blackboard.platform.redis.RedisCache;
import blackboard.platform.redis.RedisCacheEventListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

/**
 * Tracks the keys whose Redis copy is stale for a local cache with a write-behind Redis writer:
 * from the moment the local cache changes an entry until the writer has pushed the change to
 * Redis. Reading such a key from Redis would bring back the older value.
 */
public class RedisCacheStaleKeyHandler implements CacheEventListener, RedisCacheEventListener
{
  /**
   * Pending value of a removed key. It is a private marker and not null because ConcurrentHashMap
   * accepts no null values.
   */
  private static final Object REMOVED = new Object();
  /**
   * Maps a key's string form to the value the writer has yet to push, or to REMOVED.
   */
  private final Map<String, Object> _staleKeys = new ConcurrentHashMap<>();
  /**
   * Set by removeAll and cleared only in notifyEntryDeleted or dispose. Volatile, because the
   * local cache and Redis events can run on different threads.
   */
  private volatile boolean _allStale = false;

  /**
   * @return whether the Redis copy of the key lags behind the local cache
   */
  public boolean isStale( String key )
  {
    return _allStale || _staleKeys.containsKey( key );
  }

  // ============== local cache events: the Redis copy falls behind ===============

  @Override
  public void notifyElementPut( Ehcache cache, Element element ) throws CacheException
  {
    markStale( element );
  }

  @Override
  public void notifyElementUpdated( Ehcache cache, Element element ) throws CacheException
  {
    markStale( element );
  }

  @Override
  public void notifyElementRemoved( Ehcache cache, Element element ) throws CacheException
  {
    markStale( element, REMOVED );
  }

  @Override
  public void notifyElementExpired( Ehcache cache, Element element )
  {
    // expiry is local only; Redis expires on its own
  }

  @Override
  public void notifyElementEvicted( Ehcache cache, Element element )
  {
    // eviction frees local memory; the Redis copy stays current
  }

  @Override
  public void notifyRemoveAll( Ehcache cache )
  {
    // until the writer catches up, no Redis entry can be trusted
    _allStale = true;
  }

  // ============== Redis events: the writer caught up ===============

  @Override
  public void notifyEntryPut( RedisCache cache, String key, Object value )
  {
    // The two-argument remove uses equals and clears the mark only if the pushed value is the one
    // still pending. A newer local change made meanwhile stays marked until its own push arrives.
    _staleKeys.remove( key, value );
  }

  @Override
  public void notifyEntryDeleted( RedisCache cache, String key )
  {
    // A delete clears only a pending removal, never a pending put.
    _staleKeys.remove( key, REMOVED );
    // Only a delete event ends the all-stale state, and only once no single key is still pending;
    // a put never ends it.
    if ( _allStale && _staleKeys.isEmpty() )
    {
      _allStale = false;
    }
  }

  private void markStale( Element element )
  {
    // A null value is recorded as a pending removal by the overload below.
    markStale( element, element == null ? null : SoftReferenceElement.getValue( element ) );
  }

  private void markStale( Element element, Object pending )
  {
    // An event with no element or no key marks nothing.
    if ( element != null && element.getObjectKey() != null )
    {
      // A later change replaces the pending value, so only the push of the newest value clears the
      // mark.
      _staleKeys.put( element.getObjectKey().toString(), pending == null ? REMOVED : pending );
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // The marks belong to one local cache, so a copy would track nothing.
    throw new CloneNotSupportedException();
  }

  @Override
  public void dispose()
  {
    _staleKeys.clear();
    _allStale = false;
  }
}
