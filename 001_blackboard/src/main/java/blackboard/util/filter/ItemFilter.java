package blackboard.util.filter;

import java.util.List;

/**
 * An extension that narrows a list of items (e.g. the navigation applications or content handlers
 * an administrator may configure). Registered at an extension point and applied by
 * {@link ItemFilterManager}.
 */
public interface ItemFilter<T>
{
  /**
   * @return the items that pass, in their order
   */
  List<T> filterItems(List<T> items);
}
