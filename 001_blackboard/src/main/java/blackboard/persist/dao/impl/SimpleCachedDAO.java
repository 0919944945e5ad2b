package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.persist.AbstractObjectCache;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link SimpleDAO} whose loads by id go through an object cache: a cached object is returned
 * without a database read, a loaded one is cached. Every change made through the DAO removes the
 * object from the cache, so the next load reads it again.
 *
 * @param <T> the entity type handled by this DAO
 */
public class SimpleCachedDAO<T extends Identifiable> extends SimpleDAO<T>
{
  private final AbstractObjectCache<T> _cache;

  /**
   * @param cls the class of the entity handled by this DAO
   * @param cache the cache of the entities, usually shared by all instances of the DAO
   */
  public SimpleCachedDAO( final Class<T> cls, final AbstractObjectCache<T> cache )
  {
    super( cls );
    // A null cache fails at construction.
    _cache = Preconditions.checkNotNull( cache );
  }

  protected AbstractObjectCache<T> getCache()
  {
    return _cache;
  }

  @Override
  public T loadById( final Id id ) throws PersistenceRuntimeException, KeyNotFoundException
  {
    // A hit skips the database entirely, so KeyNotFoundException can come only from the super
    // load.
    T cached = _cache.get( id );
    if ( cached != null )
    {
      return cached;
    }
    T loaded = super.loadById( id );
    // Only objects that were found get cached; a failed load throws before the put.
    _cache.put( loaded );
    return loaded;
  }

  /**
   * Takes the cached objects from the cache and loads the others in one query.
   */
  @Override
  public List<T> loadByIds( final List<Id> ids ) throws PersistenceRuntimeException
  {
    Map<Id, T> found = new HashMap<>();
    List<Id> missing = new ArrayList<>();
    // A null list throws NullPointerException here, even though the super method accepts null.
    for ( Id id : ids )
    {
      T cached = _cache.get( id );
      if ( cached != null )
      {
        found.put( id, cached );
      }
      else
      {
        missing.add( id );
      }
    }
    if ( !missing.isEmpty() )
    {
      for ( T loaded : super.loadByIds( missing ) )
      {
        _cache.put( loaded );
        // Keyed by the loaded object's id, so matching the requested ids depends on Id equality.
        found.put( loaded.getId(), loaded );
      }
    }
    List<T> result = new ArrayList<>();
    // The result follows the order of ids, leaves out ids with no object, and repeats duplicate
    // ids.
    for ( Id id : ids )
    {
      T t = found.get( id );
      if ( t != null )
      {
        result.add( t );
      }
    }
    return result;
  }

  @Override
  public void persist( final T t ) throws PersistenceRuntimeException
  {
    super.persist( t );
    // Removed after the change, so the next load reads the saved row. If the save throws, the
    // cache is left as it was.
    _cache.remove( t );
  }

  @Override
  public void update( final T t ) throws PersistenceRuntimeException
  {
    super.update( t );
    _cache.remove( t );
  }

  @Override
  public void deleteById( final Id id ) throws PersistenceRuntimeException
  {
    super.deleteById( id );
    // The id is removed only after the delete has run.
    _cache.remove( id );
  }
}
