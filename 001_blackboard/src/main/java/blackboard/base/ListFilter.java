package blackboard.base;

/**
 * Decides which elements of a list pass. Subclasses implement {@link #passesFilter(Object)};
 * callers ask {@link #passesFilters(Object)}.
 */
public abstract class ListFilter
{
  /** A filter that every element passes. */
  public static final ListFilter NOOP = new ListFilter()
  {
    @Override
    protected boolean passesFilter(Object listElement)
    {
      // Passes every element, null included.
      return true;
    }
  };

  /**
   * How a {@link GenericFieldFilter} compares a field with its target value.
   */
  public enum Comparison
  {
    EQUALS, NOT_EQUALS, LESS_THAN, GREATER_THAN
  }

  /**
   * @return true when the element passes this filter
   */
  protected abstract boolean passesFilter(Object listElement);

  /**
   * @return true when the element passes the filter
   */
  public boolean passesFilters(Object listElement)
  {
    // The single entry point callers such as BbList and FilteringIterator use; subclasses override
    // passesFilter, not this.
    return passesFilter(listElement);
  }
}
