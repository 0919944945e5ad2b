package blackboard.persist;

import blackboard.data.Identifiable;
import blackboard.persist.cache.CacheEhService;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the caches that keep objects in one named region of the platform cache. Each object is
 * stored under the keys of {@link #getKeys(Identifiable)}: its id, plus whatever further keys a
 * subclass adds (each with its own prefix) to find it by other values.
 *
 * @param <T> the type of the cached objects
 */
public abstract class AbstractObjectCache<T extends Identifiable>
{
  /**
   * Prefix of the key under which an object is stored by its id.
   */
  protected static final String ID_KEY_PREFIX = "id::";

  /**
   * Set once the region is known to exist, so later calls skip the exists check.
   */
  private volatile boolean _regionChecked = false;

  /**
   * @return the name of the cache region
   */
  protected abstract String getCacheName();

  /**
   * @return the platform cache, with this cache's region set up
   */
  protected CacheEh getCache()
  {
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    // Checked again under this object's lock, so the region is created at most once per cache
    // object.
    if ( !_regionChecked )
    {
      synchronized ( this )
      {
        if ( !_regionChecked )
        {
          if ( !cache.exists( getCacheName() ) )
          {
            cache.addCache( getCacheName() );
          }
          _regionChecked = true;
        }
      }
    }
    return cache;
  }

  /**
   * @return the cached object with the id, or null when none is cached
   */
  public T get( Id id )
  {
    if ( id == null || !id.isSet() )
    {
      return null;
    }
    // Id keys are the Id's external string behind their own prefix, so they cannot clash with a
    // subclass's keys under other prefixes.
    return getByKey( id.toExternalString(), ID_KEY_PREFIX );
  }

  /**
   * @param key the value the object is known by
   * @param prefix the prefix of that kind of key
   * @return the cached object, or null when none is cached
   */
  @SuppressWarnings( "unchecked" )
  protected T getByKey( String key, String prefix )
  {
    return (T) getCache().get( getCacheName(), prefix + key );
  }

  /**
   * Caches the object under all its keys, without telling the other servers.
   */
  public void put( T t )
  {
    put( t, false );
  }

  /**
   * Caches the object under all its keys.
   *
   * @param notifyCacheReplicators whether the other servers hear of the change
   */
  public void put( T t, boolean notifyCacheReplicators )
  {
    CacheEh cache = getCache();
    // Every key maps to the same object; remove relies on getKeys giving the same keys, or entries
    // under the others stay behind.
    for ( String key : getKeys( t ) )
    {
      cache.put( getCacheName(), key, t, notifyCacheReplicators );
    }
  }

  /**
   * Removes the object, under all its keys.
   */
  public void remove( T t )
  {
    CacheEh cache = getCache();
    for ( String key : getKeys( t ) )
    {
      cache.flush( getCacheName(), key );
    }
  }

  /**
   * Removes the object with the id, under all the keys of the cached copy.
   */
  public void remove( Id id )
  {
    // The cached copy is looked up first because only it yields the secondary keys; with nothing
    // cached, only the id key is flushed.
    T cached = get( id );
    if ( cached != null )
    {
      remove( cached );
    }
    else if ( id != null && id.isSet() )
    {
      getCache().flush( getCacheName(), ID_KEY_PREFIX + id.toExternalString() );
    }
  }

  /**
   * Removes every object of this cache.
   */
  public void flushAll()
  {
    getCache().flushAll( getCacheName() );
  }

  /**
   * @return the keys the object is stored under; subclasses add theirs to this (modifiable) list
   */
  protected List<String> getKeys( T t )
  {
    List<String> keys = new ArrayList<>();
    // An object without a set Id gets no id key, so put and remove do nothing for it unless a
    // subclass adds keys.
    if ( t != null && t.getId() != null && t.getId().isSet() )
    {
      keys.add( ID_KEY_PREFIX + t.getId().toExternalString() );
    }
    return keys;
  }
}
