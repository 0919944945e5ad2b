package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.db.schema.DatabaseDefinition;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.security.SecurityUtil;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The work behind a DAO: runs its queries through the persistence manager on the database of its
 * {@link DatabaseDefinition}, reads rows into objects by its map, inserts or updates objects, and
 * checks the persist permissions of its permission target.
 * <p>
 * Results of a cacheable named query that are plain values (numbers, text, flags) are kept until
 * something changes through this support ({@link #execute(Query)}, {@link #persist(Identifiable)},
 * deletes) or until {@link #evict(Id)}/{@link #evictAll()}; objects are always read fresh, since
 * callers change the objects they get.
 *
 * @param <T> the type of the objects
 */
public class DAOSupport<T extends Identifiable>
{
  private final Class<T> _targetClass;
  private final DbObjectMap _map;
  private final Optional<String> _mapLabel;
  private final DatabaseDefinition _database;
  private String _permissionTarget;
  /**
   * Holds only plain values (numbers, text, flags, chars) under the cache key of a cacheable
   * external query. A ConcurrentHashMap takes no null key or value, so only non-null results are
   * ever stored.
   */
  private final Map<String, Object> _valueCache = new ConcurrentHashMap<>();
  /** Supports whose kept values depend on the rows of this one. */
  private final List<DAOSupport<?>> _dependents = new java.util.concurrent.CopyOnWriteArrayList<>();

  /**
   * A support for the class, mapped by its annotations, in the standard database.
   */
  public DAOSupport( Class<T> targetClass )
  {
    // Maps the class by its annotations, with no map label.
    this( targetClass, DatabaseDefinition.Standard );
  }

  public DAOSupport( Class<T> targetClass, DatabaseDefinition database )
  {
    this( targetClass, AnnotationMappingFactory.getMap( targetClass ), Optional.<String> absent(), database );
  }

  public DAOSupport( Class<T> targetClass, DbObjectMap map, Optional<String> mapLabel )
  {
    this( targetClass, map, mapLabel, DatabaseDefinition.Standard );
  }

  public DAOSupport( DbObjectMap map )
  {
    // Has no target class, so getTargetClass returns null and messages name the map's table
    // instead.
    this( null, map, Optional.<String> absent(), DatabaseDefinition.Standard );
  }

  private DAOSupport( Class<T> targetClass, DbObjectMap map, Optional<String> mapLabel, DatabaseDefinition database )
  {
    _targetClass = targetClass;
    // A null map fails here with a NullPointerException rather than on the first query.
    _map = Preconditions.checkNotNull( map );
    // A null label or database counts as absent or Standard, so later code never checks for null.
    _mapLabel = mapLabel == null ? Optional.<String> absent() : mapLabel;
    _database = database == null ? DatabaseDefinition.Standard : database;
  }

  public DbObjectMap getMap()
  {
    return _map;
  }

  /**
   * @return the class of the objects, {@code null} for a support made from a map alone
   */
  public Class<T> getTargetClass()
  {
    return _targetClass;
  }

  /**
   * @return the label of the map (used to tell apart several maps of one class)
   */
  public Optional<String> getMapLabel()
  {
    return _mapLabel;
  }

  public DatabaseDefinition getDatabaseDefinition()
  {
    return _database;
  }

  /**
   * Sets the name whose {@link PersistPermission persist permissions} ("persist", "delete") are
   * checked before objects are saved or deleted; {@code null} checks nothing.
   */
  public void setPermissionTarget( String permissionTarget )
  {
    _permissionTarget = permissionTarget;
  }

  public String getPermissionTarget()
  {
    return _permissionTarget;
  }

  public BbPersistenceManager getPersistenceManager()
  {
    // Fetched from the factory on every call; no manager is held by the support.
    return PersistenceServiceFactory.getInstance().getDbPersistenceManager();
  }

  // ============== loading ===============

  /**
   * @return the first object the query reads
   * @throws KeyNotFoundException if it reads none
   */
  public T load( SelectQuery query ) throws KeyNotFoundException
  {
    List<T> results = loadList( query );
    // Only the first row is used; any further rows are ignored.
    if ( results.isEmpty() )
    {
      throw new KeyNotFoundException( "No " + describe() + " found" );
    }
    return results.get( 0 );
  }

  /**
   * @return the objects the query reads; a query that reads other values than the DAO's type
   *         (such as ids) gives those, uncast
   */
  @SuppressWarnings( "unchecked" )
  public List<T> loadList( SelectQuery query )
  {
    run( query );
    // The list is copied, so callers may change it without touching the query's own list. The cast
    // checks no elements, so a query reading ids returns ids here.
    return new ArrayList<>( (List<T>) query.getResults() );
  }

  /**
   * @return the single value the query reads (e.g. a count), {@code null} when it reads none
   */
  public <R> R loadResult( SelectQuery query, Class<R> resultType )
  {
    // A null key (not a cacheable external query) means the query runs every time.
    String key = cacheKey( query );
    if ( key != null )
    {
      Object cached = _valueCache.get( key );
      // Null results are never stored, so a query that reads nothing runs again on each call.
      if ( cached != null )
      {
        // The stored value's class must fit resultType. A Long kept under a key and then read with
        // Integer.class throws ClassCastException, so one key must always be read with one type.
        return resultType.cast( cached );
      }
    }
    run( query );
    Object result = query.getResult();
    // Converts only a mismatched Number; e.g. a BigDecimal 42 read as Integer.class becomes 42.
    if ( result != null && !resultType.isInstance( result ) && result instanceof Number )
    {
      result = convertNumber( (Number) result, resultType );
    }
    // A mismatched non-number, or a type convertNumber leaves alone (e.g. Byte), throws
    // ClassCastException here.
    R value = resultType.cast( result );
    // Objects are never kept, because callers change the objects they get back.
    if ( key != null && value != null && isValueType( value ) )
    {
      _valueCache.put( key, value );
    }
    return value;
  }

  public T loadById( Id id ) throws KeyNotFoundException
  {
    // A null or unset id fails at once, without running a query.
    if ( id == null || !id.isSet() )
    {
      throw new KeyNotFoundException( "No id given for " + describe() );
    }
    SimpleSelectQuery query = new SimpleSelectQuery( _map );
    query.addWhere( "id", id );
    try
    {
      return load( query );
    }
    catch ( KeyNotFoundException e )
    {
      // Rethrown so the message carries the id; the original exception stays as the cause.
      throw new KeyNotFoundException( describe() + " " + id.toExternalString() + " not found", e );
    }
  }

  public List<T> loadByIds( List<Id> ids )
  {
    List<T> results = new ArrayList<>();
    // Null ids give an empty, modifiable list rather than an exception.
    if ( ids == null )
    {
      return results;
    }
    // Runs one load per id and keeps the order of ids; ids with no object are dropped, and
    // duplicate ids give duplicate objects.
    for ( Id id : ids )
    {
      try
      {
        results.add( loadById( id ) );
      }
      catch ( KeyNotFoundException e )
      {
        // ids without an object are left out
      }
    }
    return results;
  }

  public List<T> loadAll()
  {
    // With no where clause, every row of the map's table is read.
    return loadList( new SimpleSelectQuery( _map ) );
  }

  // ============== changing ===============

  /**
   * Inserts the object when it has no id yet, else updates it.
   */
  public void persist( T t )
  {
    // Both queries are built up front, though only one of them runs.
    persist( t, Optional.of( new InsertProcedureQuery( _map, t ) ), Optional.of( new UpdateQuery( _map, t ) ), true );
  }

  /**
   * Saves the object: with the given insert query when it has no id yet, else with the standard
   * update.
   */
  public void persist( T t, Query insertQuery )
  {
    persist( t, Optional.fromNullable( insertQuery ), Optional.<Query> absent(), true );
  }

  /**
   * Saves the object with the given queries: the insert query when the object has no id yet, else
   * the update query. An absent query falls back to the standard insert or update of the map.
   */
  public void persist( T t, Optional<? extends Query> insertQuery,
                       Optional<? extends Query> updateQuery )
  {
    persist( t, insertQuery, updateQuery, true );
  }

  /**
   * @param checkPermission whether to check the "persist" permission of the permission target
   */
  public void persist( T t, Optional<? extends Query> insertQuery,
                       Optional<? extends Query> updateQuery, boolean checkPermission )
  {
    Preconditions.checkNotNull( t );
    if ( checkPermission )
    {
      checkPermission( "persist" );
    }
    // An object counts as new when its id is null or unset.
    boolean isNew = t.getId() == null || !t.getId().isSet();
    Query query;
    if ( isNew )
    {
      // A null Optional is treated like an absent one.
      query = insertQuery != null && insertQuery.isPresent() ? insertQuery.get() : new InsertProcedureQuery( _map, t );
    }
    else
    {
      query = updateQuery != null && updateQuery.isPresent() ? updateQuery.get() : new UpdateQuery( _map, t );
    }
    // Evicting comes after the run; if the run throws, nothing is evicted.
    run( query );
    evict( t );
  }

  /**
   * Updates the existing object, checking the "persist" permission of the permission target.
   */
  public void update( T t )
  {
    update( t, true );
  }

  /**
   * Updates the existing object.
   *
   * @param checkPermission whether to check the "persist" permission of the permission target
   */
  public void update( T t, boolean checkPermission )
  {
    Preconditions.checkNotNull( t );
    if ( checkPermission )
    {
      checkPermission( "persist" );
    }
    // Always runs an update, even for an object with no id.
    run( new UpdateQuery( _map, t ) );
    evict( t );
  }

  /**
   * @return an absent query, to leave the insert or update of {@link #persist(Identifiable, Optional, Optional)}
   *         to the standard one
   */
  public <Q extends Query> Optional<Q> absentModificationQuery()
  {
    // Lets the caller's target type fix Q, for passing to persist.
    return Optional.absent();
  }

  public void deleteById( Id id )
  {
    // The permission is checked before the delete query runs.
    checkPermission( "delete" );
    SimpleDeleteQuery query = new SimpleDeleteQuery( _map );
    query.addWhere( "id", id );
    run( query );
    evict( id );
  }

  /**
   * Runs a delete query.
   */
  public void delete( Query query )
  {
    checkPermission( "delete" );
    run( query );
    // The query may delete any rows, so every kept value is dropped.
    evictAll();
  }

  /**
   * Runs a query that deletes the object with the id.
   */
  public void delete( Id id, Query query )
  {
    checkPermission( "delete" );
    run( query );
    evict( id );
  }

  /**
   * Runs any query and drops what this support keeps, since the query may change rows.
   */
  public void execute( Query query )
  {
    run( query );
    evictAll();
  }

  /**
   * Runs a query that changes nothing this support keeps.
   */
  public void executeWithoutEvict( Query query )
  {
    // The caller must be sure the query changes no rows that kept values are read from.
    run( query );
  }

  // ============== cached values ===============

  /**
   * Drops what is kept about the object.
   */
  public void evict( T t )
  {
    // Kept values are keyed by query, not by object, so the whole cache is cleared.
    evictAll();
  }

  /**
   * Drops what is kept about the object with the id.
   */
  public void evict( Id id )
  {
    // Clears everything for the same reason as evict(T).
    evictAll();
  }

  /**
   * Drops all kept values.
   */
  public void evictAll()
  {
    _valueCache.clear();
    // Clears only direct dependents; a dependent's own dependents keep their values.
    for ( DAOSupport<?> dependent : _dependents )
    {
      dependent._valueCache.clear();
    }
  }

  /**
   * Makes changes through the other DAO also drop the values kept here (for queries of this DAO
   * that read the other DAO's rows).
   */
  public void associateQueryCache( SimpleDAO<?> other )
  {
    DAOSupport<?> otherSupport = other.getDAOSupport();
    // Skips itself and supports already listed, so one change never clears the same cache twice.
    // The copy-on-write list lets evictAll iterate while supports are being added.
    if ( otherSupport != this && !otherSupport._dependents.contains( this ) )
    {
      otherSupport._dependents.add( this );
    }
  }

  // ============== helpers ===============

  private void run( Query query )
  {
    try
    {
      // Only the Stats definition uses runInStats; every other definition runs on the default
      // database.
      if ( _database == DatabaseDefinition.Stats )
      {
        query.runInStats();
      }
      else
      {
        query.run();
      }
    }
    catch ( PersistenceException e )
    {
      // The checked exception becomes unchecked, keeping its message and cause.
      throw new PersistenceRuntimeException( e.getMessage(), e );
    }
  }

  private void checkPermission( String action )
  {
    // A null target skips the check, so every save and delete is allowed.
    if ( _permissionTarget != null )
    {
      SecurityUtil.checkPermission( new PersistPermission( _permissionTarget, action ) );
    }
  }

  private String describe()
  {
    return _targetClass != null ? _targetClass.getSimpleName() : _map.getTableName();
  }

  private static String cacheKey( SelectQuery query )
  {
    // Only a cacheable ExternalSelectQuery has a key; all other queries are never cached.
    if ( query instanceof ExternalSelectQuery && ( (ExternalSelectQuery) query ).isCacheable() )
    {
      return ( (ExternalSelectQuery) query ).getCacheKey();
    }
    return null;
  }

  private static boolean isValueType( Object value )
  {
    return value instanceof Number || value instanceof String || value instanceof Boolean || value instanceof Character;
  }

  private static Object convertNumber( Number n, Class<?> type )
  {
    // The int, long, short and float conversions narrow silently. Long 3000000000 becomes Integer
    // -1294967296, and Double 2.9 becomes Integer 2.
    if ( type == Integer.class )
    {
      return n.intValue();
    }
    if ( type == Long.class )
    {
      return n.longValue();
    }
    if ( type == Double.class )
    {
      return n.doubleValue();
    }
    if ( type == Float.class )
    {
      return n.floatValue();
    }
    if ( type == Short.class )
    {
      return n.shortValue();
    }
    if ( type == BigDecimal.class )
    {
      // Goes through toString to keep the printed digits: Double 0.1 gives BigDecimal 0.1, not its
      // binary expansion.
      return new BigDecimal( n.toString() );
    }
    // Other types come back unchanged, and the later cast then throws.
    return n;
  }

  /** @return an unmodifiable view of the kept values (for diagnostics) */
  Map<String, Object> getKeptValues()
  {
    // Read-only, but it shows later puts and clears.
    return Collections.unmodifiableMap( _valueCache );
  }
}
