package blackboard.servlet.helper;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list whose size is known up front but whose elements are loaded page by page when first read,
 * so a paged list shows only the rows it loads. Subclasses load a range of elements.
 *
 * @param <E> the element type
 */
public abstract class LazyLoadingList<E> extends AbstractList<E>
{
  private final int _size;
  private final int _pageSize;
  /**
   * Loaded pages, keyed by page number. A page stays loaded for the life of the list; nothing
   * evicts it.
   */
  private final Map<Integer, List<E>> _pages = new HashMap<Integer, List<E>>();

  /**
   * @param size the number of elements
   * @param pageSize how many elements one load reads
   */
  protected LazyLoadingList(int size, int pageSize)
  {
    // A page size of at least 1 keeps get() from dividing by zero.
    if (size < 0 || pageSize < 1)
    {
      throw new IllegalArgumentException("size must be >= 0 and pageSize >= 1");
    }
    _size = size;
    _pageSize = pageSize;
  }

  /**
   * @param fromIndex first element to load (inclusive)
   * @param toIndex end of the range (exclusive)
   * @return exactly toIndex - fromIndex elements
   */
  protected abstract List<E> load(int fromIndex, int toIndex);

  @Override
  public E get(int index)
  {
    if (index < 0 || index >= _size)
    {
      throw new IndexOutOfBoundsException("Index " + index + ", size " + _size);
    }
    // Example: size 45, page size 20, index 43 is page 2. That loads range 40-45 (5 elements) and
    // returns element 3 of it.
    int page = index / _pageSize;
    List<E> elements = _pages.get(page);
    if (elements == null)
    {
      int from = page * _pageSize;
      int to = Math.min(_size, from + _pageSize);
      elements = load(from, to);
      // A load of the wrong length would make index % _pageSize point at the wrong element or past
      // the end, so it is rejected here.
      if (elements.size() != to - from)
      {
        throw new IllegalStateException("Loaded " + elements.size() + " elements for range " + from + "-" + to);
      }
      _pages.put(page, elements);
    }
    return elements.get(index % _pageSize);
  }

  @Override
  public int size()
  {
    return _size;
  }
}
