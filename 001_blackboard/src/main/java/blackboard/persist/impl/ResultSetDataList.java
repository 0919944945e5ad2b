package blackboard.persist.impl;

import blackboard.db.DbUtil;
import blackboard.persist.DataList;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A DataList over the result set of a DataListSelectQuery: rows are unmarshalled the first time
 * they are asked for, in order, and kept. {@link #close()} releases the result set and statement.
 */
public class ResultSetDataList<E> extends AbstractList<E> implements DataList<E>
{
  protected DataListSelectQuery<E> _query;
  protected DbObjectMapUnmarshaller _unmarshaller;
  /**
   * Keeps the rows read so far, at their row index, so get can return rows the forward-only cursor
   * has already passed.
   */
  private final List<E> _read = new ArrayList<>();
  /**
   * Set once next() returns false; the result set is not asked for rows after that.
   */
  private boolean _exhausted = false;
  private boolean _rstInitialized = false;

  protected ResultSetDataList()
  {
  }

  public ResultSetDataList( DataListSelectQuery<E> query )
  {
    if ( query == null )
    {
      throw new NullPointerException( "DataListSelectQuery must not be null" );
    }
    _query = query;
    _unmarshaller = query.getUnmarshaller();
  }

  /**
   * Binds the unmarshaller to the result set before the first row is read.
   */
  protected void initRst()
  {
    if ( !_rstInitialized )
    {
      // the query's own result set: a subclass's getResultSet may call initRst first
      _unmarshaller.init( _query.getContainer(), _query.getRst() );
      _rstInitialized = true;
    }
  }

  protected ResultSet getResultSet()
  {
    return _query.getRst();
  }

  /**
   * Reads rows until the index is read or the rows run out.
   *
   * @return true if the row of the index exists
   */
  @SuppressWarnings( "unchecked" )
  protected boolean readTo( int index )
  {
    initRst();
    try
    {
      // Reads forward only. An index that was already read is served from _read without touching
      // the result set.
      while ( !_exhausted && _read.size() <= index )
      {
        ResultSet rst = getResultSet();
        if ( rst.next() )
        {
          _read.add( (E) _unmarshaller.unmarshall() );
        }
        else
        {
          _exhausted = true;
        }
      }
    }
    catch ( SQLException | PersistenceException e )
    {
      // Failures are rethrown unchecked because the List methods cannot declare checked
      // exceptions.
      throw new PersistenceRuntimeException( "Could not read the result set", e );
    }
    return _read.size() > index;
  }

  @Override
  public E get( int index )
  {
    // A negative index is refused before any row is read.
    if ( index < 0 || !readTo( index ) )
    {
      throw new IndexOutOfBoundsException( "Index: " + index );
    }
    return _read.get( index );
  }

  @Override
  public int size()
  {
    // Reads and keeps every remaining row, so size costs as much as loading the whole result.
    readTo( Integer.MAX_VALUE - 1 );
    return _read.size();
  }

  @Override
  public boolean isEmpty()
  {
    // Reads at most the first row.
    return !readTo( 0 );
  }

  @Override
  public Iterator<E> iterator()
  {
    return new ResultSetDataListIterator<E>( this );
  }

  @Override
  public int getResultSetType()
  {
    try
    {
      return getResultSet().getType();
    }
    catch ( SQLException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  @Override
  public int getStatementResultSetType()
  {
    try
    {
      Statement stmt = _query.getStatementHandle();
      // When the query has no statement handle, the result set's own type is reported instead.
      return stmt == null ? getResultSetType() : stmt.getResultSetType();
    }
    catch ( SQLException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  @Override
  public void close()
  {
    // A list built with the protected constructor has no query, so there is nothing to close.
    if ( _query == null )
    {
      return;
    }
    DbUtil.close( _query.getRst() );
    DbUtil.close( _query._stmt );
    // Rows read before close stay in _read; the query no longer holds the closed statement.
    _query._stmt = null;
  }
}
