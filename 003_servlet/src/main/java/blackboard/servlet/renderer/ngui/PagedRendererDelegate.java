package blackboard.servlet.renderer.ngui;

import blackboard.servlet.helper.BaseListHelper;
import blackboard.servlet.helper.PagedListHelper;

/**
 * A list tag whose paging controls are rendered for it (by the list options): it gives the paging
 * state and the list's URL.
 */
public interface PagedRendererDelegate
{
  /**
   * @return the paging of the list, or null when it is not paged
   */
  PagedListHelper getPagedListHelper();

  /**
   * @return the list page's URL with the current paging and sorting, or null
   */
  String getListUrl();

  /**
   * @return the helper holding the list's rows, or null when the tag renders its items itself
   */
  BaseListHelper getListHelper();

  /**
   * @return true when the page size is capped (no "show all" beyond the limit)
   */
  boolean isLimitMaxNumOfItems();
}
