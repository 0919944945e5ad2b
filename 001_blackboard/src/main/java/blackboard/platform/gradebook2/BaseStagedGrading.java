/*
 * Holds one staged grade for an attempt on top of BaseAttempt, adding the grader, a
 * pending-anonymous flag and whether feedback is shown to students, each mapped to a column by
 * annotation. stealAttemptValues moves the grading values of a StageableAttempt into this row and
 * blanks them on the attempt, while restoreStolenValues and copyOverAttempt write this row's
 * values back. setFromExistingRow carries the identity and dates of a row loaded earlier, and
 * updateGradedDates stamps the graded dates. Equality and hash code add the grader and pending
 * flag to BaseAttempt's.
 */
package blackboard.platform.gradebook2;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;

import java.math.BigDecimal;
import java.util.Calendar;

public abstract class BaseStagedGrading extends BaseAttempt
{

  /**
   * Identifies the grader of an attempt.
   */
  @Column(value="grader_user_pk1")
  @RefersTo(User.class)
  protected Id _graderUserId;

  /**
   * Indicates that an anonymous grading is still pending.
   */
  @Column(value="pending_anonymous_ind")
  protected boolean _pendingAnonymous = false;
  
  
  /**
   * Can non-instructor users view the comments?
   */
  @Column(value="show_fb_to_stu_ind")
  protected boolean _showFeedbackToStudent = true;
  

  
  public Id getGraderUserId()
  {
    return _graderUserId;
  }


  public void setGraderUserId(Id graderUserId)
  {
    this._graderUserId = graderUserId;
  }


  public boolean isPendingAnonymous()
  {
    return _pendingAnonymous;
  }


  public void setPendingAnonymous(boolean pendingAnonymous)
  {
    this._pendingAnonymous = pendingAnonymous;
  }


  /**
   * Can non-instructor users view the comments?
   */
  public boolean isShowFeedbackToStudent()
  {
    return _showFeedbackToStudent;
  }


  public void setShowFeedbackToStudent(boolean showFeedbackToStudent)
  {
    this._showFeedbackToStudent = showFeedbackToStudent;
  }

  @Deprecated
  public abstract void setOverride(boolean override);
  
  @Deprecated
  public abstract boolean isOverride();
  
  public abstract OverrideStatus getOverrideStatus();

  public abstract void setOverrideStatus(OverrideStatus overrideStatus);
  
  public abstract Id getRelatedAttemptId();
  
  public abstract void setRelatedAttemptId(Id relatedAttemptId);
  
  /**
   * Each value is copied into this row before it is cleared on the attempt; reversing a pair would
   * copy the blank value. The related attempt id records which attempt the values came from.
   */
  @SuppressWarnings("deprecation") //Override is deprecated...
  public void stealAttemptValues(StageableAttempt attempt)
  {
    setOverrideStatus(attempt.getOverrideStatus());
    attempt.setOverrideStatus(OverrideStatus.NO_OVERRIDE);
    setRelatedAttemptId(attempt.getId());
    setFeedBackToUser(attempt.getFeedBackToUser());
    attempt.setFeedBackToUser(null);
    setInstructorNotes(attempt.getInstructorNotes());
    attempt.setInstructorNotes(null);
    setGrade(attempt.getGrade());
    // The cast selects the String overload of setGrade for the null argument.
    attempt.setGrade((String) null);
    setScore(attempt.getScoreBigDecimal());
    // The attempt's score is reset to zero, not null.
    attempt.setScore(BigDecimal.ZERO);
    setReconciliationMode(attempt.getReconciliationMode());
    attempt.setReconciliationMode(null);
    
    // The status is copied as is; the attempt moves to NEEDS_GRADING only when that status is
    // completed, otherwise it keeps its own status.
    AttemptStatus desiredNewStatus = attempt.getStatus();
    setStatus(desiredNewStatus);
    
    if(desiredNewStatus.isCompleted())
    {
      attempt.setStatus(AttemptStatus.NEEDS_GRADING);
    }
  }
  
  /**
   * Writes this row's values back without clearing them here; unlike copyOverAttempt it leaves the
   * graded-anonymously flag alone.
   */
  @SuppressWarnings("deprecation") //Override is deprecated...
  public void restoreStolenValues(StageableAttempt attempt)
  {
    attempt.setFeedBackToUser(getFeedBackToUser());
    attempt.setInstructorNotes(getInstructorNotes());
    attempt.setGrade(getGrade());
    attempt.setScore(getScoreBigDecimal());
    attempt.setStatus(getStatus());
    attempt.setOverrideStatus(getOverrideStatus());
    attempt.setReconciliationMode(getReconciliationMode());
  }
  
  
  /**
   * Copies grader user id, id and dates from the given row, or sets the 
   * creation date to now if there is no row.
   * 
   * @param existingRow existing row if one has already been loaded or saved before.
   *  
   */
  public void setFromExistingRow(BaseStagedGrading existingRow)
  {
    // With no earlier row only the creation date is set; id, grader and graded dates keep whatever
    // this object already holds.
    if(existingRow == null)
    {
      setCreationDate(Calendar.getInstance());
    }
    else
    {
      setGraderUserId(existingRow.getGraderUserId());
      setId(existingRow.getId());
      setCreationDate(existingRow.getCreationDate());
      setFirstGradedDate(existingRow.getFirstGradedDate());
      setLastGradedDate(existingRow.getLastGradedDate());
    }
    
  }
  
  
  /**
   * The first graded date is set once and then kept, while the last graded date moves on every
   * call: calls at t1 then t2 leave first = t1 and last = t2.
   */
  public void updateGradedDates()
  {  
    Calendar now = Calendar.getInstance();
    if (null == getFirstGradedDate())
    {
      setFirstGradedDate(now);
    }
    setLastGradedDate(now);
  }
  
  
  
  
  /**
   * Copies the grading values of this row to the given attempt.
   */
  public void copyOverAttempt(StageableAttempt attemptDetail)
  {
    attemptDetail.setFeedBackToUser(getFeedBackToUser());
    attemptDetail.setInstructorNotes(getInstructorNotes());
    attemptDetail.setGrade(getGrade());
    attemptDetail.setScore(getScoreBigDecimal());
    attemptDetail.setStatus(getStatus());
    attemptDetail.setOverrideStatus(getOverrideStatus());
    attemptDetail.setReconciliationMode(getReconciliationMode());
    // Only this copy, not restoreStolenValues, carries the graded-anonymously flag.
    attemptDetail.setGradedAnonymously(isGradedAnonymously());
  }
  

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((_graderUserId == null) ? 0 : _graderUserId.hashCode());
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    // _showFeedbackToStudent is left out here and in equals, which keeps the two consistent.
    result = prime * result + (_pendingAnonymous ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!super.equals(obj))
    {
      return false;
    }
    // Exact class match, so instances of two different subclasses never compare equal even with
    // the same field values.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    BaseStagedGrading other = (BaseStagedGrading) obj;
    if (_graderUserId == null)
    {
      if (other._graderUserId != null)
      {
        return false;
      }
    }
    else if (!_graderUserId.equals(other._graderUserId))
    {
      return false;
    }
    if (_pendingAnonymous != other._pendingAnonymous)
    {
      return false;
    }
    return true;
  }

}
