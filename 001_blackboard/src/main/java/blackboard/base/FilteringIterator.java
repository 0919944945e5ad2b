/*
 * Wraps an iterator and always holds the next passing element ahead, so hasNext only reads a flag
 * and next returns the held element before fetching the following one.
 */
package blackboard.base;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the elements of another iterator that pass a {@link ListFilter}. A null filter
 * lets every element through.
 */
public class FilteringIterator<T> implements Iterator<T>
{
  private final Iterator<T> _iterator;
  private final ListFilter _filter;
  private T _next;
  private boolean _hasNext;

  protected FilteringIterator(Iterator<T> iterator, ListFilter filter)
  {
    _iterator = iterator;
    _filter = filter;
    // Priming here means the first filter calls happen when the iterator is created, not at the
    // first hasNext.
    advance();
  }

  private void advance()
  {
    _hasNext = false;
    while (_iterator.hasNext())
    {
      T candidate = _iterator.next();
      if (_filter == null || _filter.passesFilters(candidate))
      {
        _next = candidate;
        _hasNext = true;
        return;
      }
    }
    // Clearing drops the last held reference once the source is exhausted.
    _next = null;
  }

  @Override
  public boolean hasNext()
  {
    return _hasNext;
  }

  @Override
  public T next()
  {
    if (!_hasNext)
    {
      throw new NoSuchElementException();
    }
    T result = _next;
    advance();
    return result;
  }
}
