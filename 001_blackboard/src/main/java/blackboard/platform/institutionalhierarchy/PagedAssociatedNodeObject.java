package blackboard.platform.institutionalhierarchy;

import blackboard.data.Identifiable;

import java.util.List;

/**
 * One page of the objects associated with a node, and how many there are in all.
 *
 * @param <T> type of the objects
 */
public class PagedAssociatedNodeObject<T extends Identifiable>
{
  private final List<AssociatedNodeObject<T>> _objects;
  private final int _totalCount;

  public PagedAssociatedNodeObject(List<AssociatedNodeObject<T>> objects, int totalCount)
  {
    _objects = objects;
    // Counts over all pages, so it can exceed the list size, e.g. 20 objects shown with a total of
    // 45.
    _totalCount = totalCount;
  }

  public List<AssociatedNodeObject<T>> getObjects()
  {
    return _objects;
  }

  /**
   * @return the number of associated objects of the search, over all pages
   */
  public int getTotalCount()
  {
    return _totalCount;
  }
}
