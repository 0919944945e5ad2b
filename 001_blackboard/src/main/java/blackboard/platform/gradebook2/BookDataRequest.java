package blackboard.platform.gradebook2;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;

import java.util.List;
import java.util.function.Predicate;

/**
 * Utility class for requesting various gradebook data from a book.
 */
public class BookDataRequest
{
  /**
   * The only request type so far; a null requestType means no special request type.
   */
  public enum Type
  {
  /**
   * get gradebook column list and student membership list.
   */
  STUDENT_MEMBERSHIP_LIST_AND_COLUMN_LIST
  }
  
  private Id _courseId = null;
  private Id _gradingPeriodId = null;
  private long _bookVersionNumber = 0;
  private Id _itemId = null;
  private boolean _showComments = false;
  private boolean _includeGrades = true;  // by default, send grades
  private Id _studentId = null;
  private Id _customViewId = null;
  private boolean _forGradesOnly = false;
  
  private boolean _includeItemStat = false;
  
  // indicates that the grades are expected to be fully recalculated
  private boolean _hasRequiredFullCalculation = false;
  
  private boolean _forColumnsOnly = false;
  
  private CourseMembership _courseMembership = null;
  private List<Id> _studentMembershipIds = null;
  private List<Id> _columnIds = null;
  
  private Type requestType = null;
  
  /**
   * Default true
   * 
   * @see BookDataRequest#setForPosted(boolean)
   */
  private boolean _forPosted = true;
  
  private boolean _includeInstructorFeedback = false;
  
  /**
   * Starts as an always-true filter, so every cumulative formula applies until a filter is added.
   */
  private Predicate<CumulativeGradingFormula> _formulaPredicate = (formula)->{ return true; };

  
  public boolean isHasRequiredFullCalculation()
  {
    return _hasRequiredFullCalculation;
  }

  public void setHasRequiredFullCalculation(boolean hasRequiredFullCalculation)
  {
    _hasRequiredFullCalculation = hasRequiredFullCalculation;
  }

  public BookDataRequest(Id courseId)
  {
    // A bookVersionNumber of 0 is the default version.
    this(null, courseId, 0);
  }

  /**
   * @param bookVersionNumber May be 0.
   */
  public BookDataRequest(Id courseId, long bookVersionNumber)
  {
    this(null,courseId,bookVersionNumber);
  }
  
  public BookDataRequest(CourseMembership courseMembership)
  {
    // The course id comes from the membership, so a null membership here gives a
    // NullPointerException.
    this(courseMembership, courseMembership.getCourseId(), 0);
  }
  
  public BookDataRequest(CourseMembership courseMembership, Id courseId, long bookVersionNumber)
  {
    _courseMembership = courseMembership;
    _courseId = courseId;
    if (_courseMembership != null)
    {
      // Runs only with assertions enabled. Otherwise a membership from another course is accepted
      // without a check.
      assert(_courseMembership.getCourseId().equals(_courseId));
    }
    _bookVersionNumber = bookVersionNumber;
  }
  
  /**
   * The default is 0.
   */
  public long getBookVersionNumber()
  {
    return _bookVersionNumber;
  }

  public void setBookVersionNumber(long bookVersionNumber)
  {
    _bookVersionNumber = bookVersionNumber;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public boolean isForGradesOnly()
  {
    return _forGradesOnly;
  }

  public void setForGradesOnly(boolean forGradesOnly)
  {
    _forGradesOnly = forGradesOnly;
  }

  public Id getGradingPeriodId()
  {
    return _gradingPeriodId;
  }

  public void setGradingPeriodId(Id gradingPeriodId)
  {
    _gradingPeriodId = gradingPeriodId;
  }

  public boolean isIncludeGrades()
  {
    return _includeGrades;
  }

  public void setIncludeGrades(boolean includeGrades)
  {
    _includeGrades = includeGrades;
  }

  public boolean isIncludeInstructorFeedback()
  {
    return _includeInstructorFeedback;
  }

  public void setIncludeInstructorFeedback(boolean includeInstructorFeedback)
  {
    _includeInstructorFeedback = includeInstructorFeedback;
  }

  public Id getItemId()
  {
    return _itemId;
  }

  public void setItemId(Id itemId)
  {
    _itemId = itemId;
  }

  public boolean isShowComments()
  {
    return _showComments;
  }

  public void setShowComments(boolean showComments)
  {
    _showComments = showComments;
  }

  public Id getStudentId()
  {
    return _studentId;
  }

  public void setStudentId(Id studentId)
  {
    _studentId = studentId;
  }

  public Id getCustomViewId()
  {
    return _customViewId;
  }

  public void setCustomViewId(Id customViewId)
  {
    _customViewId = customViewId;
  }

  public boolean isIncludeItemStat()
  {
    return _includeItemStat;
  }

  public void setIncludeItemStat(boolean includeItemStat)
  {
    _includeItemStat = includeItemStat;
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("gb request [");
    if (_courseId != null)
    {
      sb.append(" courseId: " + _courseId);
    }
    if (_studentId != null)
    {
      sb.append(" studentId: " + _studentId);
    }
    if (_itemId != null)
    {
      sb.append(" itemId: " + _itemId);
    }
    // Version and the item stat flag are always printed; the ids are printed only when set.
    sb.append(" version: " + _bookVersionNumber);
    sb.append(" include stat: " + _includeItemStat);
    if (_forColumnsOnly)
    {
      sb.append(" for columns only ");
    }
    
    sb.append("]");
    return sb.toString();
  }

  public void setForColumnsOnly(boolean forColumnsOnly)
  {
    _forColumnsOnly = forColumnsOnly;
    // Columns-only turns off grades, stats and comments. Setting it to false does not turn them
    // back on, and later setters can turn them on again.
    if (_forColumnsOnly)
    {
      // we don't need to calculate any grades!
      _includeGrades = false;
      _includeItemStat = false;
      _showComments = false;
    }
  }
  
  public boolean isForColumnsOnly()
  {
    return _forColumnsOnly;
  }

  public CourseMembership getCourseMembership()
  {
    return _courseMembership;
  }

  public void setCourseMembership(CourseMembership courseMembership)
  {
    _courseMembership = courseMembership;
  }

  public List<Id> getStudentMembershipIds()
  {
    return _studentMembershipIds;
  }

  public void setStudentMembershipIds(List<Id> studentMembershipIds)
  {
    _studentMembershipIds = studentMembershipIds;
  }

  public List<Id> getColumnIds()
  {
    return _columnIds;
  }

  public void setColumnIds(List<Id> columnIds)
  {
    _columnIds = columnIds;
  }

  public Type getRequestType()
  {
    return requestType;
  }

  public void setRequestType(Type requestType)
  {
    this.requestType = requestType;
  }

  public boolean isForPosted()
  {
    return _forPosted;
  }

  /**
   * If set to {@code false}, then non-posted grades may be displayed.
   */
  public void setForPosted(boolean forPosted)
  {
    this._forPosted = forPosted;
  }
  
  /**
   * Sets a predicate for eliminating a formula for use when applying cumulative grading.
   * 
   * The predicate is applied via a logical AND to any existing filters.
   * 
   * If you do not specify a filter, then all cumulative formulas are applied.
   * 
   * @param predicate Predicate for fine-tuning cumulative grading. Cannot be {@code null}.
   */
  public void setFormulaFilterForCumulativeGrading(Predicate<CumulativeGradingFormula> predicate)
  {
    // Filters add up: each call is combined by AND with the earlier ones, and there is no way to
    // remove a filter. A null predicate throws a NullPointerException here.
    _formulaPredicate = _formulaPredicate.and(predicate);
  }
  
  /**
   * Gets the current predicate for conditionally applying cumulative grading formulas during column grade calculation.
   * @return Current predicate or an always-true predicate if none has been set.
   */
  public Predicate<CumulativeGradingFormula> getFormulaFilterForCumulativeGrading()
  {
    return _formulaPredicate;
  }
}
