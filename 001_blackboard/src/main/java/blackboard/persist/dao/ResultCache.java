package blackboard.persist.dao;

import blackboard.data.Identifiable;
import blackboard.persist.Id;

import com.google.common.base.Optional;

/**
 * A cache of the objects of one type, by primary key.
 *
 * @param <T> the type of the objects
 */
public interface ResultCache<T extends Identifiable>
{
  /**
   * @return the name of the cache
   */
  String getCacheName();

  /**
   * @return the type of the cached objects
   */
  Class<T> getTargetClass();

  /**
   * @return the cached object with the same id as the given one
   */
  Optional<T> getResult( T t );

  /**
   * @return the cached object with the id
   */
  Optional<T> getResultById( Id id );

  /**
   * @return the cached object with the primary key
   */
  Optional<T> getResultByKey( Long key );

  /**
   * Caches the object.
   *
   * @param notifyCacheReplicators whether other servers hear of the change
   */
  void putResult( T t, boolean notifyCacheReplicators );

  /**
   * Caches the object without telling listeners or other servers.
   */
  void putResultQuiet( T t );

  /**
   * This evicts one object, looked up by Id rather than by object or primary key.
   */
  void removeResult( Id id );

  /**
   * This empties the cache, for changes that touch more cached objects than can be named one by
   * one.
   */
  void removeAllResults();
}
