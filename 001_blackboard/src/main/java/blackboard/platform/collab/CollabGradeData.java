/*
 * Holds one course user's grade data for a collaboration object and resolves which source each
 * value comes from. A grade detail with a non-null manual grade counts as an override, and then
 * score, grade, feedback and notes come from the grade detail. Otherwise they come from the user's
 * attempt, and are null when there is no attempt. Group grade values are used only when the
 * collaboration object has a group and a group attempt exists. All fields are final and set once
 * by a constructor.
 */
package blackboard.platform.collab;

import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.BaseAttempt;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * Object that holds only the grade data for a single user.
 */
public class CollabGradeData
{
  private final CollabObject _collabObject;
  private final Id _courseUserId;
  private final String _courseUserName;
  private final Id _groupAttemptId;
  private final AttemptDetail _attempt;
  private final AttemptDetail _groupAttempt;
  private final GradeDetail _gradeDetail;
  private final BigDecimal _possiblePointsBD;

  public CollabGradeData(CollabObject co, Id courseUserId, String courseUserName, Id groupAttemptId,
      AttemptDetail attempt, AttemptDetail groupAttempt, GradeDetail gradeDetail, BigDecimal possPointsBD)
  {
    this._collabObject = co;
    this._courseUserId = courseUserId;
    this._courseUserName = courseUserName;
    this._groupAttemptId = groupAttemptId;
    this._attempt = attempt;
    this._groupAttempt = groupAttempt;
    this._gradeDetail = gradeDetail;
    this._possiblePointsBD = possPointsBD;
  }

  /**
   * Copy constructor
   * @param src -- CollabGradeData to be copied into this new object
   */
  public CollabGradeData(CollabGradeData src)
  {
    // Copies references only, so both objects share the same attempt, grade detail and other field
    // objects.
    this._collabObject = src._collabObject;
    this._courseUserId = src._courseUserId;
    this._courseUserName = src._courseUserName;
    this._groupAttemptId = src._groupAttemptId;
    this._attempt = src._attempt;
    this._groupAttempt = src._groupAttempt;
    this._gradeDetail = src._gradeDetail;
    this._possiblePointsBD = src._possiblePointsBD;
  }

  public CollabObject getCollabObject()
  {
    return _collabObject;
  }

  public Id getCourseUserId(){
    return _courseUserId;
  }

  public String getCourseUserName()
  {
    return _courseUserName;
  }

  public Id getGroupAttemptId() {
    return _groupAttemptId;
  }

  /**
   * The grade detail and the attempt may each be null, so these id getters return null instead of
   * dereferencing them.
   */
  public Id getGradeDetailId()
  {
    Id id = null;
    if(_gradeDetail!=null)
      id = _gradeDetail.getId();
    return id;
  }

  public Id getAttemptId()
  {
    Id id = null;
    if(_attempt!=null)
      id = _attempt.getId();
    return id;
  }

  // The following are the get operations that handle draft/override statuses
  //
  public BigDecimal getGradeScore()
  {
    // Like the other getters, treats a non-null manual grade as the override
    // signal.
    if(isGradeOverridden())
      return _gradeDetail.getManualScoreBigDecimal();
    // With no override and no attempt, the score is null rather than zero.
    return _attempt == null ? null : _attempt.getScoreBigDecimal();
  }

  public String getGradePoints()
  {
    String gp = isGradeOverridden() ? _gradeDetail.getManualGrade() : getAttemptGrade();
    try
    {
      if (gp == null) {
        return null;
      }
      return gp;
    }
    catch (Exception e) { }
    return gp;
  }

  private String getAttemptGrade()
  {
    return _attempt == null ? null : _attempt.getGrade();
  }

  private FormattedText getAttemptFeedbackComment()
  {
    return _attempt == null ? null : _attempt.getFeedBackToUser();
  }

  public FormattedText getFeedbackComment()
  {
    if(isGradeOverridden())
      return _gradeDetail.getStudentComments();
    else {
      return getAttemptFeedbackComment();
    }
  }

  private FormattedText getAttemptGradingNotes()
  {
    return null != _attempt ? _attempt.getInstructorNotes() : null;
  }

  public FormattedText getGradingNotes()
  {
    if(isGradeOverridden()) {
      return _gradeDetail.getInstructorComments();
    }
    else {
      return getAttemptGradingNotes();
    }
  }

  public String getGradingDate()
  {
    if(null==_attempt)
      return null;
    // Formats the attempt's last graded time in the current locale's short date and short time
    // style; a missing attempt or a missing graded date yields null.
    Calendar lastGraded = _attempt.getLastGradedDate();
    if (lastGraded != null)
    {
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
        LocaleManagerFactory.getInstance().getLocale().getLocaleObject());
      return df.format(lastGraded.getTime());
    }
    return null;
  }

  public boolean isGroupGradeOverride()
  {
    // False when the collaboration object has no group id or there is no group attempt; otherwise
    // true when the user's attempt has GRADE_FEEDBACK_OVERRIDE status or the grade detail carries
    // a manual grade.
    return ((null==getCollabObject().getGroupId())||(null==_groupAttempt))?false:
      ((null!=_attempt && BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(_attempt.getOverrideStatus()))||isGradeOverridden());
  }

  public boolean isGradeOverridden()
  {
    return _gradeDetail != null && _gradeDetail.getManualGrade() != null;
  }

  public String getManualGradeOverride()
  {
    return (null!=_gradeDetail) ? _gradeDetail.getManualGrade():null;
  }

  public String getGroupGrade()
  {
    // Returns the group attempt's grade only when isGroupGradeOverride holds, which also
    // guarantees that the group attempt is non-null.
    return isGroupGradeOverride()? _groupAttempt.getGrade():null;
  }

  /**
   * Deprecated synonym of getPossiblePointsBigDecimal().
   * The issue with double is that it cannot represent values like 10.00001
   * 100% accurately.
   * @return possible points as a double, or 0 if not set
   */
  @Deprecated
  public double getPossiblePoints()
  {
    BigDecimal pp = getPossiblePointsBigDecimal();
    // A missing possible-points value becomes 0.0 here, so null gives 0 while 10 gives 10.0.
    return (pp == null) ? 0d : pp.doubleValue();
  }

  public BigDecimal getPossiblePointsBigDecimal()
  {
    return _possiblePointsBD;
  }

  public String getPossiblePointsLocaleString()
  {
    return GradeFormat.formatPointsForDisplay(_possiblePointsBD);
  }

  public int getNumGradeHistory()
  {
    // Without a grade detail there is no history, so the count is 0.
    return (null!=_gradeDetail)? _gradeDetail.getNumHistory() : 0;
  }

}
