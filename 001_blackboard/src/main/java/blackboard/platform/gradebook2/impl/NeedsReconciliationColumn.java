package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;

import java.util.Calendar;

/**
 * A delegated-grading column with attempts whose staged grades wait to be reconciled.
 */
public class NeedsReconciliationColumn
{
  private final Id _gradableItemId;
  private final String _title;
  private final Calendar _dueDate;
  private final long _numToReconcile;

  /**
   * Values are stored as given. The due date Calendar is returned as the same instance, not a
   * copy.
   */
  public NeedsReconciliationColumn(Id gradableItemId, String title, Calendar dueDate, long numToReconcile)
  {
    _gradableItemId = gradableItemId;
    _title = title;
    _dueDate = dueDate;
    _numToReconcile = numToReconcile;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public String getTitle()
  {
    return _title;
  }

  public Calendar getDueDate()
  {
    return _dueDate;
  }

  /**
   * @return the number of attempts waiting for reconciliation
   */
  public long getNumToReconcile()
  {
    return _numToReconcile;
  }
}
