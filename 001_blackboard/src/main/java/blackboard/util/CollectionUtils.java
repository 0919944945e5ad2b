package blackboard.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Null-safe checks and helpers for collections and maps.
 */
public final class CollectionUtils
{
  private CollectionUtils()
  {
  }

  /**
   * @return true when the collection is null or has no elements
   */
  public static boolean isEmpty(Collection<?> collection)
  {
    return collection == null || collection.isEmpty();
  }

  /**
   * @return true when the map is null or has no entries
   */
  public static boolean isEmpty(Map<?, ?> map)
  {
    return map == null || map.isEmpty();
  }

  /**
   * @return true when the collection has at least one element
   */
  public static boolean notEmpty(Collection<?> collection)
  {
    return !isEmpty(collection);
  }

  /**
   * @return true when the map has at least one entry
   */
  public static boolean notEmpty(Map<?, ?> map)
  {
    return !isEmpty(map);
  }

  /**
   * Same as {@link #notEmpty(Collection)}.
   */
  public static boolean isNotEmpty(Collection<?> collection)
  {
    return notEmpty(collection);
  }

  /**
   * Same as {@link #notEmpty(Map)}.
   */
  public static boolean isNotEmpty(Map<?, ?> map)
  {
    return notEmpty(map);
  }

  /**
   * Splits a list into consecutive sub-lists of at most groupSize elements (the last may be
   * shorter), keeping the order. The sub-lists are copies. A group size of 0 or less means no
   * limit, as a database without an IN-list limit reports it (see
   * BbDatabase.getMaximumNumberOfBindingParameters): the whole list is one group.
   */
  public static <T> List<List<T>> splitListIntoGroups(List<T> list, int groupSize)
  {
    List<List<T>> groups = new ArrayList<>();
    // A null list gives an empty list of groups, never null.
    if (list == null)
    {
      return groups;
    }
    if (groupSize <= 0)
    {
      // With no limit, a list of 5 gives one group of 5. An empty list gives no groups at all, not
      // one empty group.
      if (!list.isEmpty())
      {
        groups.add(new ArrayList<>(list));
      }
      return groups;
    }
    // For example, five elements with group size 2 give [a, b], [c, d], [e].
    for (int start = 0; start < list.size(); start += groupSize)
    {
      // The groups are copied because subList is a view. They stay unchanged if the list changes
      // later.
      groups.add(new ArrayList<>(list.subList(start, Math.min(start + groupSize, list.size()))));
    }
    return groups;
  }
}
