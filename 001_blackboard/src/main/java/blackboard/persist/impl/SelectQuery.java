package blackboard.persist.impl;

import blackboard.base.BbList;
import blackboard.db.BbDatabase;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.query.SimpleDbMappingQueryContext;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.impl.SimpleCriteria;
import blackboard.platform.query.impl.SimpleOrderBy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Base of the queries that read rows. The statement from {@link #prepareStatement(Connection)} is
 * executed and every row goes through {@link #processRow(ResultSet)}, which adds the row's result;
 * a ResultHandler set on the query reads the whole result set instead.
 */
public abstract class SelectQuery extends Query
{
  protected ResultSet _rst = null;
  private BbList<Object> _results = new BbList<>();
  private ResultHandler _resultHandler;
  private blackboard.persist.impl.RowHandler _rowHandler;
  private RowTransformer _rowTransformer;
  private final SimpleDbMappingQueryContext _queryContext = new SimpleDbMappingQueryContext();
  private Criteria _criteria;
  private OrderBy _orderBy;
  private int _maxRows = 0;
  private boolean _cacheable = false;

  /**
   * The row handler under the name SelectQuery.RowHandler.
   */
  public interface RowHandler extends blackboard.persist.impl.RowHandler
  {
  }

  public SelectQuery()
  {
  }

  /**
   * Sets a handler that reads the whole result set; its returned list becomes the results.
   */
  public void setResultHandler( ResultHandler handler )
  {
    _resultHandler = handler;
  }

  public ResultHandler getResultHandler()
  {
    return _resultHandler;
  }

  /**
   * Sets a handler that turns each row into its result, in place of the query's own reading. The
   * handler is passed on to {@link #setRowHandler(RowHandler)}, the one setter that subclasses
   * override to wrap the handler.
   */
  public void setRowHandler( blackboard.persist.impl.RowHandler handler )
  {
    // A handler that is null or already a SelectQuery.RowHandler goes straight to the overload.
    // Other handlers are wrapped, so an override of that overload sees every handler.
    if ( handler == null || handler instanceof RowHandler )
    {
      setRowHandler( (RowHandler) handler );
    }
    else
    {
      setRowHandler( new RowHandler()
      {
        @Override
        public Object processRow( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException
        {
          return handler.processRow( query, rst );
        }

        @Override
        public List<Object> processResults( SelectQuery query, ResultSet rst ) throws SQLException,
            PersistenceException
        {
          // The wrapper forwards processResults too, so a handler that overrides it keeps its own
          // way of reading the result set.
          return handler.processResults( query, rst );
        }
      } );
    }
  }

  /**
   * Sets a handler that turns each row into its result, in place of the query's own reading.
   */
  public void setRowHandler( RowHandler handler )
  {
    _rowHandler = handler;
  }

  public blackboard.persist.impl.RowHandler getRowHandler()
  {
    return _rowHandler;
  }

  /**
   * Sets how the objects read from one row are combined into the row's result.
   */
  public void setRowTransformer( RowTransformer transformer )
  {
    _rowTransformer = transformer;
  }

  public RowTransformer getRowTransformer()
  {
    return _rowTransformer;
  }

  /**
   * @return the context resolving the properties of the query's tables for its criteria and
   *         ordering; subclasses register their maps in it
   */
  protected SimpleDbMappingQueryContext getQueryContext()
  {
    return _queryContext;
  }

  /**
   * @return the support of queries that write their own SQL and use criteria in it
   */
  protected QuerySupport getQuerySupport()
  {
    // Each call makes a new holder over the same context, so maps registered through any holder
    // reach this query's criteria and ordering.
    return new QuerySupport( _queryContext );
  }

  @Override
  public void init( BbDatabase db, Container cont )
  {
    super.init( db, cont );
    // Without a database, the context keeps whatever DB type it had before.
    if ( db != null )
    {
      _queryContext.setDbType( db.getType() );
    }
    _queryContext.setContainer( cont );
  }

  /**
   * @return the conditions of the query, on its main table by default
   */
  public Criteria getCriteria()
  {
    if ( _criteria == null )
    {
      // Created on first use so that hasCriteria can tell untouched criteria apart; this getter
      // never returns null.
      _criteria = new SimpleCriteria( _queryContext );
    }
    return _criteria;
  }

  /**
   * @return true if conditions were added to the criteria
   */
  protected boolean hasCriteria()
  {
    return _criteria != null && !_criteria.isEmpty();
  }

  /**
   * @return the ordering of the results
   */
  public OrderBy getOrderBy()
  {
    if ( _orderBy == null )
    {
      _orderBy = new SimpleOrderBy( _queryContext );
    }
    return _orderBy;
  }

  /**
   * @return true if orderings were added
   */
  protected boolean hasOrderBy()
  {
    return _orderBy != null && !_orderBy.isEmpty();
  }

  /**
   * Marks the results as fit for caching by the loader that runs the query.
   */
  public void setCacheable( boolean cacheable )
  {
    _cacheable = cacheable;
  }

  public boolean isCacheable()
  {
    return _cacheable;
  }

  /**
   * @return true if equals and hashCode of this query identify its SQL and values, so keys of its
   *         cached results can be kept per query; false (the default) if the key must be built
   *         from the statement each time
   */
  public boolean hasUniqueIdentity()
  {
    return false;
  }

  /**
   * Limits the number of rows read; 0 for no limit.
   */
  public void setMaxRows( int maxRows )
  {
    // A negative value becomes 0, which means no limit.
    _maxRows = Math.max( 0, maxRows );
  }

  public int getMaxRows()
  {
    return _maxRows;
  }

  @Override
  protected void doExecute( Connection con ) throws SQLException, PersistenceException
  {
    // Results are reset on every run, so running the query again does not keep the earlier rows.
    _results = new BbList<>();
    Statement stmt = getStatementHandle();
    // Subclasses create the statement; anything but a PreparedStatement is refused before it runs.
    if ( !( stmt instanceof PreparedStatement ) )
    {
      throw new PersistenceException( "A select query needs a prepared statement" );
    }
    // With 0, no limit is set on the statement.
    if ( _maxRows > 0 )
    {
      stmt.setMaxRows( _maxRows );
    }
    _rst = ( (PreparedStatement) stmt ).executeQuery();
    try
    {
      processResults();
    }
    finally
    {
      // The result set is closed even when reading fails, and _rst is null outside a run, so
      // handlers must not keep it.
      DbUtil.close( _rst );
      _rst = null;
    }
  }

  /**
   * Reads the result set: through the ResultHandler when one is set, else row by row.
   */
  protected void processResults() throws SQLException, PersistenceException
  {
    if ( _resultHandler != null )
    {
      // With a result handler set, processRow is never called, so a row handler and any processRow
      // override are bypassed.
      List<?> results = _resultHandler.processResults( this, _rst );
      if ( results != null )
      {
        for ( Object o : results )
        {
          addResult( o );
        }
      }
      return;
    }
    while ( _rst.next() )
    {
      processRow( _rst );
    }
  }

  /**
   * Reads the current row. The default hands it to the RowHandler; subclasses that read rows
   * themselves override this.
   */
  protected void processRow( ResultSet rst ) throws SQLException, PersistenceException
  {
    if ( _rowHandler == null )
    {
      // Either a row handler or a processRow override is required. The check only runs on the
      // first row, so an empty result raises no error.
      throw new PersistenceException( getClass().getName() + " has no way to read a row" );
    }
    // A null from the handler is added as a result.
    addResult( _rowHandler.processRow( this, rst ) );
  }

  /**
   * Adds a result of the query.
   */
  protected void addResult( Object result )
  {
    _results.add( result );
  }

  /**
   * @return the results of the last run
   */
  @SuppressWarnings( "rawtypes" )
  public BbList getResults()
  {
    return _results;
  }

  /**
   * @return the first result of the last run, or null when there is none
   */
  public Object getResult()
  {
    // A null first result cannot be told apart from no results.
    return _results.isEmpty() ? null : _results.get( 0 );
  }
}
