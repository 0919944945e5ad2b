package blackboard.persist.category;

import blackboard.data.category.BbAdminCategory;

import java.util.Collections;
import java.util.List;

/**
 * One page of categories together with the number of categories that match the search over all
 * pages.
 */
public class CategoryCollection
{
  private final List<? extends BbAdminCategory> _categories;
  private final int _totalCount;

  /**
   * @param categories the categories of this page
   * @param totalCount the number of matching categories without paging
   */
  public CategoryCollection(List<? extends BbAdminCategory> categories, int totalCount)
  {
    // A read-only view of the caller's list, not a copy, so later changes to that list show
    // through. A null list throws NullPointerException.
    _categories = Collections.unmodifiableList(categories);
    // Not checked against the page size; it is normally the larger of the two.
    _totalCount = totalCount;
  }

  public List<? extends BbAdminCategory> getCategories()
  {
    return _categories;
  }

  public int getTotalCount()
  {
    return _totalCount;
  }
}
