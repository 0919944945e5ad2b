/*
 * Caches the outcomes of select queries, keyed by a QueryKey built from the query and the database
 * container. For list queries only the entity keys are stored here, while the entities go into the
 * associated ResultCache; reading rebuilds the list from that cache and drops the query entry if
 * any entity is gone. Single scalar results are stored directly under the query key. A listener on
 * the result cache's monitor clears every cached query when result entries are added, removed or
 * updated, or when that cache is emptied. Errors are logged and swallowed unless failFast is set,
 * in which case they are rethrown.
 */
package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.persist.CacheProperties;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.ResultCache;
import blackboard.persist.dao.SelectQueryCache;
import blackboard.persist.impl.QueryKey;
import blackboard.persist.impl.QueryKeyGenerator;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.log.LogService;
import blackboard.platform.monitor.cache.CacheElementEvent;
import blackboard.platform.monitor.cache.CacheElementListener;
import blackboard.platform.monitor.cache.CacheMonitorEvent;
import blackboard.platform.monitor.cache.CacheMonitorListener;
import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.cache.CacheStatusEvent;
import blackboard.platform.monitor.cache.CacheStatusListener;
import blackboard.platform.monitor.cache.impl.CacheMonitorImpl;
import blackboard.platform.monitor.impl.MonitorSupport;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Cache;

/**
 * Implementation of a SelectQueryCache which stores the ID of the queried item as the cache value and the query as
 * the cache key. A ResultCache is uses for retrieving and store the actual data.
 *
 * @see SelectQueryCache
 * @see ResultCache
 */
public final class DefaultSelectQueryCache<T extends Identifiable> extends AbstractNativeEhCache<QueryKey, Object>
    implements SelectQueryCache<T>
{
  /**
   * Read only by the assert in checkResultType, so the type restriction is enforced only when
   * assertions are enabled.
   */
  private static final Set<Class<?>> SUPPORTED_TYPES = Sets.newHashSet();
  static
  {
    Collections.addAll(SUPPORTED_TYPES, new Class<?>[] {String.class, BigDecimal.class, Boolean.class, Byte.class, Short.class,
                                 Integer.class, Long.class, Float.class, Double.class, Byte[].class, Date.class, Time.class,
                                 Timestamp.class});
  }

  /** Cache value sentinel indicating query returns no results. */
  static final List NO_RESULTS = ImmutableList.builder().build();

  private final ResultCache<T> _resultCache;
  private final DatabaseContainer _container;
  private final CacheMonitorService _cacheMonitorService;
  private final LogService _logService;
  /**
   * When true, every error that would be logged is rethrown instead, which lets the failure
   * surface to the caller.
   */
  private final boolean _failFast;

  /** Matches the result cache listener registered by this query cache */
  private Predicate<? super CacheMonitorListener> _listenerPredicate = new Predicate<CacheMonitorListener>()
                                                                     {
                                                                       @Override
                                                                       public boolean apply(CacheMonitorListener listener)
                                                                       {
                                                                         // Matches by query cache name, so
                                                                         // associateResultCache can find a listener this
                                                                         // cache already registered and avoid adding a second
                                                                         // one.
                                                                         return listener instanceof ResultCacheElementListener &&
                                                                             ((ResultCacheElementListener)listener).getQueryCacheName().equals(getCacheName());
                                                                       }
                                                                     };
  /**
   * Delegates with absent cache properties and failFast off, so errors here are only logged.
   */
  DefaultSelectQueryCache(final String cacheName, final ResultCache<T> resultCache, final DatabaseContainer container,
                          final CacheEhService cacheService, final CacheMonitorService cacheMonitorService, final LogService logService)
  {
    this(cacheName, resultCache, container, cacheService, cacheMonitorService, Optional.<CacheProperties>absent(),
        logService, false);
  }

  DefaultSelectQueryCache(final String cacheName, final ResultCache<T> resultCache, final DatabaseContainer container,
                          final CacheEhService cacheService, final CacheMonitorService cacheMonitorService,
                          final Optional<CacheProperties> cacheProperties, final LogService logService,
                          final boolean failFast)
  {
    super(cacheName, cacheService, cacheProperties);
    _resultCache = Preconditions.checkNotNull(resultCache);
    _container = Preconditions.checkNotNull(container);
    _cacheMonitorService = Preconditions.checkNotNull(cacheMonitorService);
    _logService = Preconditions.checkNotNull(logService);
    _failFast = failFast;
  }

  @Override
  public void putResults(final SelectQuery query)
  {
    final QueryKey key;
    try
    {
      // If no key can be built, nothing is written and the error is only logged.
      key = generateKey(query);
    }
    catch(final Exception e) // NOSONAR
    {
      logError("Error while generating cache key", e);
      return;
    }
    try
    {
      // Takes the per-key write lock so that getResults, which reads under the read lock for the
      // same key, does not see the key list while this write is in progress.
      withWriteLock(key, () ->
      {
        final List<T> results = query.getResults();
        final List<Long> resultKeys;
        if(results.isEmpty())
        {
          // The shared sentinel is stored for an empty result, so the empty outcome is cached too
          // and getResults can recognise it by identity.
          resultKeys = NO_RESULTS;
        }
        else
        {
          for(T result : results)
          {
            // set in the result cache quiet so that we don't generate elementAdded events
            _resultCache.putResultQuiet(result);
          }
          // Keys keep the order of the results, for example entities with ids 5 and 9 give [5, 9],
          // so getResults rebuilds the list in the same order.
          resultKeys = FluentIterable.from(results).transform(IDENTIFIABLE_TO_KEY).toList();
        }
        // put even if there are no results
        put(key, resultKeys);
        // The locked block must return a value, and nothing here needs one.
        return null;
      });
    }
    catch(final Exception e) // NOSONAR
    {
      logError("Error while setting cache results for query: " + key, e);
    }
  }

  @Override
  public Optional<List<T>> getResults(SelectQuery query)
  {
    try
    {
      final QueryKey key = generateKey(query);
      Optional<List<T>> results = withReadLock(key, () ->
      {
        final Optional<Object> resultKeysOpt = get(key);
        if(resultKeysOpt.isPresent())
        {
          List<Long> resultKeys = (List<Long>)resultKeysOpt.get();
          // Any other empty list would still work: the loop adds nothing and 0 equals 0, so an
          // empty list is returned either way.
          if(NO_RESULTS == resultKeys)
          {
            List<T> noResult = NO_RESULTS;
            return Optional.of(noResult);
          }

          List<T> resultList = Lists.newArrayListWithCapacity(resultKeys.size());
          for(Long resultKey : resultKeys)
          {
            Optional<T> result = _resultCache.getResultByKey(resultKey);
            if(!result.isPresent())
            {
              // Stops at the first key missing from the result cache. For keys [5, 9] with 9 gone,
              // the list holds one entity, 1 differs from 2, and absent is returned.
              break;
            }
            resultList.add(result.get());
          }

          // Ensure that all the results were found.
          if(resultList.size() == resultKeys.size())
          {
            return Optional.of(resultList);
          }
        }
        return Optional.absent();
      });
      // A partial or missing entry is removed after the lock is released, so the next lookup
      // misses cleanly and the caller can reload and put again.
      if(!results.isPresent()) // need to remove if not present
      {
        remove(key);
      }
      return results;
    }
    catch(final Exception e) // NOSONAR
    {
      logError("Error while getting cache results for query: " + query, e);
      return Optional.absent();
    }
  }

  @Override
  public <R> void putResult(final SelectQuery query, final Class<R> resultType)
  {
    try
    {
      final QueryKey key = generateKey(query);
      // A null result becomes absent and fails the check below; the resulting exception is caught
      // and logged, and nothing is stored.
      final Optional<R> result = Optional.fromNullable((R)query.getResult());
      Preconditions.checkArgument(result.isPresent(), "Query.getResult must return a result");
      checkResultType(result, resultType);
      put(key, result.get());
    }
    catch(Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t); // Keep watch out for threaddeath.
      logError("Error while putting result for query " + query, t);
    }
  }



  @Override
  public <R> Optional<R> getResult(final SelectQuery query, final Class<R> resultType)
  {
    try
    {
      final QueryKey key = generateKey(query);
      // The cached value is cast unchecked; the type check below is what catches a value of the
      // wrong class.
      final Optional<R> result = (Optional<R>)get(key);
      checkResultType(result, resultType);
      return result;
    }
    catch(Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t); // Keep watch out for threaddeath.
      logError("Error while putting result for query " + query, t);
      return Optional.absent();
    }
  }

  private <R> void checkResultType(final Optional<R> queryResult, final Class<R> resultType)
  {
    assert SUPPORTED_TYPES.contains(resultType) : "Only boxed primitives and SQL immutable types are supported";
    if(queryResult.isPresent())
    {
      R result = queryResult.get();
      // For the final boxed and SQL types this passes only when the classes match, for example an
      // Integer result with Integer.class; a Long result with Integer.class is rejected.
      Preconditions.checkArgument(result.getClass().isAssignableFrom(resultType),
          "Result is not of type %s, found %s", resultType, result.getClass());
    }
  }

  private QueryKey generateKey(final SelectQuery query)
  {
    // The container is part of key generation, so the same query yields its key relative to that
    // container.
    return QueryKeyGenerator.generateKey(query, _container);
  }

  private void removeAllQueries()
  {
    removeAll();
  }

  /**
   * {@inheritDoc}
   * <br>
   * The query should be associated with the result cache during cache creation.
   */
  @Override
  protected void cacheAdded(Cache cache)
  {
    // Runs when the underlying cache is created, so invalidation is wired up before any query
    // result is stored.
    associateResultCache(_resultCache);
  }

  /**
   * Sets up listener so that query cache can be invalidated when results are modified. This method may be safely
   * called multiple times.
   *
   * @param resultCache cache that contains the results of the query results
   * @see #getResults(blackboard.persist.impl.SelectQuery)
   */
  @Override
  public void associateResultCache(ResultCache<?> resultCache)
  {
    // Assumes the monitor service returns a CacheMonitorImpl; any other monitor type would fail
    // this cast.
    final CacheMonitorImpl monitor = (CacheMonitorImpl)_cacheMonitorService.getMonitor(resultCache.getCacheName());
    MonitorSupport<CacheMonitorEvent,CacheMonitorListener> monitorSupport = monitor.getMonitorSupport();
    Optional<CacheMonitorListener> listener =
        FluentIterable.from(monitorSupport.getListeners()).firstMatch(_listenerPredicate);

    if(!listener.isPresent())
    {
      // Delivery is set to non-async before adding the listener, so query invalidation runs within
      // the result-cache change rather than later.
      monitorSupport.setAsync(false);
      monitor.addMonitorListener(getElementListener());
    }
  }

  CacheElementListener getElementListener()
  {
    return new ResultCacheElementListener(this);
  }

  @Override
  protected CacheProperties getCacheProperties(final String cacheName)
  {
    // Cluster invalidation is turned off for the query cache itself; it is kept consistent through
    // the result cache listener instead.
    return new CacheProperties(cacheName).needsClusterInvalidation(false);
  }

  /**
   * Relies on DefaultResultCache.getKey, which asserts that each id is a set PkId.
   */
  public static final Function<Identifiable,Long> IDENTIFIABLE_TO_KEY = new Function<Identifiable,Long>()
  {
    @Override
    public Long apply(final Identifiable input)
    {
      return DefaultResultCache.getKey(input.getId());
    }
  };

  private void logError(String message, Throwable t)
  {
    log(message, t, LogService.Verbosity.ERROR);
  }

  private void log(String message, Throwable t, LogService.Verbosity verbosity)
  {
    // Unchecked throwables are rethrown as they are, and checked ones are wrapped in a
    // RuntimeException.
    if(_failFast)
    {
      Throwables.throwIfUnchecked(t);
      throw new RuntimeException(t);
    }
    _logService.getDefaultLog().log(message, t, verbosity);
  }

  /**
   * Listens for changes to the results and invalidates cache result.
   */
  private static class ResultCacheElementListener implements CacheElementListener, CacheStatusListener
  {
    /**
     * Holds the query cache whose entries are dropped on each result-cache change.
     */
    private final DefaultSelectQueryCache<?> _queryCache;

    public ResultCacheElementListener(final DefaultSelectQueryCache<?> queryCache)
    {
      _queryCache = Preconditions.checkNotNull(queryCache);
    }

    public String getQueryCacheName()
    {
      return _queryCache.getCacheName();
    }

    @Override
    public void elementAdded(final CacheElementEvent event)
    {
      // Any added entry clears every cached query, not only the queries that hold this key, which
      // is why putResults stores entities through putResultQuiet.
      _queryCache.removeAllQueries();
    }

    @Override
    public void elementRemoved(final CacheElementEvent event)
    {
      _queryCache.removeAllQueries();
    }

    @Override
    public void elementUpdated(final CacheElementEvent event)
    {
      _queryCache.removeAllQueries();
    }

    /**
     * Evicted and expired entries need no action here, because getResults notices missing entities
     * and removes the query entry itself.
     */
    @Override
    public void elementEvicted(CacheElementEvent event)
    {
      // no-op
    }

    @Override
    public void elementExpired(CacheElementEvent event)
    {
      // no-op
    }

    @Override
    public void cacheDisposed(CacheStatusEvent event)
    {
      // no-op
    }

    /**
     * An emptied result cache would leave every stored key list dangling, so all queries are
     * cleared.
     */
    @Override
    public void cacheEmptied(CacheStatusEvent event)
    {
      _queryCache.removeAllQueries();
    }

    @Override
    public void cacheStatsUpdated(CacheStatusEvent event)
    {
      // no-op
    }
  }
}
