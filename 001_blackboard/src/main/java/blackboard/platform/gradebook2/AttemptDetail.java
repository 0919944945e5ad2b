/*
 * Holds one attempt's grading state (override status, exemption, public-feedback flag,
 * ready-to-post flag, staged feedback mode) along with the student's submission and comments,
 * mapped to the attempt table. The linked grade detail is loaded lazily through GradeDetailDAO and
 * cached in _gradeDetail, and getGradebookItem derives and caches _gradableItem from it;
 * setGradeId and setGradeDetail keep the id and these caches in step. Rubric evaluation ids are
 * picked from this attempt, its group attempt or a staged-grading row for the current grader,
 * depending on whether the gradable item uses delegated or anonymous grading. Truncated feedback
 * and instructor notes are computed on first request and cached.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PkId;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.InsertUse;
import blackboard.persist.impl.mapping.annotation.JoinColumn;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.AttemptStagedGradingDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptStagedGradingDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Map;
import java.util.function.Supplier;

/**
 * This class represents a specific attempt at a GradebookItem by a given user.
 */
@Table("attempt")
@SuppressWarnings("deprecation")
public class AttemptDetail extends BaseAttempt implements SubmittableAndStagableAttempt, GradeDisplayableAttempt {

  public static final DataType DATA_TYPE = new DataType(AttemptDetail.class);

  /**
   * Feedback or notes longer than this many characters are truncated by the short getters; text of
   * this length or shorter leaves the short value null unless it is set explicitly.
   */
  public static final int MAX_COMMENT_LENGTH = 80;


  /**
   * Shares its column with _gradeDetail below; setGradeId and setGradeDetail keep the two
   * consistent.
   */
  @Column("gradebook_grade_pk1")
  @UpdateUse(Use.None)
  @RefersTo(GradeDetail.class)
  protected Id _gradeId;

  @Column("comment_public_ind")
  protected boolean _publicFeedbackToUser = true;

  /**
   * Defaults to the moment the object is constructed, so a new attempt is dated now unless a date
   * is set.
   */
  @UpdateUse(Use.None)
  @Column("attempt_date")
  protected Calendar _attemptDate = Calendar.getInstance();

  @Column("exempt_ind")
  protected boolean _exempt;

  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  protected Id _groupAttemptId;

  @Column(value = "student_comments", multiByte = true, lob = true)
  protected String _studentComments;

  /** override status of this attempt */
  @Column("override_ind")
  protected OverrideStatus _override = OverrideStatus.NO_OVERRIDE;

  /** Formatted submission text */
  @Column(value = { "student_submission", "text_format_type" }, lob = true)
  protected FormattedText _studentSubmission;

  @Column("show_staged_feedback")
  protected ShowStagedFeedbackMode _showStagedFeedbackMode = ShowStagedFeedbackMode.SHOW_ALL;

  /**
   * The date a user is expected to be done with an attempt.
   */
  @Column("expected_end_date")
  @InsertUse(Use.None)
  @UpdateUse(Use.None)
  protected Calendar _expectedEndDate;

  /**
   * A Boolean that may be set to null; isReadyToPost reads null as false.
   */
  @Column("ready_to_post_ind")
  protected Boolean _readyToPost = Boolean.FALSE;

  /**
   * Lazy holder for the grade detail: null means not loaded yet, while a supplier returning null
   * records that the id was not found, so a missing key is not looked up again. Being transient,
   * it is skipped by Java serialization.
   */
  @Column("gradebook_grade_pk1")
  @JoinColumn("pk1")
  private transient Supplier<GradeDetail> _gradeDetail;

  /** truncated instructor notes */
  private String _shortInstructorNotes;

  /** CAUTION: may be html */
  private String _shortFeedbackToUser;

  /**
   * Cache filled by getGradebookItem or setGradableItem; haveGradableItem reports only whether
   * this cache is filled.
   */
  private GradableItem _gradableItem;

  /*
   * The id of the staged grade.
   */
  private Id _groupAttemptStagedId;

  /**
   * Whether the attempt counts towards grade.
   */
  private boolean _countsTowardGrade;

  /**
   * Whether view URLs should be processed; treated as true when unset.
   */
  private Boolean _processViewUrls;

  /**
   * Extra information about the submission/attempt.
   */
  private Map<String, Map<String, ?>> _submissionParams;

  public Calendar getExpectedEndDate() {
    return _expectedEndDate;
  }

  @Override
  @Deprecated
  public void setScore(double score) {
    setScore(BigDecimal.valueOf(score));
  }

  /**
   * @see blackboard.platform.gradebook2.BaseAttempt#setScore(java.math.BigDecimal)
   */
  @Override
  public void setScore(BigDecimal scoreBD) {
    super.setScore(scoreBD);
  }

  /**
   * @deprecated use {@link #getScoreBigDecimal()} instead
   */
  @Override
  @Deprecated
  public double getScore() {
    BigDecimal score = getScoreBigDecimal();
    // A null score is reported as 0.0, so through this method an unscored attempt looks the same
    // as a zero score.
    return (score == null ? 0. : score.doubleValue());
  }

  @Override
  public BigDecimal getScoreBigDecimal() {
    return super.getScoreBigDecimal();
  }

  /**
   * @param date the date a user is expected to be done with an attempt.
   */
  public void setExpectedEndDate(Calendar date) {
    _expectedEndDate = date;
  }

  @Override
  public FormattedText getStudentSubmission() {
    return _studentSubmission;
  }

  @Override
  public void setStudentSubmission(FormattedText studentSubmission) {
    this._studentSubmission = studentSubmission;
  }

  /**
   * Returns an empty string when there is no attempt date; otherwise formats it with the current
   * locale's medium date and time styles.
   */
  public String getFormattedAttemptDate() {
    if (null == _attemptDate) {
      return "";
    }
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTime(_attemptDate.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM);
  }

  @Override
  public Id getGradeId() {
    return _gradeId;
  }

  /**
   * The caches are dropped only when a non-null id differs from the current one; passing null
   * clears the id but leaves both caches in place.
   */
  public void setGradeId(Id id) {
    if (id != null && !id.equals(_gradeId)) {
      _gradableItem = null;
      _gradeDetail = null;
    }
    _gradeId = id;
  }

  /**
   * Return a FormattedText object containing the trimmed version of feedbackToUser.
   */
  public FormattedText getShortFeedbackToUserAsFormattedText() {
    // Falls back to HTML when there is no feedback, so the result always has a type even when its
    // text is null.
    FormattedText.Type type = _feedbackToUser != null ? _feedbackToUser.getType() : FormattedText.Type.HTML;
    return new FormattedText(getShortFeedbackToUser(), type);
  }

  /**
   * Return a truncated version of the feedback to displayed
   */
  public String getShortFeedbackToUser() {
    // Computed at most once: with no cached value and feedback over 80 characters, the formatted
    // text is cut to 80 by StringUtil.truncate and cached. For feedback of 80 characters or fewer
    // this returns null, not the full text.
    if (null == _shortFeedbackToUser && null != _feedbackToUser
        && _feedbackToUser.getFormattedText().length() > MAX_COMMENT_LENGTH) {
      _shortFeedbackToUser = StringUtil.truncate(_feedbackToUser.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }
    return _shortFeedbackToUser;
  }

  public void setShortFeedbackToUser(String shortFeedbackToUser) {
    this._shortFeedbackToUser = shortFeedbackToUser;
  }

  public String getShortInstructorNotes() {
    // Same rule as the short feedback: only instructor notes over 80 characters get a cached
    // truncated value; shorter notes give null.
    if (null == _shortInstructorNotes && null != _instructorNotes
        && _instructorNotes.getFormattedText().length() > MAX_COMMENT_LENGTH) {
      _shortInstructorNotes = StringUtil.truncate(_instructorNotes.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }

    return _shortInstructorNotes;
  }

  public FormattedText getShortInstructorNotesAsFormattedText() {
    FormattedText.Type type = _instructorNotes != null ? _instructorNotes.getType() : FormattedText.Type.HTML;
    return new FormattedText(getShortInstructorNotes(), type);
  }

  public void setShortInstructorNotes(String shortInstructorNotes) {
    this._shortInstructorNotes = shortInstructorNotes;
  }

  public Calendar getAttemptDate() {
    return _attemptDate;
  }

  @Override
  public Calendar getAttemptedDate() {
    return getAttemptDate();
  }

  public void setAttemptDate(Calendar date) {
    this._attemptDate = date;
  }

  @Override
  public void setAttemptedDate(Calendar date) {
    setAttemptDate(date);
  }

  public boolean isPublicFeedbackToUser() {
    return _publicFeedbackToUser;
  }

  public void setPublicFeedbackToUser(boolean publicFeedbackToUser) {
    this._publicFeedbackToUser = publicFeedbackToUser;
  }

  /**
   * This method will return true if some feedbackToUser has been entered by the grader and the feedback setting is
   * private
   *
   */
  public boolean isFeedbackToUserHidden() {
    // True only when feedback is private and its plain text is non-blank after trimming; private
    // feedback made only of spaces is not counted as hidden.
    return !_publicFeedbackToUser && _feedbackToUser != null && _feedbackToUser.getText().trim().length() > 0;
  }

  public boolean isExempt() {
    return _exempt;
  }

  public void setExempt(boolean exempt) {
    this._exempt = exempt;
  }

  /**
   * Gets the display grade for this graded item.
   *
   * @deprecated use {@link #getDisplayGrade(GradeDetail,boolean)}
   */
  @Deprecated
  public String getDisplayGrade() {
    // Uses ignoreStatus false and returns the untranslated string of the resulting display grade.
    return getDisplayGrade(false).getUntranslatedString();
  }

  public DisplayGrade getDisplayGrade(boolean ignoreStatus) {
    return getDisplayGrade(null, null, ignoreStatus);
  }

  public DisplayGrade getDisplayGrade(GradeDetail gradeDetail, boolean ignoreStatus) {
    return getDisplayGrade(gradeDetail, null, ignoreStatus);
  }

  public DisplayGrade getDisplayGrade(GradableItem gradableItem, boolean ignoreStatus) {
    return getDisplayGrade(null, gradableItem, ignoreStatus);
  }

  @Override
  public DisplayGrade getDisplayGrade(GradeDetail gradeDetail, GradableItem gradableItem, boolean ignoreStatus) {
    // Every getDisplayGrade overload ends here, passing null for whichever of grade detail or
    // gradable item it was not given.
    return DisplayGrade.newInstance(this, gradeDetail, gradableItem, ignoreStatus);
  }

  public Id getGroupAttemptId() {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId) {
    _groupAttemptId = groupAttemptId;
  }

  public GroupAttempt getGroupAttempt() {
    if (_groupAttemptId == null) {
      return null;
    }
    // Loads through GroupAttemptDAO on every call; unlike the grade detail, the group attempt is
    // not cached.
    return GroupAttemptDAO.get().loadById(_groupAttemptId);
  }

  @Override
  public GradableItem getGradebookItem() {
    // A cached item is returned without any lookup; otherwise it is derived from
    // retrieveGradeDetail and cached. A null result is not cached, so the lookup repeats on the
    // next call, and any exception is rethrown wrapped in a RuntimeException.
    if (_gradableItem != null) {
      return _gradableItem;
    }
    try {
      GradeDetail gradeDetail = retrieveGradeDetail();
      _gradableItem = gradeDetail != null ? gradeDetail.getGradableItem() : null;
      return _gradableItem;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public GradeDetail retrieveGradeDetail() {
    // Without a grade id there is nothing to load, so null is returned and no supplier is created.
    if (_gradeId == null) {
      return null;
    }

    // Only a KeyNotFoundException is caught; it is recorded as a supplier returning null so later
    // calls skip the DAO.
    try {
      if (_gradeDetail == null) {
        GradeDetail gd = GradeDetailDAO.get().loadById(_gradeId);
        _gradeDetail = () -> { return gd; };
      }
    } catch (KeyNotFoundException e) {
      _gradeDetail = () -> { return null; };
    }

    return _gradeDetail.get();
  }

  /**
   * A non-null detail sets both the supplier and _gradeId from it; null clears only the supplier,
   * so the next retrieveGradeDetail reloads using the existing _gradeId. The cached gradable item
   * is left untouched either way.
   */
  public void setGradeDetail(GradeDetail gd) {
    if (null != gd) { 
      _gradeDetail = () -> { return gd; };
      _gradeId = gd.getId();
    } else {
      _gradeDetail = null;
    }
  }

  /**
   * Overrides the supplier for grade detail.
   */
  public void overrideGradeDetailSupplier(Supplier<GradeDetail> gd) {
    // Replaces the loader outright; retrieveGradeDetail then returns whatever this supplier
    // yields, provided _gradeId is non-null.
    _gradeDetail = gd;
  }

  @Override
  public boolean haveGradableItem() {
    return (_gradableItem != null);
  }

  public void setGradableItem(GradableItem gradable) {
    _gradableItem = gradable;
  }

  @Override
  public String getStudentComments() {
    return _studentComments;
  }

  @Override
  public void setStudentComments(String comments) {
    this._studentComments = comments;
  }

  public boolean isGroupAttempt() {
    // Decided only by whether the group attempt id is valid, not by loading the group attempt.
    return Id.isValid(_groupAttemptId);
  }

  /**
   * @return the override
   * @deprecated See {@link #getOverrideStatus}
   */
  @Override
  @Deprecated
  public boolean isOverride() {
    // True only for GRADE_FEEDBACK_OVERRIDE; every other override status yields false.
    return OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(_override);
  }

  /**
   * @param override the override to set
   * @deprecated See {@link #setOverrideStatus}
   */
  @Override
  @Deprecated
  public void setOverride(boolean override) {
    // Passing false maps to NO_OVERRIDE, overwriting whatever status was held before.
    this._override = override ? OverrideStatus.GRADE_FEEDBACK_OVERRIDE : OverrideStatus.NO_OVERRIDE;
  }

  /**
   * @return the overrideStatus
   */
  @Override
  public OverrideStatus getOverrideStatus() {
    return _override;
  }

  /**
   * @param override the overrideStatus to set
   */
  @Override
  public void setOverrideStatus(OverrideStatus override) {
    this._override = override;
  }

  public Id getRubricEvalId() {
    // With delegated or anonymous grading, the grader's staged row is used (UNSET_ID when none
    // exists). Otherwise the group attempt id is used unless it is invalid or the status is
    // GRADE_FEEDBACK_OVERRIDE; for example, a valid group attempt id with NO_OVERRIDE returns the
    // group attempt id, while the same id under GRADE_FEEDBACK_OVERRIDE returns this attempt's own
    // id.
    Id evaluationEntityId = Id.UNSET_ID;
    if (shouldUseStagedAttemptAsEvaluationEntity()) {
      evaluationEntityId = getStagedAttemptId();
    } else {
      evaluationEntityId = _groupAttemptId;
      if (!Id.isValid(evaluationEntityId)
          || OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(getOverrideStatus())) {
        evaluationEntityId = getId();
      }
    }
    return evaluationEntityId;
  }


  private Id getStagedAttemptId() {
    // The grader is the user in the current context. A valid group attempt id selects the group
    // staged row, otherwise this attempt's staged row is used; UNSET_ID is returned when no row
    // matches.
    Id evaluationEntityId = Id.UNSET_ID;
    Id graderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
    if (PkId.isValid(_groupAttemptId)) {
      GroupAttemptStagedGrading gasg = GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(_groupAttemptId, graderUserId);
      if (gasg != null) {
        evaluationEntityId = gasg.getId();
      }
    } else {
      AttemptStagedGrading asg = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(getId(), graderUserId);
      if (asg != null) {
        evaluationEntityId = asg.getId(); 
      }
    }
    return evaluationEntityId;
  }

  /**
   * @return the rubric evaluation entity id for the override grade
   */
  public Id getOverrideGradeRubricEvalId() {
    // In the staged case the result matches getRubricEvalId; otherwise it is always this attempt's
    // own id, even for group attempts.
    Id evaluationEntityId = Id.UNSET_ID;
    if (shouldUseStagedAttemptAsEvaluationEntity()) {
      Id stagedAttemptId = getStagedAttemptId();
      if (stagedAttemptId != null) {
        evaluationEntityId = getStagedAttemptId();
      }
    } else {
      evaluationEntityId = getId();
    }
    return evaluationEntityId;
  }

  private boolean shouldUseStagedAttemptAsEvaluationEntity() {
    // Calling getGradebookItem may trigger the lazy load of the grade detail and gradable item.
    GradableItem gradableItem = getGradebookItem();
    return (gradableItem != null && (gradableItem.isDelegatedGrading() || gradableItem.isAnonymousGrading()));
  }

  /**
   * Copies the matching staged grading row over this attempt.
   *
   * @return the id of the staged row used, or null if none was found
   */
  public Id stealFromStagedRow(boolean isAnonymous, boolean isDelegated, Id graderUserId) {
    // The anonymous row is loaded first when isAnonymous is set. The grader's own row is sought
    // only when delegated and neither this attempt nor the anonymous row has a reconciliation
    // mode, and the anonymous row is the fallback. For example, anonymous and delegated with no
    // reconciliation mode and no grader row, the anonymous row is copied over this attempt and its
    // id is returned; when no row is found, null is returned.
    AttemptStagedGrading stagedRow = null;
    AttemptStagedGrading anonRow = null;
    if (isAnonymous) {
      anonRow = AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(this.getId());
    }
    if (isDelegated && null == getReconciliationMode() &&
            (anonRow == null || anonRow.getReconciliationMode() == null)) {
      stagedRow = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(this.getId(), graderUserId);
    }
    if (stagedRow == null && isAnonymous) {
      stagedRow = anonRow;
    }
    if (stagedRow != null) {
      stagedRow.copyOverAttempt(this);
      return stagedRow.getId();
    }
    return null;
  }

  @Override
  public boolean isTheActualGroupAttempt() {
    return false;
  }

  public void setGroupAttemptStagedId(Id stagedAttemptId) {
    this._groupAttemptStagedId = stagedAttemptId;
  }

  public Id getGroupAttemptStagedId() {
    return _groupAttemptStagedId;
  }

  @Override
  public ShowStagedFeedbackMode getShowStagedFeedBackMode() {
    return _showStagedFeedbackMode;
  }

  @Override
  public void setShowStagedFeedbackMode(ShowStagedFeedbackMode showStagedFeedbackMode) {
    this._showStagedFeedbackMode = showStagedFeedbackMode;
  }

  public boolean isReadyToPost() {
    return _readyToPost == null ? false : _readyToPost;
  }

  public void setReadyToPost(Boolean readyToPost) {
    this._readyToPost = readyToPost;
  }

  public void setStatusBasedOnAttemptGrade() {
    final String textInput = getGrade();
    // A grade of "-" or an empty grade means NEEDS_GRADING; any other text, such as "85", marks
    // the attempt COMPLETED.
    if ("-".equals(textInput) || StringUtil.isEmpty(textInput)) {
      setStatus(AttemptStatus.NEEDS_GRADING);
    } else {
      setStatus(AttemptStatus.COMPLETED);
    }
  }

  /**
   * Always resets the status, score, grade and ready-to-post flag; feedback to the user and
   * instructor notes are cleared only when keepFeedback is false.
   */
  public void setToClearAttemptState(boolean keepFeedback) {
    setStatus(AttemptStatus.NEEDS_GRADING);
    setScore(BigDecimal.ZERO);
    setGrade("");
    if (! keepFeedback) {
      setFeedBackToUser(null);
      setInstructorNotes(null);
    }
    setReadyToPost(false);
  }

  @Override
  public Id getAssessmentAttemptId() {
    // This type holds no assessment attempt, so the getter always returns null and the setter
    // discards its argument.
    return null;
  }

  @Override
  public void setAssessmentAttemptId(Id assessmentAttemptId) {
    // no op
  }

  public boolean isCountsTowardGrade() {
    return _countsTowardGrade;
  }

  public void setCountsTowardGrade(boolean countsTowardGrade) {
    _countsTowardGrade = countsTowardGrade;
  }

  @Override
  public Boolean getProcessViewUrls() {
    // An unset value reads as TRUE, so view URLs are processed unless false has been set
    // explicitly.
    return _processViewUrls == null ? Boolean.TRUE : _processViewUrls;
  }

  public void setProcessViewUrls(Boolean processViewUrls) {
    _processViewUrls = processViewUrls;
  }

  @Override
  public Map<String, Map<String, ?>> getSubmissionParams() {
    // Returns the map exactly as it was stored, or null when none was set.
    return _submissionParams;
  }

  @Override
  public void setSubmissionParams(Map<String, Map<String, ?>> submissionParams) {
    _submissionParams = submissionParams;
  }
}
