package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;

/**
 * Thrown when a calculated column depends on itself, directly or through other calculated columns.
 */
public class CyclicDependencyException extends Exception
{
  /**
   * Fixed so serialized forms of this exception stay readable when the class changes.
   */
  private static final long serialVersionUID = 4409374420734961172L;

  private final Id _itemId;

  /**
   * @param itemId the calculated column met a second time on the dependency path
   */
  public CyclicDependencyException(Id itemId)
  {
    // The message carries the column id, so a log line names the column without a call to
    // getItemId().
    super("Cyclic dependency found for calculated column " + itemId);
    _itemId = itemId;
  }

  /**
   * @return the calculated column met a second time on the dependency path
   */
  public Id getItemId()
  {
    return _itemId;
  }
}
