/*
 * Mutable holder for gradable item values shown in lists: id, title, calculated flag, points
 * possible, due date and score provider handle, with no validation of any of them. Points possible
 * is kept as a BigDecimal, and the deprecated double getter and setter convert to and from it.
 */
package blackboard.platform.gradebook2;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Not an object def. Just a helper class holding gradable item data for display.
 */
public class GradableItemForDisplay
{

  private String _id;
  private String _title;
  private boolean _isCalculated;
  private BigDecimal _pointsPossibleBD;
  private Calendar _dueDate;
  private String _scoreProviderHandle;
  
  
  public String getId()
  {
    return _id;
  }
  
  public void setId (String id)
  {
    this._id = id;
  }

  public String getTitle()
  {
    return _title;
  }
  
  public void setTitle (String title)
  {
    this._title = title;
  }
  
  public boolean isCalculated() 
  {
    return _isCalculated;
  }
  
  public void setCalculated (boolean isCalculated)
  {
    this._isCalculated = isCalculated;
  }

  @Deprecated
  public double getPointsPossible()
  {
    BigDecimal pp = getPointsPossibleBigDecimal();
    // An unset value reads as 0.0, so this getter cannot tell "not set" from a real zero;
    // getPointsPossibleBigDecimal returns null instead.
    return pp == null ? 0.0 : pp.doubleValue();
  }
  
  public BigDecimal getPointsPossibleBigDecimal()
  {
    return _pointsPossibleBD;
  }
  
  /**
   * @deprecated
   */
  @Deprecated
  public void setPointsPossible (double pointsPossible)
  {
    // BigDecimal.valueOf goes through the double's shortest decimal string, so 10.1 is stored as
    // 10.1 rather than its long binary expansion.
    setPointsPossible(BigDecimal.valueOf(pointsPossible));
  }
  
  public void setPointsPossible (BigDecimal pointsPossibleBD)
  {
    this._pointsPossibleBD = pointsPossibleBD;
  }

  public void setDueDate(Calendar dueDate)
  {
    this._dueDate = dueDate;
  
  }
  
  public Calendar getDueDate()
  {
    return this._dueDate;
  }

  public void setScoreProviderHandle(String scoreProviderHandle)
  {
    _scoreProviderHandle = scoreProviderHandle;
  }
  
  /**
   * @return the _scoreProviderHandle
   */
  public String getScoreProviderHandle()
  {
    return _scoreProviderHandle;
  }
  
}
