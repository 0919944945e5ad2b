/*
 * Walks the rows of one or more ResultSetDataLists in order, holding a cursor of list and row
 * index; hasNext reads up to the cursor and skips exhausted lists, and next relies on it to land
 * on a readable row.
 */
package blackboard.persist.impl;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the rows of one or more ResultSetDataLists, list after list, reading each row when
 * it is reached.
 */
public class ResultSetDataListIterator<E> implements Iterator<E>
{
  private final List<ResultSetDataList<E>> _lists;
  private int _list = 0;
  private int _index = 0;

  public ResultSetDataListIterator( ResultSetDataList<E> list )
  {
    this( Collections.singletonList( list ) );
  }

  public ResultSetDataListIterator( List<ResultSetDataList<E>> lists )
  {
    _lists = lists;
  }

  @Override
  public boolean hasNext()
  {
    while ( _list < _lists.size() )
    {
      if ( _lists.get( _list ).readTo( _index ) )
      {
        return true;
      }
      // The current list has no row at this index, so move to the first row of the next list;
      // empty lists are passed over.
      _list++;
      _index = 0;
    }
    return false;
  }

  @Override
  public E next()
  {
    if ( !hasNext() )
    {
      throw new NoSuchElementException();
    }
    // Post-increment leaves the cursor on the next row of the same list.
    return _lists.get( _list ).get( _index++ );
  }
}
