package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;

import com.google.common.base.Optional;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A select assembled from the clauses its subclass writes (select list, from, where, order by),
 * optionally limited to one page of results. Values of the where clause are registered with
 * {@link #addParameter(Object)} while it is written. {@link #getTotalCount()} counts every row the
 * query matches, whatever the page.
 */
public abstract class PagedUnmarshallSelectQuery extends UnmarshallSelectQuery
{
  /**
   * Values in the order generateWhereClause registers its "?". Cleared whenever the SQL is built
   * again.
   */
  private final List<Object> _params = new ArrayList<>();
  private boolean _usePaging = false;
  private String _sort;
  private boolean _ascending = true;
  private int _currentOffset = 0;
  private int _pageSize = 0;

  public PagedUnmarshallSelectQuery()
  {
  }

  /**
   * @return "SELECT columns"
   */
  protected abstract String generateSelectColumns();

  /**
   * @return " FROM tables"
   */
  protected abstract String generateFromClause();

  /**
   * @return " WHERE conditions", or "" for none; registers the values of its "?" in order
   */
  protected abstract String generateWhereClause();

  /**
   * @return " ORDER BY ...", or "" for none
   */
  protected abstract String generateOrderByClause();

  /**
   * Registers the value of the next "?" of the where clause.
   */
  protected void addParameter( Object value )
  {
    _params.add( value );
  }

  public void setUsePaging( boolean usePaging )
  {
    _usePaging = usePaging;
  }

  public boolean isUsePaging()
  {
    return _usePaging;
  }

  public void setSort( String sort )
  {
    _sort = sort;
  }

  public String getSort()
  {
    return _sort;
  }

  public void setAscending( boolean ascending )
  {
    _ascending = ascending;
  }

  public boolean isAscending()
  {
    return _ascending;
  }

  /**
   * Sets the number of rows skipped before the page; null for none.
   */
  public void setCurrentOffset( Integer offset )
  {
    // Null or negative gives 0.
    _currentOffset = offset == null ? 0 : Math.max( 0, offset );
  }

  public int getCurrentOffset()
  {
    return _currentOffset;
  }

  /**
   * Sets the page by number, from 1, for the current page size.
   */
  public void setCurrentPage( int page )
  {
    // Page 3 with a page size of 20 gives offset 40. A page of 0 or less gives offset 0. The page
    // is kept so a later setPageSize can recompute the offset.
    _currentOffset = Math.max( 0, page - 1 ) * _pageSize;
    _currentPage = page;
  }

  /**
   * 0 means no page was set by number, so setPageSize leaves a directly set offset alone.
   */
  private int _currentPage = 0;

  /**
   * Sets the number of rows of a page; null for no limit.
   */
  public void setPageSize( Integer pageSize )
  {
    _pageSize = pageSize == null ? 0 : Math.max( 0, pageSize );
    // Only a page set by number is recomputed. Page 3 followed by a size of 10 gives offset 20.
    if ( _currentPage > 0 )
    {
      _currentOffset = ( _currentPage - 1 ) * _pageSize;
    }
  }

  public int getPageSize()
  {
    return _pageSize;
  }

  /**
   * @return the SQL of the full query, without paging; the parameters are registered anew
   */
  protected String buildSql()
  {
    // Cleared first because generateWhereClause registers its values again on each call. Without
    // this, a second build would bind stale values as well.
    _params.clear();
    return getCteClause() + generateSelectColumns() + " " + generateFromClause() + " " + generateWhereClause() + " "
           + generateOrderByClause();
  }

  /**
   * @return the common table expressions the query starts with, followed by a space; "" for none
   */
  protected String getCteClause()
  {
    if ( this instanceof PagedCTEUnmarshallSelectQuery )
    {
      String cte = ( (PagedCTEUnmarshallSelectQuery) this ).generateCteClause();
      // The trailing space keeps the WITH clause apart from the SELECT that follows.
      return cte == null || cte.isEmpty() ? "" : cte + " ";
    }
    return "";
  }

  private List<QueryParameter> getQueryParameters()
  {
    List<QueryParameter> params = new ArrayList<>();
    for ( Object p : _params )
    {
      params.add( new QueryParameter( this, toJdbcValue( p ), Optional.absent() ) );
    }
    return params;
  }

  private static Object toJdbcValue( Object value )
  {
    if ( value instanceof Id )
    {
      Id id = (Id) value;
      // An Id binds as its long key only when it is a set PkId. Any other Id binds as null.
      return ( id instanceof PkId && id.isSet() ) ? Long.valueOf( ( (PkId) id ).getKey() ) : null;
    }
    if ( value instanceof Calendar )
    {
      // A Calendar binds as a Timestamp of the same instant.
      return new Timestamp( ( (Calendar) value ).getTimeInMillis() );
    }
    return value;
  }

  private void bindParams( PreparedStatement stmt ) throws SQLException
  {
    int i = 1;
    for ( Object p : _params )
    {
      Object v = toJdbcValue( p );
      if ( v == null )
      {
        // Null is bound with Types.NULL.
        stmt.setNull( i++, Types.NULL );
      }
      else
      {
        stmt.setObject( i++, v );
      }
    }
  }

  @Override
  protected Statement prepareStatement( Connection con ) throws SQLException, PersistenceException
  {
    String sql = buildSql();
    // Paging applies only when it is enabled and the page size is above 0. Otherwise all rows are
    // returned and the offset is ignored.
    if ( _usePaging && _pageSize > 0 )
    {
      return getBbDatabase().getType().getLimit().prepareLimitStatement( sql, getQueryParameters(), con,
                                                                         _currentOffset, _pageSize );
    }
    PreparedStatement stmt = con.prepareStatement( sql );
    try
    {
      bindParams( stmt );
    }
    catch ( SQLException | RuntimeException e )
    {
      // The caller never receives the statement on a bind failure, so it is closed here.
      stmt.close();
      throw e;
    }
    return stmt;
  }

  /**
   * @return the number of rows the query matches, ignoring paging
   * @throws PersistenceRuntimeException if the count fails
   */
  public int getTotalCount()
  {
    final PagedUnmarshallSelectQuery outer = this;
    SelectQuery count = new SelectQuery()
    {
      @Override
      protected Statement prepareStatement( Connection con ) throws SQLException
      {
        // The count has no select list or ORDER BY. The CTE stays because the FROM and WHERE
        // clauses may refer to it. Parameters are cleared because generateWhereClause registers
        // them again.
        _params.clear();
        String cte = getCteClause();
        String from = generateFromClause();
        String where = generateWhereClause();
        PreparedStatement stmt = con.prepareStatement( cte + "SELECT COUNT(*) " + from + " " + where );
        // Binds the outer query's values, just registered by the generateWhereClause call above.
        outer.bindParams( stmt );
        return stmt;
      }

      @Override
      protected void processRow( ResultSet rst ) throws SQLException
      {
        addResult( rst.getInt( 1 ) );
      }
    };
    try
    {
      BbDatabase db = getBbDatabase();
      // With a database from init, the count uses it and the same container. Otherwise it is left
      // to run().
      if ( db != null )
      {
        count.init( db, getContainer() );
        count.executeQuery( null );
      }
      else
      {
        count.run();
      }
    }
    catch ( SQLException | PersistenceException | blackboard.db.ConnectionNotAvailableException e )
    {
      throw new PersistenceRuntimeException( "Could not count the results of " + getClass().getName(), e );
    }
    Object n = count.getResult();
    // No row gives 0.
    return n == null ? 0 : ( (Number) n ).intValue();
  }
}
