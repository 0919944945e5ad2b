package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.persist.CacheProperties;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.ResultCache;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.OracleCompatibleCapturingStatement;
import blackboard.persist.impl.ParameterMapResultSet;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.log.LogService;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSortedMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a ResultCache backed by an Ehcache cache. Results will be stored locally and will be
 * replicated.
 * 
 *
 * @param <T> the entity type
 */
public final class DefaultResultCache<T extends Identifiable> extends AbstractNativeEhCache<Long, Object> implements
    ResultCache<T>
{
  /**
   * Reserved keys sit below zero, so they can never collide with an entity entry, because
   * putResultInternal only accepts keys greater than zero.
   */
  private static final long COLUMN_NAMES_KEY = -1;
  private static final long TYPES_KEY = -2;

  private final Class<T> _targetClass;
  private final DbObjectMap _map;
  private final DatabaseContainer _container;
  private final LogService _logService;

  /**
   * Standard constructor
   * 
   * @param cacheName the name of the associated ehcache cache
   * @param targetClass the entity class
   * @param map a map describing the entity's schema
   * @param cacheService the cache service to create/manage the cache
   * @param container a reference to the DatabaseContainer
   * @param logService a reference to LogService
   */
  public DefaultResultCache(final String cacheName, final Class<T> targetClass, final DbObjectMap map,
      final CacheEhService cacheService, final DatabaseContainer container, final LogService logService)
  {
    this(cacheName, targetClass, map, cacheService, container, Optional.<CacheProperties> absent(), logService);
  }

  DefaultResultCache(final String cacheName, final Class<T> targetClass, final DbObjectMap map,
      final CacheEhService cacheService, final DatabaseContainer container, final Optional<CacheProperties> cacheProperties,
      final LogService logService)
  {
    super(cacheName, cacheService, cacheProperties);
    _targetClass = Preconditions.checkNotNull(targetClass);
    _map = Preconditions.checkNotNull(map);
    _container = Preconditions.checkNotNull(container);
    _logService = logService;
  }

  @Override
  public Class<T> getTargetClass()
  {
    return _targetClass;
  }

  /**
   * Returns the DbObjectMap for the cache
   */
  protected DbObjectMap getMap()
  {
    return _map;
  }

  @Override
  public Optional<T> getResult(final T t)
  {
    Preconditions.checkNotNull(t, "The entity cannot be null");
    return getResultById(t.getId());
  }

  /**
   * Extracts the key for the cache from the provided Id. The Id must be set and must be a
   * PkId.
   *
   * @param id the id
   * @return the key
   */
  public static Long getKey(final Id id)
  {
    assert id instanceof PkId : "Id was not a PkId";
    assert id.isSet(): "An unset id was found";
    return ((PkId)id).getKey();
  }


  @Override
  public Optional<T> getResultById(final Id id)
  {
    Preconditions.checkNotNull(id, "The id cannot be null");
    Preconditions.checkArgument(id.isSet(), "The id is not set: %s", id);
    final Long key = getKey(id);
    return getResultByKey(key);
  }

  @Override
  public Optional<T> getResultByKey(final Long key)
  {
    try
    {
      Optional<Object> parameters = get(key);
      if(parameters.isPresent())
      {
        Integer[] sqlTypes = getSqlTypes();
        // Check for null sqltypes...
        if(null != sqlTypes)
        {
          // Each cached entry is a bare parameter array; it can only be turned back into an entity
          // together with the column labels and SQL types, which are kept under the reserved keys.
          final ParameterMapResultSet resultSet = new ParameterMapResultSet(getColumnLabels(),
              (Object[])parameters.get(), sqlTypes);
          return unmarshall(resultSet);
        }
      }
    }
    catch(Exception e) // NOSONAR
    {
      // don't fail because of the cache - log the error and move on
      logError("Error while getting cached result for key: " + key, e);
    }
    return Optional.absent();
  }

  @Override
  public void putResult(final T t, final boolean notifyCacheReplicators)
  {
    putResultInternal(t, false, notifyCacheReplicators);
  }

  @Override
  public void putResultQuiet(final T t)
  {
    putResultInternal(t, true, false);
  }

  private void putResultInternal(final T t, final boolean quiet, final boolean notifyCacheReplicators)
  {
    Preconditions.checkNotNull(t);
    Preconditions.checkArgument(_targetClass.isAssignableFrom(t.getClass()),
        "Only results of return type %s may be cached, found %s", _targetClass.getCanonicalName(), t
            .getClass().getCanonicalName());
    final Id id = t.getId();
    Preconditions.checkArgument(id instanceof PkId, "Id must be a PkId");
    Preconditions.checkArgument(id.isSet(), "Id must be set");
    // Zero and negative keys are rejected because negative keys are taken by the column-name and
    // type entries.
    Preconditions.checkArgument(((PkId)id).getKey() > 0, "Key must be greater than zero");
    try
    {
      final Long key = getKey(id);
      // Building the parameters also stores the SQL types under TYPES_KEY as a side effect, so
      // every successful put leaves the types in place for getResultByKey.
      Object[] parameters = getParameters(t);
      if(quiet)
      {
        // Quiet puts skip the element events, so the query cache's listener does not drop every
        // query while the query cache itself is filling the result cache.
        putQuiet(key, parameters);
      }
      else
      {
        put(key,parameters, false, notifyCacheReplicators);
      }
    }
    catch(Exception e) // NOSONAR
    {
      // don't fail because of the cache - log the error and move on
      logError("Error while putting result: " + t, e);
    }
  }

  @Override
  public void removeResult(final Id id)
  {
    // Unlike the lookups, no precondition checks run here; an unset or non-PkId id only trips the
    // assertions in getKey when assertions are enabled.
    remove(getKey(id));
  }

  @Override
  public void removeAllResults()
  {
    removeAll();
  }

  private void logError(String message, Throwable t)
  {
    _logService.getDefaultLog().logError(message, t);
  }

  ParameterMapResultSet marshall(final T t)
  {
    OracleCompatibleCapturingStatement stmt = prepareStatement(t);
    return new ParameterMapResultSet(getColumnLabels(), stmt.getParameters(), stmt.getSqlTypes());
  }

  private Object[] getParameters(T t)
  {
    return prepareStatement(t).getParameters();
  }

  /**
   * When the labels are missing, the supplier rebuilds them from the mapping and caches them
   * again, so this never returns null.
   */
  private Map<String, Integer> getColumnLabels()
  {
    final Optional<Object> columnLabels = get(COLUMN_NAMES_KEY);
    return (Map<String, Integer>)columnLabels.or(_columnLabelSupplier);
  }

  /**
   * Labels number columns from 1 in mapping order, matching JDBC column positions. For example,
   * mappings with columns (a, b) then (c) give a=1, b=2, c=3.
   */
  private final Supplier<?> _columnLabelSupplier = new Supplier<Map<String, Integer>>()
  {
    @Override
    public Map<String, Integer> get()
    {
      Map<String, Integer> columnLabels = new HashMap<>();
      int position = 1;
      for(Mapping mapping : _map.getMappingList())
      {
        for(String column : mapping.getColumns())
        {
          Integer put = columnLabels.put(column, position);
          assert null == put : "A duplicate column was added: " + column;
          ++position;
        }
      }
      // we don't really care too deeply if the put fails
      // if it does, we'll have some unnecessary GC and possibly boxing
      // but that's acceptable in the corner case
      putQuiet(COLUMN_NAMES_KEY, columnLabels, true);
      // The caller gets an immutable sorted copy, while the mutable map is what ends up in the
      // cache.
      return ImmutableSortedMap.copyOf(columnLabels);
    }
  };

  /**
   * Returns the sql types.
   * @return the sql types, or null if they are not cached
   * @see DbUnmarshaller
   */
  protected Integer[] getSqlTypes()
  {
    final Optional<Object> opt = get(TYPES_KEY);
    return opt.isPresent() ? (Integer[])opt.get() : null;
  }

  private OracleCompatibleCapturingStatement prepareStatement(final T t)
  {
    OracleCompatibleCapturingStatement stmt = new OracleCompatibleCapturingStatement();
    // Positions must advance in the same order and by the same counts as the supplier's labels, or
    // the values would land in the wrong columns when read back.
    int position = 1;
    for(final Mapping mapping : _map.getMappingList())
    {
      try
      {
        Object targetValue = _map.getTargetValue(t, mapping.getName());
        int numCols = mapping.marshall(_container, stmt, position, targetValue);
        assert numCols == mapping.getColumns().length : "The mapping marshalled fewer columns than expected";
        position += numCols;
      }
      catch(PersistenceException | SQLException e)
      {
        // Checked failures are wrapped so that callers, which log and swallow any Exception, can
        // handle them the same way.
        throw new RuntimeException(e);
      }
    }

    // cache the SQL types as well. These never change.
    // But we don't care if this fails. Don't check the result
    putQuiet(TYPES_KEY, stmt.getSqlTypes(), true);
    return stmt;
  }

  Optional<T> unmarshall(final ResultSet rs)
  {
    final DbUnmarshaller unmarshaller = _map.getUnmarshaller();
    unmarshaller.init(_container, rs);
    try
    {
      // A null from the unmarshaller becomes absent rather than an error.
      return Optional.fromNullable((T)unmarshaller.unmarshall());
    }
    catch(SQLException | PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }
}
