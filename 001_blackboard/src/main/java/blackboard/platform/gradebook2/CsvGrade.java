package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.platform.rest.receipt.LocalizableMessage;

import java.math.BigDecimal;

/**
 * Data structure used for grade data parsed from a CSV file.
 */
public class CsvGrade {

  /**
   * The attempt score text in BigDecimal form.
   */
  private BigDecimal _attemptScoreBD;

  /**
   * The user name of the student.
   */
  private String _userName;

  /**
   * The course user id for the student.
   */
  private Id _courseUserId;

  /**
   * The FormattedText instructor comments.
   */
  private FormattedText _instructorComments;

  /**
   * The formatted text feedback to a student.
   */
  private FormattedText _studentFeedbackComment;

  /**
   * This is used to indicate that there was a Column for the grade in the CSV file, but the score value was empty.
   */
  private boolean _nullWithAttempts = false;

  /**
   * Represents the raw string from the column, used for Letter and Text Grading Schemas.
   */
  private String _textInput;

  /** Represents whether the grade is a valid grade. */
  private boolean _validGrade;

  /** Represents the messages for any erroneous grade. */
  private LocalizableMessage _localizableMessage;

  /** If the grade has changed coming into the service. */
  private boolean _gradeChanged;

  /** If this Grade has been associated with a Performance Indicator Code. */
  private Id _perfCodeId;

  /** The id of the Attempt represented by the CsvGrade. */
  private Id _attemptId;

  /**
   * Indicates whether override is done manually by user or automatic override when update item score from related content.
   */
  private boolean _doOverride;

  /**
   * Initialize sensible defaults.
   */
  public CsvGrade() {
    // A new grade counts as valid until parsing or validation calls setValidGrade(false);
    // everything else starts null or false.
    _validGrade = true;
  }

  /**
   * Returns the attempt score value as a Double type numeric value.
   *
   * @return The attempt score represented as a Double value.
   * @deprecated Use {@link #getAttemptScoreBigDecimal()} instead.
   */
  @Deprecated
  public Double getAttemptScore() {
    BigDecimal bd = getAttemptScoreBigDecimal();
    // A null score stays null rather than becoming 0.0, so callers can still tell an absent score
    // from a zero one.
    return bd == null ? null : bd.doubleValue();
  }

  /**
   * Returns the attempt score value as a BigDecimal type numeric value.
   *
   * @return The attempt score represented as a BigDecimal value.
   */
  public BigDecimal getAttemptScoreBigDecimal() {
    return _attemptScoreBD;
  }

  /**
   * Accepts a {@link Double} value to create the _attemptScoreBD {@link BigDecimal} score value.
   *
   * @param score The attempt score to set.
   * @deprecated Use {@link #setAttemptScore(BigDecimal)} instead.
   */
  @Deprecated
  public void setAttemptScore(Double score) {
    // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 and not the long
    // binary expansion that new BigDecimal(0.1) would give.
    setAttemptScore(score == null ? null : BigDecimal.valueOf(score));
  }

  /**
   * Sets the BigDecimal score value.
   *
   * @param scoreBD The attempt score to set.
   */
  public void setAttemptScore(BigDecimal scoreBD) {
    _attemptScoreBD = scoreBD;
  }

  /**
   * Returns the value of the _textInput variable, which contains the raw content string for Text or Letter grading schemas.
   *
   * @return the value held by _textInput
   */
  public String getTextInput() {
    return _textInput;
  }

  /**
   * Sets the _textInput value, which represents the raw content string for Text or Letter grading schemas.
   *
   * @param textInput a String value to be stored in _textInput
   */
  public void setTextInput(String textInput) {
    _textInput = textInput;
  }

  public String getUserName() {
    return _userName;
  }

  public void setUserName(String userName) {
    _userName = userName;
  }

  public Id getCourseUserId() {
    return _courseUserId;
  }

  public void setCourseUserId(Id courseUserId) {
    _courseUserId = courseUserId;
  }

  public FormattedText getInstructorComments() {
    return _instructorComments;
  }

  public void setInstructorComments(FormattedText comments) {
    _instructorComments = comments;
  }

  public FormattedText getStudentFeedbackComment() {
    return _studentFeedbackComment;
  }

  public void setStudentFeedbackComment(FormattedText feedbackComment) {
    _studentFeedbackComment = feedbackComment;
  }

  /**
   * Create a debug friendly String for printing.
   *
   * @return A debug text representation of the instance.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("CsvGrade:[\n");
    sb.append("\t userName[" + _userName + "]\n");
    if (_attemptScoreBD != null) {
      // toPlainString avoids exponent notation, so a score of 1E+2 prints as 100.
      sb.append("\t attemptScore [" + _attemptScoreBD.toPlainString() + "] ]");
    }
    if (_textInput != null) {
      // The score and text lines are each added only when set, so a grade with neither prints just
      // the user name.
      sb.append("\t textInput [" + _textInput + "] ]");
    }
    return sb.toString();
  }

  /**
   * A flag indicating that the associated CsvColumn had a blank value (this is different from a "null").
   *
   * @param nullWithAttempts the boolean value to assign to _nullWithAttempts.
   */
  public void setNullWithAttempts(boolean nullWithAttempts) {
    // This means the column was present but its cell was blank, which is not the same as an unset
    // score.
    _nullWithAttempts = nullWithAttempts;
  }

  /**
   * Returns the raw value of _nullWithAttempts instance variable.
   *
   * @return the boolean value of _nullWithAttempts
   */
  public boolean isNullWithAttempts() {
    return _nullWithAttempts;
  }

  /**
   * Return attempt ID associated with the CsvGrade.
   *
   * @return the id of the attempt.
   */
  public Id getAttemptId() {
    return _attemptId;
  }

  /**
   * @param attemptId the id to set
   */
  public void setAttemptId(Id attemptId) {
    _attemptId = attemptId;
  }

  /**
   * Get the doOverride.
   *
   * @return Indicates whether override is done manually by user or automatic override when update item score from related content.
   */
  public boolean isDoOverride() {
    return _doOverride;
  }

  /**
   * Set the doOverride.
   *
   * @param doOverride Value indicating whether override is done manually by user or automatic override when update item score from
   *        related content.
   */
  public void setDoOverride(boolean doOverride) {
    this._doOverride = doOverride;
  }

  /**
   * @return the localizableMessage
   */
  public LocalizableMessage getMessage() {
    return _localizableMessage;
  }

  /**
   * @param message the localizableMessage to set
   */
  public void setMessage(LocalizableMessage message) {
    _localizableMessage = message;
  }

  /**
   * @return the validGrade
   */
  public boolean isValidGrade() {
    return _validGrade;
  }

  /**
   * @param validGrade the validGrade to set
   */
  public void setValidGrade(boolean validGrade) {
    _validGrade = validGrade;
  }

  /**
   * @return the gradeChanged
   */
  public boolean isGradeChanged() {
    return _gradeChanged;
  }

  /**
   * @param gradeChanged the gradeChanged to set
   */
  public void setGradeChanged(boolean gradeChanged) {
    this._gradeChanged = gradeChanged;
  }

  /**
   * @return the perfCodeId
   */
  public Id getPerfCodeId() {
    return _perfCodeId;
  }

  /**
   * @param perfCodeId the perfCodeId to set
   */
  public void setPerfCodeId(Id perfCodeId) {
    this._perfCodeId = perfCodeId;
  }
}
