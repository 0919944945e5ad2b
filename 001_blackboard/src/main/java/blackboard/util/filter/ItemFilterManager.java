package blackboard.util.filter;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;
import java.util.List;

/**
 * Applies the {@link ItemFilter}s registered at an extension point to a list of items.
 */
public final class ItemFilterManager
{
  private ItemFilterManager()
  {
  }

  /**
   * Runs the items through every filter registered at the extension point, in registration
   * order; with no filter registered the list is returned unchanged.
   *
   * @param extensionPoint id of the extension point, e.g. "blackboard.platform.contentHandlerFilter"
   */
  @SuppressWarnings("unchecked")
  public static <T> List<T> filterItems(String extensionPoint, List<T> items)
  {
    // The unchecked cast means each registered extension must be an ItemFilter; one of another
    // type fails with ClassCastException when the loop reaches it.
    Collection<ItemFilter<T>> filters = (Collection<ItemFilter<T>>) (Collection<?>) ExtensionRegistryFactory.getInstance()
        .getExtensions(extensionPoint);
    List<T> result = items;
    // Each filter gets the previous filter's result, so the order of registration changes the
    // outcome.
    for (ItemFilter<T> filter : filters)
    {
      // A null input list is returned without calling any filter; a filter that returns null ends
      // the chain, and null is returned.
      if (result == null)
      {
        break;
      }
      result = filter.filterItems(result);
    }
    return result;
  }
}
