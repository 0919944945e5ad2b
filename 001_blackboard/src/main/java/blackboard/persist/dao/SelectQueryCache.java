package blackboard.persist.dao;

import blackboard.data.Identifiable;
import blackboard.persist.impl.SelectQuery;

import com.google.common.base.Optional;

import java.util.List;

/**
 * A cache of the results of select queries, keyed by the query and its values. Object results are
 * kept as the keys of the objects in an associated {@link ResultCache}.
 *
 * @param <T> the type of the objects
 */
public interface SelectQueryCache<T extends Identifiable>
{
  /**
   * @return the name of the cache
   */
  String getCacheName();

  /**
   * Caches the results of the query, which has just run.
   */
  void putResults( SelectQuery query );

  /**
   * @return the cached results of the query, absent when they are not (all) cached
   */
  Optional<List<T>> getResults( SelectQuery query );

  /**
   * Caches the single value result of the query, which has just run.
   */
  <R> void putResult( SelectQuery query, Class<R> resultType );

  /**
   * @return the cached single value result of the query
   */
  <R> Optional<R> getResult( SelectQuery query, Class<R> resultType );

  /**
   * Makes changes to the result cache drop the cached queries.
   */
  void associateResultCache( ResultCache<?> resultCache );
}
