package blackboard.data.gradebook.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * Iterates over the elements of another iterator that the filter accepts, in their order.
 */
public class FilterIterator<T> implements Iterator<T>
{
  private final Iterator<T> _source;
  private final Predicate<? super T> _filter;
  private T _next;
  private boolean _hasNext;

  public FilterIterator( Iterator<T> source, Predicate<? super T> filter )
  {
    _source = source;
    _filter = filter;
    advance();
  }

  private void advance()
  {
    _hasNext = false;
    _next = null;
    while ( _source.hasNext() )
    {
      T candidate = _source.next();
      if ( _filter.test( candidate ) )
      {
        _next = candidate;
        _hasNext = true;
        return;
      }
    }
  }

  @Override
  public boolean hasNext()
  {
    return _hasNext;
  }

  @Override
  public T next()
  {
    if ( !_hasNext )
    {
      throw new NoSuchElementException();
    }
    T result = _next;
    advance();
    return result;
  }
}
