/*
 * Unmarshalls a relationship: for each source row it reads the source column values and returns a
 * list that fills itself on first read. That first read runs a select against the target map,
 * matching each target column to the source value at the same index and adding any extra target
 * conditions. If the wrapper class is Supplier, the list is wrapped in a supplier that returns
 * null, the single element, or throws when there are more. The target class, wrapper type and map
 * are each resolved once, on first use. Rows are tracked for eviction only after
 * shouldEvictByPersistEvent has been called, and marshalling is unsupported.
 */
package blackboard.persist.impl.mapping;

import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.event.EventBus;
import blackboard.persist.event.PersistEvent;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import com.google.common.base.Suppliers;
import com.google.common.collect.MapMaker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JoinColumnMapping
  extends AbstractMapping
  {
  public JoinColumnMapping(String sourceTableName, String[] sourceColumns, String[] targetColumns, DbObjectMap targetMap, Class<?> targetClass) {
      // A null targetMap falls back to the annotation-built map of targetClass, looked up only
      // when first needed; there are no extra conditions and the wrapper type is null, so
      // unmarshall returns the plain list.
      this(sourceTableName, sourceColumns, targetColumns, new String[] {}, ( ) -> targetMap == null ? AnnotationMappingFactory.getMap(targetClass) : targetMap, ( ) -> targetClass, () -> null);
  }
   
  public JoinColumnMapping(String sourceTableName, String[] sourceColumns, String[] targetColumns
      , String[] targetConditions, DbObjectMap targetMap, Class<?> targetClass)
      {
      this(sourceTableName, sourceColumns, targetColumns, targetConditions, ( ) -> targetMap == null ? AnnotationMappingFactory.getMap(targetClass) : targetMap, ( ) -> targetClass, () -> null);
      }
  
  public JoinColumnMapping(String sourceTableName, String[] sourceColumns, String[] targetColumns
      , String[] targetConditions, DbObjectMap targetMap, Class<?> targetClass, Class<?> resultType)
      {
      this(sourceTableName, sourceColumns, targetColumns, targetConditions, ( ) -> targetMap == null ? AnnotationMappingFactory.getMap(targetClass) : targetMap, ( ) -> targetClass, () -> resultType);
      }
  public JoinColumnMapping(String sourceTableName, String[] sourceColumns, String[] targetColumns, Supplier<DbObjectMap> mapSupplier, Supplier<Class<?>> targetClassSupplier) {
      this(sourceTableName, sourceColumns, targetColumns, new String[] {}, mapSupplier, targetClassSupplier, () -> null);
  }
   
  public JoinColumnMapping(String sourceTableName, String[] sourceColumns, String[] targetColumns,
      String[] targetConditions, Supplier<DbObjectMap> mapSupplier,  Supplier<Class<?>> targetClassSupplier, Supplier<Class<?>> resultTypeSupplier)
  {
    super( sourceTableName, Use.NONE, Use.NONE, false );
    _sourceColumns = sourceColumns;
    _targetColumns = targetColumns;
    _targetConditions = targetConditions;
    // Memoizing means each supplier is called at most once, on first use, so an expensive lookup
    // such as the annotation map is deferred until a query actually needs it.
    _actualTypeSupplier = Suppliers.memoize( () -> targetClassSupplier.get() );
    _wrapperTypeSupplier = Suppliers.memoize( () -> resultTypeSupplier.get() );
    _mapSupplier = Suppliers.memoize( () -> mapSupplier.get() );;
  }
  
  public Class<?> getTargetClass()
    {
    return _actualTypeSupplier.get();
    }
  
  public Class<?> getWrapperClass()
    {
    return _wrapperTypeSupplier.get();
    }
  public DbObjectMap getDbObjectMap()
    {
    return _mapSupplier.get();
    }

  /**
   * True when the target map itself holds at least one join column mapping, which means loading a
   * target row builds further lazy lists of its own.
   */
  public boolean hasNestedJoinColumns() {
      return this.getDbObjectMap().getMappingList().stream().anyMatch(p -> p instanceof JoinColumnMapping);
  }
  
  public String[] getTargetColumns()
    {
    return _targetColumns;
    }
  
  public String[] getColumns()
    {
    return _sourceColumns;
    }
  
  /**
   * Returns all target conditions, with the first occurrence of each context placeholder
   * replaced by the current context's user or course id.
   * 
   * @return all target conditions with context placeholders resolved
   */
  public String[] getTargetConditions()
    {
    return Arrays.asList( _targetConditions ).stream()
      .map( cond -> {
        String result = cond;
        // Patterns and providers are paired by index, and the loop stops at the shorter list. A
        // provider is called only when its pattern matches, so the context is read at each call
        // rather than cached. Only the first match is replaced, so "a = {CONTEXT_USER_ID} OR b =
        // {CONTEXT_USER_ID}" keeps its second placeholder.
        Iterator<Supplier<String>> values = CONDITION_PROVIDERS.iterator();
        for( Iterator<Pattern> patterns = CONDITION_PATTERNS.iterator(); patterns.hasNext() && values.hasNext();)
          {
          Pattern p = patterns.next();
          Supplier<String> v = values.next();
          Matcher m = p.matcher(result);
          if( m.find() )
            {
            result = m.replaceFirst(v.get());
            }
          }
        return result;
        })
      .collect( Collectors.toList() )
      .toArray( new String[0] )
      ;
    }
  
  @Override
  public Object unmarshall(Container container, java.sql.ResultSet rst, String tableAlias) throws SQLException, PersistenceException
  {
      if( container instanceof DatabaseContainer ) {
          //Get source values.
          List<Object> sourceValues = new ArrayList<>(this.getColumns().length);
          for( String column : this.getColumns() )
          {
              // The alias must match the one used when the source columns were selected, or the
              // value cannot be found in the result set.
              sourceValues.add(rst.getObject(MappingUtils.buildColumnAlias(tableAlias, column)));
          }
          
          String[] targetColumns = this.getTargetColumns();
          // The initializer does not run here. It captures sourceValues and the container, and
          // runs the first time the list is read.
          JoinColumnMappingList<Object> list = new JoinColumnMappingList<>(this, thisList -> {
          SimpleSelectQuery query = new SimpleSelectQuery(this.getDbObjectMap(), "J") {
             @Override
             protected void prepareWhereClause(StringBuilder sql)
             {
             sql.append(" WHERE ");
             List<String> conditions = new LinkedList<>();
             // With target columns {"course_id","user_id"} and the condition "row_status = 0",
             // this builds " WHERE course_id = ? AND user_id = ? AND row_status = 0".
             for(String column : targetColumns)
             {
             conditions.add(column + " = ?");
             }
             
             for(String targetCondition : JoinColumnMapping.this.getTargetConditions()) 
             {
                 conditions.add(targetCondition);
             }
             
             sql.append(StringUtil.join(conditions, " AND "));
             }
             
             @Override
             protected int bindParametersInWhereClause(PreparedStatement stmt, int startAt) throws SQLException,
                   PersistenceException
               {
               // The i-th source value is bound to the i-th target column, so the source columns
               // must be at least as many as the target columns, in matching order. The returned
               // count lets the caller keep numbering any later parameters.
               for(int i = 0; i < targetColumns.length; i++)
                 {
                 stmt.setObject(startAt + i, sourceValues.get(i));
                 }
               return targetColumns.length;
               }
             };
             // Populate query with internal values 
             query.init(((DatabaseContainer) container).getBbDatabase(), container);
             Connection conn = null;
             
             try
             {
             // Checked failures are rethrown as a runtime exception because the initializer is a
             // Consumer; they surface at whatever list read triggered the load.
             conn = ((DatabaseContainer)container).getBbDatabase().getConnectionManager().getConnection();
             query.executeQuery(conn);
             }
             catch(ConnectionNotAvailableException | PersistenceException | SQLException e)
             {
             throw new PersistenceRuntimeException(e);
             }
             finally {
                 // The connection is released in the finally block whether the query succeeded or
                 // threw.
                 if (conn != null) {
                     ((DatabaseContainer)container).getBbDatabase().getConnectionManager().releaseConnection(conn);
                 }
             }
          // Add result.
          thisList.addAll(query.getResults());
          });
          // _postUnmarshall stays null until shouldEvictByPersistEvent is called, so rows
          // unmarshalled before that call are never tracked.
          if(this._postUnmarshall != null) {
              // Runs for every unmarshalled row, adding its list to those the eviction listener checks.
              this._postUnmarshall.accept(sourceValues.toArray(), list);
          } 
          
          
          // If this type is a Supplier - then we defer resolution of <T> to checking the lazy list.
          if (Supplier.class.equals(this.getWrapperClass())) {
              // Calling size() here is what triggers the query, and only when the supplier is
              // first asked for its value.
              return (Supplier<Object>)() -> {
                  int nResults = list.size();
                  if (nResults == 0) {
                      return null;
                  } else if (nResults == 1) {
                      return list.get(0);
                  }
                  throw new IllegalArgumentException(MORE_THAN_ONE_RELATIONSHIP_MSG);
              };
          }
          // This allows the same query to be used for both List<T>s and to T in 1-to-1.
          return list;
      } else {
          // Other container types get no relationship value at all.
          return null;
      }
      
  }


  @Override
  public int marshall(Container container, java.sql.PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException
    {
    // This mapping writes nothing to the source row, so every statement-based operation refuses to
    // run.
    throw new UnsupportedOperationException();
    }

  @Override
  public Object unmarshall(Container container, java.sql.CallableStatement stmt, int nStartPos) throws java.sql.SQLException, PersistenceException
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public void registerOutParameter(java.sql.CallableStatement stmt, int nStartPos) throws java.sql.SQLException, PersistenceException
    {
    throw new UnsupportedOperationException();
    }
  private String[] _sourceColumns;
  private String[] _targetColumns;
  private String[] _targetConditions;
  private com.google.common.base.Supplier<Class<?>> _actualTypeSupplier;
  private com.google.common.base.Supplier<Class<?>> _wrapperTypeSupplier;
  private com.google.common.base.Supplier<DbObjectMap> _mapSupplier;
  /**
   * Set by shouldEvictByPersistEvent; it receives each row's source values and its list.
   */
  private BiConsumer<Object[], JoinColumnMappingList<Object>> _postUnmarshall;
  public static final String MORE_THAN_ONE_RELATIONSHIP_MSG = "More than one entry was found for a 1-to-1 relationship. Suggestion: Use List<T> instead of Supplier<T> for field type.";
  
  /**
   * The placeholders are quoted so their braces match literally; the patterns are index-paired
   * with CONDITION_PROVIDERS.
   */
  private static List<Pattern> CONDITION_PATTERNS = Arrays.asList( Pattern.compile( Pattern.quote( "{CONTEXT_USER_ID}" ) ), Pattern.compile( Pattern.quote( "{CONTEXT_COURSE_ID}" ) ));
  /**
   * Each provider reads the current context, casts its id to PkId and renders the key as a string.
   */
  private static List<Supplier<String>> CONDITION_PROVIDERS = Arrays.asList( () -> ((PkId)ContextManagerFactory.getInstance().getContext().getUserId()).getKey() + "", () -> ((PkId)ContextManagerFactory.getInstance().getContext().getCourseId()).getKey() + "" );
  
  /**
   * A LinkedList that runs its initializer before the reads overridden below. Other methods, such
   * as getFirst, read whatever is currently held without loading.
   */
  public static class JoinColumnMappingList<T> extends LinkedList<T> {
      private static final long serialVersionUID = 1L;
      private Consumer<List<T>> _initializer;
      private boolean _initialized = false;
      private JoinColumnMapping _mapping;
      public JoinColumnMappingList(JoinColumnMapping mapping, Consumer<List<T>> initializer) {
          // The flag is set before the initializer runs, so a read of this list during loading
          // does not start a second query.
          this._initializer = (list) -> {
            if (!this._initialized) {
                this._initialized = true;
                initializer.accept(list);
            }
        };
        this._mapping = mapping;
        // Starting unloaded and empty means the first overridden read runs the query.
        this.evictToReload();
      }
      public boolean isInitialized() {
          return this._initialized;
      }
      /**
       * After eviction the next overridden read runs the query again with the same captured source
       * values.
       */
      public void evictToReload() {
          this._initialized = false;
          this.clear();
      }
      @Override
      public int size() {
          this._initializer.accept(this);
          return super.size();
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public Iterator<T> iterator() {
          this._initializer.accept(this);
          return super.iterator();
      }

      @Override
      public T get(int index) {
          this._initializer.accept(this);
          return super.get(index);
      }

      @Override
      public boolean contains(Object o) {
          this._initializer.accept(this);
          return super.contains(o);
      }
      
      @Override
      public Stream<T> stream() {
          this._initializer.accept(this);
          return super.stream();
      }

      @Override
      public Stream<T> parallelStream() {
          this._initializer.accept(this);
          return super.parallelStream();
      }

      @Override
      public void forEach(Consumer<? super T> action) {
          this._initializer.accept(this);
          super.forEach(action);
      }
      
      @Override
      public Object[] toArray() {
          this._initializer.accept(this);
          return super.toArray();
      }
      

      @Override
      public <R> R[] toArray(R[] a) {
          this._initializer.accept(this);
          return super.toArray(a);
      }

      /**
       * {@inheritDoc}
       *
       */
      @Override
      public String toString() {
          // The list is not loaded here, so printing it issues no query.
          return "Lazy-loading list of " + this._mapping.toString();
      }
  }

  /**
   * Receives a persist event and the source values captured for one unmarshalled row, and decides
   * whether that row's list is affected.
   */
  @FunctionalInterface
  public interface PersistEventPredicate {
      boolean test(PersistEvent event, Object[] sourceValues);
      
  }
  
  /**
   * Registers one listener for this event type that checks the lists of the unmarshalled rows still
   * in use (held weakly, so a dropped row's list leaves it), and returns this mapping for chaining.
   */
  public JoinColumnMapping shouldEvictByPersistEvent(PersistEvent event, PersistEventPredicate targetTriggerColumn) {
      // Guava weak keys compare lists by identity, so two rows whose lists hold equal contents
      // stay separate entries, and an entry leaves once its list is no longer referenced
      // elsewhere.
      Map<JoinColumnMappingList<Object>, Object[]> rows = new MapMaker().weakKeys().makeMap();
      EventBus.on(event, ev -> rows.forEach((list, sourceValues) -> {
            boolean isTarget = targetTriggerColumn.test( ev, sourceValues );
                // A list is reloaded only when the predicate matches, it has already been loaded,
                // and the event payload is not yet in it. A list that was never read is left
                // alone, since it will query fresh data anyway.
                if( isTarget && list.isInitialized() && !list.contains( ev.getPayload() ) ){
                list.evictToReload();
                }
      }));
      // A second call replaces this consumer, so new rows go only to the newest map, while the
      // earlier listener stays registered on its own map.
      this._postUnmarshall = (sourceValues, list) -> rows.put(list, sourceValues);
      return this;
  }
}
