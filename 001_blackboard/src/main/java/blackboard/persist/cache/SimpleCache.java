package blackboard.persist.cache;

import blackboard.persist.CacheEh;

import com.google.common.base.Preconditions;

/**
 * Base of the caches that keep their entries in one named region of the platform cache
 * ({@link CacheEhService}); the region is set up from the cache configuration on first use.
 */
public abstract class SimpleCache
{
  private final String _cacheName;
  /**
   * Volatile for the double-checked locking in getCache: once it is true, other threads see it and
   * skip the lock.
   */
  private volatile boolean _regionChecked = false;

  /**
   * @param cacheName the name of the region
   */
  protected SimpleCache( String cacheName )
  {
    _cacheName = Preconditions.checkNotNull( cacheName );
  }

  /**
   * @return the name of the region
   */
  public String getCacheName()
  {
    return _cacheName;
  }

  /**
   * @return the platform cache, with this cache's region set up
   */
  protected CacheEh getCache()
  {
    // The platform cache is fetched on every call; the region check runs only once for each
    // instance.
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    if ( !_regionChecked )
    {
      synchronized ( this )
      {
        if ( !_regionChecked )
        {
          // A region that already exists under this name is kept as it is, not added again.
          if ( !cache.exists( _cacheName ) )
          {
            cache.addCache( _cacheName );
          }
          // Set even when the region already existed, so later calls never lock.
          _regionChecked = true;
        }
      }
    }
    return cache;
  }

  /**
   * Removes every entry of this cache.
   */
  public void flushAll()
  {
    getCache().flushAll( _cacheName );
  }

  /**
   * Empties the cache; subclasses that keep more than the region's entries clear those too.
   */
  public void clear()
  {
    // By default the same as flushAll; subclasses override this.
    flushAll();
  }
}
