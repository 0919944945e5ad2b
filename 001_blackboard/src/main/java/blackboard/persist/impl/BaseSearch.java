package blackboard.persist.impl;

/**
 * Base of the searches: a search holds its paged query, which a loader runs.
 */
public abstract class BaseSearch
{
  protected PagedUnmarshallSelectQuery _query;

  /**
   * @return the number of rows the search matches, ignoring paging
   */
  protected int getTotalCount()
  {
    // Throws NullPointerException unless a subclass has set _query.
    return _query.getTotalCount();
  }
}
