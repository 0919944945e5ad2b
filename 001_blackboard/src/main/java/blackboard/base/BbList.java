package blackboard.base;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The list type that loaders and data objects return: an ArrayList that may know the class of
 * its elements.
 */
public class BbList<T> extends ArrayList<T>
{
  private static final long serialVersionUID = 1L;

  private final Class<?> _listType;

  public BbList()
  {
    super();
    _listType = null;
  }

  /**
   * @param listType the class of the elements
   */
  public BbList(Class<?> listType)
  {
    super();
    _listType = listType;
  }

  /**
   * A list holding the given elements.
   */
  public BbList(Collection<? extends T> elements)
  {
    super(elements);
    // A list built from a collection has no element class, and so neither do its filtered
    // sub-lists.
    _listType = null;
  }

  /**
   * @return the class of the elements, or null when not given
   */
  public Class<?> getListType()
  {
    return _listType;
  }

  /**
   * @return a new list, of the same element class, with the elements that pass the filter
   */
  public BbList<T> getFilteredSubList(ListFilter filter)
  {
    // The sub-list keeps this list's element class and order and holds the same element objects.
    BbList<T> result = new BbList<>(_listType);
    for (T element : this)
    {
      // The filter must not be null here, unlike in FilteringIterator.
      if (filter.passesFilters(element))
      {
        result.add(element);
      }
    }
    return result;
  }
}
