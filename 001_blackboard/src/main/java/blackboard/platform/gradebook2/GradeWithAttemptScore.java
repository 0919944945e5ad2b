package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.PrimaryKey;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.impl.GradeDAO;
import blackboard.platform.gradebook2.performancecode.PerformanceCode;
import blackboard.platform.gradebook2.performancecode.PerformanceCodeManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

/**
 * Represents the effective score and grade for a given cell in the grade center
 * calculated or overridden values
 */

@Table("gb2_score_and_attempt_vw")
public class GradeWithAttemptScore extends AbstractIdentifiable implements GradeInfo
{
  public static final DataType DATA_TYPE = new DataType(GradeWithAttemptScore.class);

  @Column("book_pk1")
  @PrimaryKey
  private Id _bookPk1; // aka course id

  @Column("gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;

  @RefersTo(GradingPeriod.class)
  @Column("grading_term_pk1")
  private Id _gradingPeriodId;

  @Column("course_users_pk1")
  @RefersTo(CourseUserInformation.class)
  private Id _courseUserId;

  @Column("attempt_pk1")
  @RefersTo(AttemptDetail.class)
  private Id _attemptId;

  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;

  @Column("override_ind")
  private BaseAttempt.OverrideStatus _groupAttemptOverride;

  @Column("status")
  private String _status;

  @Column("attempt_status")
  private Integer _attemptStatus;

  @Column("attempt_score")
  private BigDecimal _attemptScoreBD;

  @Column(value = "attempt_grade", multiByte = true)
  private String _attemptGrade;

  @Column("last_attempt_date")
  private Calendar _lastAttemptDate;

  @Column("last_graded_date")
  private Calendar _lastGradedDate;

  @Column("last_override_date")
  private Calendar _overrideDate;

  @Column("manual_score")
  private BigDecimal _manualScoreBD;

  @Column("pending_manual_score")
  private BigDecimal _pendingManualScoreBD;
  
  private BigDecimal _pointsPossibleBD;

  @Column( value="manual_grade" , multiByte= true)
  private String _manualGrade;

  @Column(value="pending_manual_grade" , multiByte= true)
  private String _pendingManualGrade;

  @Column("version")
  private RowVersion _version;

  @Column(value = { "comments","g_notes_format_type" } , lob = true)
  private FormattedText _instructorComments;

  @Column("attempt_feedback_public_ind")
  private Boolean _attemptFeedbackPublic;

  @Column(value={"attempt_feedback","a_feedback_format_type"}, lob=true)
  private FormattedText _attemptFeedback;

  @Column(value={"attempt_notes","a_notes_format_type"}, lob=true)
  private FormattedText _attemptNotes;

  @Column(value = { "for_student_comments" , "g_feedback_format_type" } , lob=true)
  private FormattedText _studentFeedbackComment;

  @Column("exempt_ind")
  private boolean _exempt;

  @Column("excluded_ind")
  private boolean _excluded = false;

  @Column("exempt_attempt_ind")
  private boolean _hasExemptAttempt = false;

  @Column("num_attempts")
  private String _numAttempts;

  @Column("graded_anonymously_ind")
  private Boolean _gradedAnonymously = false;
  
  @Column("show_staged_feedback")
  private ShowStagedFeedbackMode _showStagedFeedbackMode = ShowStagedFeedbackMode.SHOW_ALL;

  @Column("ready_to_post_ind")
  private Boolean _readyToPost = false;

  @RefersTo(PerformanceCode.class)
  @Column(value = {"perf_code_pk1"} )
  private Id _perfCodeId;

  @Column("automatic_zero")
  private Boolean _automaticZero;

  /**
   * The gradable item bound to this grade
   */
  private GradableItem _gradableItem;

  /**
   * Indicates if the user is allowed to grade this column
   */
  private boolean _canGrade = true;
  
  /**
   * Identifies if the grade score data has been corrupted forcing the row to
   * be pulled back in a null grade state.
   */
  private Boolean _isCorrupt = false;

  private Boolean _isAnonymousGrading = false;

  /**
   * Holds the status of the grade
   */
  private AttemptStatus _gradeAttemptStatus;

  private boolean _gradeAttemptStatusIsSet = false;

  public boolean isHasExemptAttempt()
  {
    return _hasExemptAttempt;
  }

  /**
   * Clears out the grade score data which forces the grade state to represent
   * a null grade.  This should only be called if the grade's schema data has
   * been corrupted or the grade data should be wiped out for some other reason.
   */
  public void removeGradeScoreData()
  {
    // Clears text and scores but leaves the manual score, performance code and attempt id, so
    // isNullGrade and getInternalScoreValue can still see them.
    _attemptGrade = null;
    _attemptScoreBD = null;
    _pendingManualGrade = null;
    _manualGrade = null;
    _pendingManualScoreBD = null;
    return;
  }
  
  public void setHasExemptAttempt(boolean hasExemptAttempt)
  {
    _hasExemptAttempt = hasExemptAttempt;
  }

  public GradeWithAttemptScore()
  {
    super();
  }

  public Id getBookPk1()
  {
    return _bookPk1;
  }

  public void setBookPk1(Id pk1)
  {
    _bookPk1 = pk1;
  }

  public Id getGradingPeriodId()
  {
    return _gradingPeriodId;
  }

  public void setGradingPeriod(Id gradingPeriodId)
  {
    _gradingPeriodId = gradingPeriodId;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  public Id getCourseUserId()
  {
    return _courseUserId;

  }

  public void setCourseUserId(Id rowId)
  {
    _courseUserId = rowId;

  }


  /**
   * get the override value
   */
  @Deprecated // uses Doubles instead of BigDecimals
  public Double getManualScore()
  {
    return (_manualScoreBD == null) ? null : _manualScoreBD.doubleValue();
  }

  /**
   * gets the override value as a BigDecimal
   */
  public BigDecimal getManualScoreBigDecimal()
  {
    return _manualScoreBD;
  }
  
  /**
   * set the Override value
   */
  @Deprecated // Uses Doubles intead of BigDecimals - WARNING precision may be lost
  public void setManualScore(Double originalValue)
  {
    // BigDecimal.valueOf goes through the double's decimal string form, so the result carries the
    // double's approximation before it is rescaled.
    setManualScore( (originalValue == null ? null : BigDecimal.valueOf( originalValue ) ) );
  }

  /**
   * set the Override value using a BigDecimal
   */
  public void setManualScore(BigDecimal originalValueBD)
  {
    // Every score setter normalises to 15 decimal places with the shared grade rounding mode, so
    // values compare and print consistently; null is stored as null.
    if( ( originalValueBD != null ) )
      originalValueBD = originalValueBD.setScale( 15, GradeFormat.ROUNDING_MODE);
      
    _manualScoreBD = originalValueBD;
  }

  /**
   * get the pending override value
   */
  @Deprecated  // uses Doubles instead of BigDecimals
  public Double getPendingManualScore()
  {
    return (_pendingManualScoreBD == null) ? null : _pendingManualScoreBD.doubleValue();
  }

  /**
   * gets the pending override value as a BigDecimal
   */
  public BigDecimal getPendingManualScoreBigDecimal()
  {
    return _pendingManualScoreBD;
  }
  
  /**
   * set the pending Override value
   */
  @Deprecated // Uses Doubles intead of BigDecimals - WARNING precision may be lost
  public void setPendingManualScore(Double pendingManualScore)
  {
    setPendingManualScore( pendingManualScore == null ? null : BigDecimal.valueOf(pendingManualScore));
  }

  /**
   * set the pending Override value as a BigDecimal
   */
  public void setPendingManualScore(BigDecimal pendingManualScoreBD)
  {
    if( ( pendingManualScoreBD != null ) )
      pendingManualScoreBD = pendingManualScoreBD.setScale( 15, GradeFormat.ROUNDING_MODE);
    
    _pendingManualScoreBD = pendingManualScoreBD;
  }

  /**
   * get the overridden value
   */
  public String getManualGrade()
  {
    return _manualGrade;
  }

  /**
   * set the overridden value
   */
  public void setManualGrade(String overRiddenValue)
  {
    _manualGrade = overRiddenValue;
  }

  /**
   * get the pending override value
   */
  public String getPendingManualGrade()
  {
    return _pendingManualGrade;
  }

  /**
   * set the pending Override value
   */
  public void setPendingManualGrade(String pendingManualGrade)
  {
    _pendingManualGrade = pendingManualGrade;
  }


  /**
   * get the Attempt score value
   */
  @Deprecated // uses Doubles instead of BigDecimals - WARNING: precision may be lost
  public Double getAttemptScore()
  {
    return (_attemptScoreBD == null) ? null : _attemptScoreBD.doubleValue();
  }

  /**
   * get the Attempt score value as a BigDecimal
   */
  public BigDecimal getAttemptScoreBigDecimal()
  {
    return _attemptScoreBD;
  }
  
  /**
   * set the Attempt score value
   */
  @Deprecated // uses Doubles instead of BigDecimals - WARNING precision may be lost
  public void setAttemptScore(Double score)
  {
    setAttemptScoreBigDecimal( score == null ? null : BigDecimal.valueOf(score));
  }
  
  /**
   * set the Attempt score value as a BigDecimal
   */
  public void setAttemptScoreBigDecimal(BigDecimal scoreBD)
  {
    if (scoreBD != null)
    {
      scoreBD = scoreBD.setScale(15, GradeFormat.ROUNDING_MODE);
    }
    _attemptScoreBD = scoreBD;
  }

  /**
   * get the Attempt Status
   */
  public String getStatus()
  {
    return _status;
  }

  /**
   * Set the Attempt Status
   */
  public void setStatus(String status)
  {
    _status = status;
  }

  public Integer getAttemptStatus()
  {
    return _attemptStatus;
  }

  public void setAttemptStatus( Integer attemptStatus )
  {
    _attemptStatus = attemptStatus;
  }

  /**
   * Loads the grade status from the database if it has not been set yet.
   */
  @Override
  public AttemptStatus getGradeAttemptStatus()
  {
    // The flag, not a null check, marks the status as loaded, so a lookup that legitimately
    // returns null is cached and not repeated; a persistence failure leaves the flag false so the
    // next call queries again.
    if ( !_gradeAttemptStatusIsSet )
    {
      try
      {
        this.setGradeAttemptStatus(GradeDAO.get().getGradeAttemptStatus(_gradableItemId,  _courseUserId));
      }
      catch ( PersistenceRuntimeException e)
      {
        // do nothing leaving _gradeAttemptStatus null
        // so the lookup is tried again on the next call.
      }
    }

    return _gradeAttemptStatus;
  }

  /**
   * Also marks the status as loaded, so a null passed here suppresses the database lookup in
   * getGradeAttemptStatus.
   */
  public void setGradeAttemptStatus(AttemptStatus attemptStatus )
  {
    _gradeAttemptStatus = attemptStatus;
    _gradeAttemptStatusIsSet = true;
  }

  public long getVersion()
  {
    // Zero stands for a row whose version was never loaded.
    if (_version == null)
      return 0;
    return _version.getValue();
  }

  /**
   * A null version is rejected, while getVersion reports zero for a version never set.
   */
  public void setVersion(RowVersion version)
  {
    if (version == null)
    {
      throw new IllegalArgumentException();
    }

    _version = version;
  }

  public DisplayGrade getDisplayGrade( GradableItem gradableItem )
  {
    return DisplayGrade.newInstance( this, gradableItem );
  }

  /**
   * Retrieve score value, taking into account any overridden values.
   * Cases are as follow:
   *
   * 1. A manual override value is present (manualGrade != null)
   *    - Returns the manual override value (manualScore)
   * 2. Pending grades are included and a pending manual grade is present (pendingManualGrade != null)
   *    - Returns the pending manual override value (pendingManualScore)
   * 3. Otherwise
   *    - Returns the attempt score value (attemptScore), possibly null
   *
   * To get the raw attempt score regardless of overrides, use getAttemptScore
   * instead.
   */
  @Deprecated  // Uses Double instead of BigDecimal - WARNING: Precision may be lost
  public Double getScoreValue(boolean includePendingManualGrades)
  {
    BigDecimal intVal = getInternalScoreValue(includePendingManualGrades);
    return intVal == null ? null : intVal.doubleValue();
  }

  /**
   * Retrieve score value as a BD, taking into account any overridden values.
   * Cases are as follow:
   *
   * 1. A manual override value is present (manualGrade != null)
   *    - Returns the manual override value (manualScore)
   * 2. Pending grades are included and a pending manual grade is present (pendingManualGrade != null)
   *    - Returns the pending manual override value (pendingManualScore)
   * 3. Otherwise
   *    - Returns the attempt score value (attemptScore), possibly null
   *
   * To get the raw attempt score regardless of overrides, use getAttemptScore
   * instead.
   */
  public BigDecimal getScoreValueBigDecimal(boolean includePendingManualGrades)
  {
    return getInternalScoreValue(includePendingManualGrades);
  }

  /**
   * Retrieve score value, taking into account any overridden values.
   * Cases are as follow:
   *
   * 1. A manual override value is present (manualGrade != null)
   *    - Returns the manual override value (manualScore)
   * 2. Otherwise
   *    - Returns the attempt score value (attemptScore), possibly null
   *
   * To get the raw attempt score regardless of overrides, use getAttemptScore
   * instead.
   */
  @Deprecated  // Uses Double instead of BigDecimal - WARNING Precision may be lost
  public Double getScoreValue()
  {
    BigDecimal bd = this.getScoreValueBigDecimal();
    return (bd == null) ? null : bd.doubleValue();
  }

  /**
   * Retrieve score value, taking into account any overridden values.
   * Cases are as follow:
   *
   * 1. A manual override value is present (manualGrade != null)
   *    - Returns the manual override value (manualScore)
   * 2. Otherwise
   *    - Returns the attempt score value (attemptScore), possibly null
   *
   * To get the raw attempt score regardless of overrides, use getAttemptScore
   * instead.
   */
  public BigDecimal getScoreValueBigDecimal()
  {
    return getInternalScoreValue(false);
  }

  private BigDecimal getInternalScoreValue(boolean includePendingManualGrades)
  {
    // The manual grade text, not the manual score, decides whether the override applies; a manual
    // grade with a null score returns null rather than falling back to the attempt score.
    if (_manualGrade != null)
    {
      // Normalises the stored score to 15 decimal places in place, matching the scale the setters
      // apply.
      if( _manualScoreBD != null )
        _manualScoreBD = _manualScoreBD.setScale( 15, GradeFormat.ROUNDING_MODE);
      
      return _manualScoreBD;
    }

    // A pending manual score is used only when the caller asks for it and a pending manual grade
    // text exists.
    if (includePendingManualGrades && hasPendingManualGrade()) return _pendingManualScoreBD;

    return _attemptScoreBD;
  }

  public boolean hasPendingManualGrade()
  {
    return _pendingManualGrade != null;
  }

  /**
   * Retrieve text value, taking into account any overridden values.
   */
  public String getTextValue()
  {
    if (_manualGrade != null)
    {
      return _manualGrade;
    }

    if (_attemptGrade != null)
    {
      return _attemptGrade;
    }

    return "";
  }

  /**
   * Get grade's formatted value as defined by the grading schema.  If the schema is not a text type,
   * scored values are formatted according to its formatting string else text values are returned.
   */
  public String getSchemaValue()
  {
    BigDecimal scoreValueBD = getScoreValueBigDecimal();
    return getSchemaValue( scoreValueBD );
  }
  
  /**
   * Get grade's formatted value as defined by the grading schema.  If the schema is not a text type,
   * scored values are formatted according to its formatting string else text values are returned.
   */
  public String getSchemaValue(boolean includePendingManualGrades)
  {
    BigDecimal scoreValueBD = getScoreValueBigDecimal(includePendingManualGrades);
    return getSchemaValue( scoreValueBD );
  }
  
  /**
   * Get grade's formatted value as defined by the grading schema.  If the schema is not a text type,
   * scored values are formatted according to its formatting string else text values are returned.  If
   * there is no scored value then text value is returned.
   */
  public String getSchemaValue(BigDecimal scoreValueBD)
  {
    GradableItem item = this.getGradableItem();
    if( item == null )
    {
      String msg = "A gradable item instance needs to be bound to this object first";
      throw new IllegalStateException( msg );
    }

    GradingSchema gradingSchema = item.loadGradingSchema();
    if( gradingSchema == null )
    {
      String msg = "A grading schema instance needs to be bound to gradable item first";
      throw new IllegalStateException( msg );
    }

    BigDecimal pointsPossibleBD = this.getPointsPossibleBigDecimal();
    
    // A null score or a text schema falls back to the text value, which is the manual grade, then
    // the attempt grade, then an empty string.
    if( ( scoreValueBD == null) || ( gradingSchema.getScaleType() == BaseGradingSchema.Type.TEXT ) )
    {
      String textVal = this.getTextValue();

      if( gradingSchema.getScaleType() == BaseGradingSchema.Type.TEXT )
      {
        return textVal;
      }

      // If for some reason the schema is scored but we don't have a value
      // set rebuild the textual scored value back into a BD so a schema
      // value can be inferred.  If the textual value cannot be parsed then
      // return the textual value
      try
      {
        // Rebuilds a score from the text so a scored schema can still format it, for example "85"
        // becomes 85 at scale 15; unparseable text, including an empty string, is returned as it
        // stands.
        scoreValueBD = new BigDecimal(textVal).setScale( 15, GradeFormat.ROUNDING_MODE);
      }
      catch ( NumberFormatException nfe )
      {
        return textVal;
      }
    }
    
    // Points possible comes from getPointsPossibleBigDecimal, so it is zero when neither a stored
    // value nor a bound item supplies one.
    return gradingSchema.getSchemaValue( scoreValueBD, pointsPossibleBD );
  }

  public String getSchemaValue(BbLocale bbLocale)
  {
    return getSchemaValue( bbLocale, false );
  }

  public String getSchemaValue(BbLocale bbLocale, boolean includePendingManualGrades)
  {
    // This overload reads getGradingSchema rather than loadGradingSchema and, unlike the overload
    // taking a score, never parses the text value back into a score.
    if( this.getGradableItem() == null || this.getGradableItem().getGradingSchema() == null )
    {
      String msg = "A gradable item instance with a grading schema needs to be bound to this object first";
      throw new IllegalStateException( msg );
    }

    BigDecimal scoreValueBD = getScoreValueBigDecimal(includePendingManualGrades);

    if( (scoreValueBD == null) || this.getGradableItem().getGradingSchema().getScaleType() == BaseGradingSchema.Type.TEXT )
    {
      return getTextValue();
    }

    return this.getGradableItem().getGradingSchema().getSchemaValue( scoreValueBD,
        getPointsPossibleBigDecimal(),
        bbLocale );

  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    sb.append("\nGradeWithAttemptScore[");
    sb.append("[bookId:").append(_bookPk1 == null? "null" : _bookPk1.getExternalString()).append("]");
    sb.append("[gradableItemId:").append(_gradableItemId == null? "null" : _gradableItemId.getExternalString()).append("]");
    sb.append("[courseUserId:").append(_courseUserId == null ? "null" : _courseUserId.getExternalString()).append("]");
    sb.append("[Manual Score:").append(_manualScoreBD).append("]");
    sb.append("[Manual Grade:").append(_manualGrade).append("]");
    sb.append("[Pending Manual Score:").append(_pendingManualScoreBD).append("]");
    sb.append("[Pending Manual Grade:").append(_pendingManualGrade).append("]");
    sb.append("[perfCodeId:").append(_perfCodeId == null ? "null" : _perfCodeId.getExternalString()).append("]");
    sb.append("[Attemp Grade:").append(_attemptScoreBD).append("]");

    return sb.toString();
  }

  public String getAttemptGrade()
  {
    return _attemptGrade;
  }

  public void setAttemptGrade(String attemptGrade)
  {
    _attemptGrade = attemptGrade;
  }

  /**
   * Binding an item also overwrites the book id with the item's course id; passing null leaves the
   * book id unchanged.
   */
  public void setGradableItem( GradableItem item )
  {
    _gradableItem = item;

    // Set the book id on this object as well
    if( item != null ) this.setBookPk1( item.getCourseId() );
  }

  public GradableItem getGradableItem()
  {
    return _gradableItem;
  }

  /**
   * Returns a fresh empty FormattedText instead of null, so edits to the returned object are not
   * kept when the field is null.
   */
  public FormattedText getInstructorComments()
  {
    if (_instructorComments == null)
    {
      return new FormattedText();
    }
    return _instructorComments;
  }

  public void setInstructorComments(FormattedText comments)
  {
    _instructorComments = comments;
  }

  public FormattedText getStudentFeedbackComment()
  {
    if (_studentFeedbackComment == null)
    {
      return new FormattedText();
    }
    return _studentFeedbackComment;
  }

  public void setStudentFeedbackComment(FormattedText feedback)
  {
    _studentFeedbackComment = feedback;
  }

  public boolean isOverridden()
  {
    // A pending manual grade only counts for users entitled to view course grades.
    return ((_manualGrade != null) || (_perfCodeId != null) || ((_pendingManualGrade != null) && GradebookEntitlement.ViewCourseGrades.isEntitled()));
  }

  /**
   * Return true if this grade is exempt.
   */
  public boolean isExempt()
  {
    return _exempt;
  }

  public void setExempt(boolean exempt)
  {
    _exempt = exempt;
  }

  /**
   * Return true if this grade is excluded.
   */
  public boolean isExcluded()
  {
    return _excluded;
  }

  public void setExcluded(boolean excluded)
  {
    _excluded = excluded;
  }

  public boolean isExempted()
  {
    return (_exempt || _excluded);
  }

  /**
   * @return true if there is no grade data at all.
   * This is equivalent to no attempt exists or no grade data has been posted.
   */
  public boolean isNullGrade()
  {
    // Any manual, pending or performance-code value makes the grade non-null even when no attempt
    // exists.
    if ( StringUtil.notEmpty(_manualGrade) ||
         StringUtil.notEmpty(_pendingManualGrade) ||
         _perfCodeId != null )
    {
      return false;
    }
    // an attempt that is in progress or still needs grading carries no grade yet
    if(Id.isValid(_attemptId)){
       // A missing attempt status counts as no grade, as do in-progress and needs-grading
       // attempts.
       return (_attemptStatus == null
               || _attemptStatus == AttemptStatus.IN_PROGRESS.getDbIntValue()
               || _attemptStatus == AttemptStatus.NEEDS_GRADING.getDbIntValue());
    }
    
    return true;
  }

  public boolean isNeedsGrading()
  {
    // A status that could not be loaded counts as neither graded, in progress nor needing grading.
    AttemptStatus attemptStatus = getGradeAttemptStatus();
    if (attemptStatus == null) return false;
    return attemptStatus.equals(AttemptStatus.NEEDS_GRADING) ||
        attemptStatus.equals(AttemptStatus.NEEDS_MORE_GRADING);
  }

  public boolean isGraded()
  {
    AttemptStatus attemptStatus = getGradeAttemptStatus();
    if (attemptStatus == null) return false;
    return attemptStatus.equals(AttemptStatus.COMPLETED);
  }


  public boolean isInProgress()
  {
    AttemptStatus attemptStatus = getGradeAttemptStatus();
    if (attemptStatus == null) return false;
    return attemptStatus.equals(AttemptStatus.IN_PROGRESS) ||
        attemptStatus.equals(AttemptStatus.IN_MORE_PROGRESS);
  }
  @Deprecated // Uses Doubles intead of BigDecimals - WARNING precision may be lost
  public Double getPointsPossible()
  {
    BigDecimal bd = getPointsPossibleBigDecimal();
    // Returns 0.0 rather than null, matching the zero fallback of the BigDecimal getter.
    return bd == null ? 0.0D : bd.doubleValue();
  }
  
  public BigDecimal getPointsPossibleBigDecimal()
  {
    // A stored points-possible value wins over the bound item's points; with neither, zero is
    // returned, never null.
    if( _pointsPossibleBD != null )
      return _pointsPossibleBD;
    
    if( _gradableItem != null )
    {
      return _gradableItem.getPointsBigDecimal();
    }
    return BigDecimal.ZERO;
  }
  
  @Deprecated // Uses Doubles intead of BigDecimals - WARNING precision may be lost
  public void setPointsPossible(Double pointsPossible)
  {
    setPointsPossible( pointsPossible == null ? null : BigDecimal.valueOf( pointsPossible ) );
  }

  /**
   * Sets the Points Possible value if getting it fresh from the source.
   * @param pointsPossibleBD
   */
  public void setPointsPossible(BigDecimal pointsPossibleBD)
  {
    // Null clears the stored value, so later reads fall back to the gradable item's points.
    _pointsPossibleBD = pointsPossibleBD == null ? null : pointsPossibleBD.setScale( 15, GradeFormat.ROUNDING_MODE);
  }


  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId(Id attemptId)
  {
    _attemptId = attemptId;
  }

  public Calendar getLastAttemptDate()
  {
    return _lastAttemptDate;
  }

  public Calendar getAttemptLastGradedDate()
  {
    return _lastGradedDate;
  }

  public void setLastAttemptDate(Calendar attemptDate)
  {
    _lastAttemptDate = attemptDate;
  }

  public void setAttemptLastGradedDate(Calendar lastGradedDate)
  {
    _lastGradedDate = lastGradedDate;
  }

  public void setOverrideDate(Calendar overrideDate)
  {
    _overrideDate = overrideDate;
  }

  public boolean isOverrideBeforeAttempt()
  {
    // True when an attempt date exists and either there is no override date or a non-empty manual
    // grade was overridden before the last attempt.
    return (getLastAttemptDate() != null && 
  		    ((getOverrideDate() == null) || (!StringUtils.isEmpty(getManualGrade()) && getOverrideDate().before(getLastAttemptDate()))) ? true : false);
  }
  
  public Calendar getOverrideDate()
  {
    return  _overrideDate;
  }

  public Boolean getAttemptFeedbackPublic()
  {
    return _attemptFeedbackPublic;
  }

  public void setAttemptFeedbackPublic(Boolean attemptFeedbackPublic)
  {
    this._attemptFeedbackPublic = attemptFeedbackPublic;
  }

  public FormattedText getAttemptFeedback()
  {
    if (_attemptFeedback == null)
    {
      return new FormattedText();
    }
    return _attemptFeedback;
  }

  public void setAttemptFeedback(FormattedText attemptFeedback)
  {
    this._attemptFeedback = attemptFeedback;
  }

  public FormattedText getAttemptNotes()
  {
    if (_attemptNotes == null)
    {
      return new FormattedText();
    }
    return _attemptNotes;
  }

  public void setAttemptNotes(FormattedText attemptNotes)
  {
    this._attemptNotes = attemptNotes;
  }

  /**
   * Null, overridden or exempt grades show the student feedback comment; otherwise attempt
   * feedback is shown only when its public flag is exactly TRUE, and a null flag yields empty
   * text.
   */
  public FormattedText getGradeFeedback()
  {
    // For null, overridden or exempt grades show the student feedback comment.
    if (isNullGrade() || isOverridden() || isExempt())
      return getStudentFeedbackComment();

    // Only return the attempt feedback if it is explicitly marked visible.
    else if (!Boolean.TRUE.equals(getAttemptFeedbackPublic()))
      return new FormattedText();

    else
      return getAttemptFeedback();
  }

  /**
   * Uses the same null, overridden or exempt test as getGradeFeedback to choose between instructor
   * comments and attempt notes.
   */
  public FormattedText getGradeNotes()
  {
    // For null, overridden or exempt grades show the instructor comments.
    if (isNullGrade() || isOverridden() || isExempt())
    {
      return getInstructorComments();
    }
    else
    {
      return getAttemptNotes();
    }
  }

  public boolean isMultipleAttempts()
  {
    // The cardinality column holds "0", "1" or "M"; any other value, including null, makes all
    // three checks false.
    return "M".equals(_numAttempts);
  }

  public boolean isSingleAttempt()
  {
    return "1".equals(_numAttempts);
  }

  public boolean hasNoAttempts()
  {
    return "0".equals(_numAttempts);
  }

  /**
   * value will be '0' , '1' or 'M'
   */
  public String getAttemptCardinality()
  {
    return _numAttempts;
  }

  public void setAttemptCardinality(String attemptCardinality)
  {
    _numAttempts = attemptCardinality;
  }

  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId)
  {
    this._groupAttemptId = groupAttemptId;
  }

  /**
   * Whether the group attempt that this individual associated to has an override score or not.{@link BaseAttempt.OverrideStatus#GRADE_FEEDBACK_OVERRIDE}
   *
   *
   * @return A boolean value of the override status.
   *
   * @deprecated use {@link #getGroupAttemptOverrideStatus} instead.
   */
  @Deprecated
  public boolean isGroupAttemptOverride()
  {
    // Only GRADE_FEEDBACK_OVERRIDE counts as true; any other status or null is false.
    return BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(_groupAttemptOverride);
  }

  /**
   * Set whether the group attempt that this individual associated to has an override worth the grader to edit the grade or not.
   *
   * @deprecated use {@link #setGroupAttemptOverrideStatus} instead.
   *
   * @param override
   *        a boolean indicating whether there is an override the group attempt.
   */
  @Deprecated
  public void setGroupAttemptOverride(boolean override)
  {
    // Maps the boolean onto the two statuses, so other override statuses cannot be set through
    // this method.
    this._groupAttemptOverride = override ? BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE : BaseAttempt.OverrideStatus.NO_OVERRIDE;
  }

  /**
   * Get the group attempt that this individual associated to has an override score for differentiate what is the override status and
   * make different appearance or behavior related to it.
   *
   * @return the override status of the group attempt.
   */
  public BaseAttempt.OverrideStatus getGroupAttemptOverrideStatus()
  {
    return _groupAttemptOverride;
  }

  /**
   * Set the group attempt that this individual associated to has an override score for differentiate what is the override status and
   * make different appearance or behavior related to it.
   *
   * @param status
   *          the override status of the group attempt.
   */
  public void setGroupAttemptOverrideStatus(BaseAttempt.OverrideStatus status)
  {
    this._groupAttemptOverride = status;
  }

  /**
   * Indicates if the user is allowed to grade this column
   */
  public boolean isCanGrade()
  {
    return _canGrade;
  }

  public void setCanGrade(boolean canGrade)
  {
    this._canGrade = canGrade;
  }

  public boolean isGradedAnonymously()
  {
    // The boxed flags below treat null as false, so a null column value reads as not set.
    if (_gradedAnonymously == null)
    {
      return false;
    }
    return _gradedAnonymously;
  }

  public void setGradedAnonymously(boolean gradedAnonymously)
  {
    _gradedAnonymously = gradedAnonymously;
  }

  public ShowStagedFeedbackMode getShowStagedFeedBackMode()
  {
    return _showStagedFeedbackMode;
  }

  public void setShowStagedFeedbackMode(ShowStagedFeedbackMode showStagedFeedbackMode)
  {
    _showStagedFeedbackMode = showStagedFeedbackMode;
  }

  public boolean isReadyToPost()
  {
    return null == _readyToPost ? false : _readyToPost;
  }

  public void setReadyToPost(boolean readyToPost)
  {
    _readyToPost = readyToPost;
  }
  public boolean isCorrupt()
  {
    return null == _isCorrupt ? false : _isCorrupt;
  }
  
  public void setCorrupt(boolean isCorrupt)
  {
    _isCorrupt = isCorrupt;
  }

  public boolean isAnonymousGrading()
  {
    return Boolean.TRUE.equals(_isAnonymousGrading);
  }

  public void setAnonymousGrading(boolean isAnonymousGrading)
  {
    _isAnonymousGrading = isAnonymousGrading;
  }

  public Id getPerfCodeId() { return _perfCodeId; }

  public void setPerfCodeId(Id perfCodeId) { _perfCodeId = perfCodeId; }

  public PerformanceCode getPerfCode()
  {
    // Only a valid key triggers the lookup; a missing code or a security refusal both yield null
    // rather than an exception.
    if ( Id.isValidPkId(_perfCodeId) )
    {
        try
        {
            return PerformanceCodeManagerFactory.getInstance().getPerformanceCode(_perfCodeId);
        }
        catch ( KeyNotFoundException | BbSecurityException e )
        {
            return null;
        }
    }
    return null;
  }

    public Boolean getAutomaticZero()
    {
      // A null column value reads as FALSE, never null.
      return (_automaticZero != null) ? _automaticZero : Boolean.FALSE;
    }

    public void setAutomaticZero(Boolean automaticZero)
    {
      _automaticZero = automaticZero;
    }
}
