/*
 * Maps one row of gradebook_grade, which holds one course user's grade on one gradable item, and
 * adds lazy loading and derived display values on top of the stored columns. Related data (course
 * membership, attempts, gradable item, attempt status) is fetched through loaders and DAOs on
 * first use and cached in fields. The displayed grade is built by deriveGradeScore. It asks
 * getGradeAttemptId for the attempt chosen by the aggregation model, takes that attempt's status
 * key and grade, then lets a non-empty manual grade override them. The derived strings are cached
 * and are derived again only when the grader passed differs from the last one used. Once they were
 * derived with no grader, later calls return the cached values whatever aggregation model or
 * posted flag they pass.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.RowVersion;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.JoinColumn;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradeDAO;
import blackboard.platform.gradebook2.performancecode.PerformanceCode;
import blackboard.platform.gradebook2.performancecode.PerformanceCodeManagerFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.StringUtil;

import com.google.common.base.Suppliers;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

@Table("gradebook_grade")
public class GradeDetail
  extends AbstractIdentifiable
  implements GradeInfo
{
  public static final DataType DATA_TYPE = new DataType(GradeDetail.class);
  /**
   * Threshold for the short comment getters: only comments longer than this are truncated and
   * cached in the short fields.
   */
  public static final int MAX_COMMENT_LENGTH = 80;
  /**
   * GRADED and NEEDS_GRADING match the literal status values used by setGradingRequired and
   * isGradingRequired. Changing these constants alone does not change those methods.
   */
  public static final int GRADED = 1;
  public static final int NEEDS_GRADING = 2;
  @Column(value = { "gradebook_main_pk1" })
  @UpdateUse(Use.None)
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;
  @Column(value = { "course_users_pk1" })
  @UpdateUse(Use.None)
  @RefersTo(CourseUserInformation.class)
  private Id _courseUserId;
  /**
   * Reads the same course_users_pk1 column as _courseUserId, filled through a join. When it is
   * left null, getCourseMembership builds a loader for it.
   */
  @Column(value = { "course_users_pk1" })
  @JoinColumn(mapClass = CourseMembershipDbMap.class)
  private Supplier<CourseMembership> _courseMembership;
  @Column(value = { "batch_uid" })
  private String _batchUid;
  @Column(value = { "manual_grade" }, multiByte = true)
  private String _manualGrade;
  @Column(value = { "manual_score" })
  private BigDecimal _manualScore;
  @Column(value = { "last_override_date" })
  private Calendar _overrideDate;
  @Column(value = { "average_score" })
  @UpdateUse(Use.None)
  private BigDecimal _averageScoreBD;
  @Column(value = { "highest_attempt_pk1" })
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _highestAttemptId;
  @Column(value = { "lowest_attempt_pk1" })
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _lowestAttemptId;
  @Column(value = { "last_attempt_pk1" })
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _lastAttemptId;
  @Column(value = { "first_attempt_pk1" })
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _firstAttemptId;
  @Column(value = { "last_graded_attempt_pk1" })
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _lastGradedAttemptId;
  @Column(value = { "first_graded_attempt_pk1" })
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _firstGradedAttemptId;
  /**
   * An exempt attempt counts as an attempt in hasAttempt and makes deriveGradeScore run even when
   * no attempt id or override exists.
   */
  @Column(value = { "exempt_attempt_ind" })
  @UpdateUse(Use.None)
  private boolean _hasExemptAttempt = false;
  @Column(value = { "comments", "notes_format_type" }, lob = true)
  private FormattedText _instructorComments;
  @Column(value = { "for_student_comments", "feedback_format_type" }, lob = true)
  private FormattedText _studentComments;
  /**
   * Defaults to 1 (graded). Only setGradingRequired changes it in this class, switching between 1
   * and 2.
   */
  @Column(value = { "status" })
  @UpdateUse(Use.None)
  private int status = 1;
  /**
   * Starts at version 0. getVersion throws IllegalStateException if the mapping ever leaves it
   * null.
   */
  @Column(value = { "version" })
  private RowVersion _version = new RowVersion(0L);
  @Column(value = { "exempt_ind" })
  private boolean _exempt;
  @Column(value = { "excluded_ind" })
  private boolean _excluded = false;
  /**
   * The up_* attempt ids and average are the counterparts read when usePostedGradeOnly or
   * isForPostedGrade is false. The unprefixed fields are read when it is true.
   */
  @Column(value = { "up_first_graded_attempt_pk1" })
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _upFirstGradedAttemptId;
  @Column(value = { "up_last_graded_attempt_pk1" })
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _upLastGradedAttemptId;
  @Column(value = { "up_highest_attempt_pk1" })
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _upHighestAttemptId;
  @Column(value = { "up_lowest_attempt_pk1" })
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _upLowestAttemptId;
  @Column(value = { "up_average_score" })
  @UpdateUse(Use.None)
  private BigDecimal _upAverageScoreBD;
  /**
   * A pending manual grade counts as an override only through isOverridden(true). It also lets
   * getDisplayGrade build a real display grade for entitled users when nothing else exists.
   */
  @Column(value = { "pending_manual_grade" }, multiByte = true)
  private String _pendingManualGrade;
  @Column(value = { "pending_manual_score" })
  private BigDecimal _pendingManualScoreBD;
  @Column(value = { "perf_code_pk1" })
  @RefersTo(PerformanceCode.class)
  private Id _perfCodeId;
  /**
   * Nullable in storage. getAutomaticZero reports null as false.
   */
  @Column(value = { "automatic_zero" })
  private Boolean _automaticZero;
  /**
   * Derived caches written by deriveGradeScore, not persisted.
   */
  private String _grade;
  private String _shortInstructorComments;
  private String _shortStudentComments;
  private String _attemptGrade;
  private String _gradeStatusKey;
  private List<AttemptDetail> _attempts;
  /**
   * Becomes true only through setAttempts. The lazy load in getAttempts leaves it false.
   */
  private boolean _attemptsIsSet = false;
  private List<GradeHistoryEntry> history;
  private GradableItem _gradableItem;
  private AttemptStatus _gradeAttemptStatus;
  /**
   * Separates "status loaded, and it was null" from "not loaded yet", so a null result is not
   * fetched again.
   */
  private boolean _gradeAttemptStatusIsSet = false;
  /**
   * Grader id given to the last deriveGradeScore call. While it is non-null, getGrade and
   * getAttemptGrade derive again on every call.
   */
  private Id _lastDerivedGraderUserId = null;
  
  public Id getCourseUserId()
  {
    return this._courseUserId;
  }
  
  public void setCourseUserId(Id userId)
  {
    this._courseUserId = userId;
  }
  
  public CourseMembership getCourseMembership()
  {
    // The first call wraps the load in a Guava memoized supplier, so the database is hit at most
    // once. A PersistenceException yields null, and memoize caches that null, so the load is not
    // retried.
    if (null == this._courseMembership)
    {
      Supplier<CourseMembership> s = () -> {
        try
        {
          return CourseMembershipDbLoader.Default.getInstance().loadById(this._courseUserId);
        }
        catch (PersistenceException e) {}
        return null;
      };
      this._courseMembership = Suppliers.memoize(s::get);
    }
    return this._courseMembership.get();
  }
  
  public void setCourseMembership(CourseMembership cm)
  {
    // Replaces any loader with a constant supplier. Passing null makes the getter return null
    // without loading, since the supplier itself is no longer null.
    this._courseMembership = (() -> cm);
  }
  
  @Length(max=256, message="gradebook.validation.column.batchuid.length")
  public String getBatchUid()
  {
    return this._batchUid;
  }
  
  public void setBatchUid(String batchUid)
  {
    this._batchUid = batchUid;
  }
  
  public Id getGradableItemId()
  {
    return this._gradableItemId;
  }
  
  public void setGradableItemId(Id itemId)
  {
    this._gradableItemId = itemId;
  }
  
  public FormattedText getInstructorComments()
  {
    return this._instructorComments;
  }
  
  public void setInstructorComments(FormattedText comments)
  {
    this._instructorComments = comments;
  }
  
  @Deprecated
  public Double getManualScore()
  {
    // Double view of the BigDecimal value. Null stays null, and digits beyond double precision are
    // lost.
    BigDecimal ms = getManualScoreBigDecimal();
    return ms == null ? null : Double.valueOf(ms.doubleValue());
  }
  
  public BigDecimal getManualScoreBigDecimal()
  {
    return this._manualScore;
  }
  
  @Deprecated
  public void setManualScore(Double score)
  {
    // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than its
    // binary expansion.
    setManualScoreBigDecimal(score == null ? null : BigDecimal.valueOf(score.doubleValue()));
  }
  
  public void setManualScoreBigDecimal(BigDecimal scoreBD)
  {
    this._manualScore = scoreBD;
  }
  
  public FormattedText getStudentComments()
  {
    return this._studentComments;
  }
  
  public void setStudentComments(FormattedText comments)
  {
    this._studentComments = comments;
  }
  
  public String getManualGrade()
  {
    return this._manualGrade;
  }
  
  public void setManualGrade(String input)
  {
    this._manualGrade = input;
  }
  
  public List<AttemptDetail> getAttempts()
  {
    if (null == this._attempts) {
      // Loads the attempts for this grade's id ordered by date, once, and caches the list. If the
      // DAO returns null, the next call loads again.
      this._attempts = AttemptDAO.get().getAttemptsOrderedByDate(getId());
    }
    return this._attempts;
  }
  
  public void setAttempts(List<AttemptDetail> attempts)
  {
    // Passing null here still marks the attempts as set, but getAttempts will then load from the
    // DAO anyway.
    this._attempts = attempts;
    this._attemptsIsSet = true;
  }
  
  public boolean attemptsIsSet()
  {
    return this._attemptsIsSet;
  }
  
  public boolean isExcluded()
  {
    return this._excluded;
  }
  
  public void setExcluded(boolean excluded)
  {
    this._excluded = excluded;
  }
  
  public List<GradeHistoryEntry> getHistory()
  {
    return this.history;
  }
  
  public void setHistory(List<GradeHistoryEntry> history)
  {
    this.history = history;
  }
  
  @Override
  public GradableItem getGradableItem()
  {
    // Loads through GradebookCachingLoader on first use. On KeyNotFoundException it returns null
    // and leaves the field null, so the next call tries again.
    if (null == this._gradableItem) {
      try
      {
        this._gradableItem = GradebookCachingLoader.getInstance().getGradableItemById(this._gradableItemId);
      }
      catch (KeyNotFoundException e)
      {
        return null;
      }
    }
    return this._gradableItem;
  }
  
  public boolean haveGradableItem()
  {
    // Checks only the cached field and never triggers the load done by getGradableItem.
    return this._gradableItem != null;
  }
  
  public void setGradableItem(GradableItem gradableItem)
  {
    this._gradableItem = gradableItem;
  }
  
  public String getGrade(GradableItem.AttemptAggregationModel aggregationModel, boolean isForPostedGrade)
  {
    // Derives when nothing is cached or the last derivation used a grader, always with no grader.
    // When there is no attempt, no override and no exempt attempt, deriveGradeScore leaves _grade
    // null, so every call repeats the check.
    if ((null == this._grade) || (this._lastDerivedGraderUserId != null)) {
      deriveGradeScore(aggregationModel, null, isForPostedGrade);
    }
    return this._grade;
  }
  
  public void setOverrideDate(Calendar overrideDate)
  {
    this._overrideDate = overrideDate;
  }
  
  public Calendar getOverrideDate()
  {
    return this._overrideDate;
  }
  
  @Deprecated
  public Double getAverageScore()
  {
    BigDecimal as = getAverageScoreBigDecimal();
    return as == null ? null : Double.valueOf(as.doubleValue());
  }
  
  public BigDecimal getAverageScoreBigDecimal()
  {
    return this._averageScoreBD;
  }
  
  @Deprecated
  public void setAverageScore(Double score)
  {
    setAverageScore(score == null ? null : BigDecimal.valueOf(score.doubleValue()));
  }
  
  public void setAverageScore(BigDecimal scoreBD)
  {
    this._averageScoreBD = scoreBD;
  }
  
  public Id getFirstAttemptId()
  {
    return this._firstAttemptId;
  }
  
  public void setFirstAttemptId(Id attemptId)
  {
    this._firstAttemptId = attemptId;
  }
  
  public Id getHighestAttemptId()
  {
    return this._highestAttemptId;
  }
  
  public void setHighestAttemptId(Id attemptId)
  {
    this._highestAttemptId = attemptId;
  }
  
  public Id getLastAttemptId()
  {
    return this._lastAttemptId;
  }
  
  public void setLastAttemptId(Id attemptId)
  {
    this._lastAttemptId = attemptId;
  }
  
  public Id getLastGradedAttemptId()
  {
    return this._lastGradedAttemptId;
  }
  
  public void setLastGradedAttemptId(Id lastGradedAttemptId)
  {
    this._lastGradedAttemptId = lastGradedAttemptId;
  }
  
  public Id getFirstGradedAttemptId()
  {
    return this._firstGradedAttemptId;
  }
  
  public void setFirstGradedAttemptId(Id firstGradedAttemptId)
  {
    this._firstGradedAttemptId = firstGradedAttemptId;
  }
  
  public Id getLowestAttemptId()
  {
    return this._lowestAttemptId;
  }
  
  public void setLowestAttemptId(Id attemptId)
  {
    this._lowestAttemptId = attemptId;
  }
  
  public boolean isGradingRequired()
  {
    // Status 2 is the value setGradingRequired(true) writes.
    return this.status == 2;
  }
  
  @Override
  public AttemptStatus getGradeAttemptStatus()
  {
    // Queries the status by item and course user once. On PersistenceRuntimeException the flag
    // stays false, so the next call retries and this call returns whatever was held before (null
    // at first).
    if (!this._gradeAttemptStatusIsSet) {
      try
      {
        setGradeAttemptStatus(GradeDAO.get().getGradeAttemptStatus(this._gradableItemId, this._courseUserId));
      }
      catch (PersistenceRuntimeException pre) {}
    }
    return this._gradeAttemptStatus;
  }
  
  protected void setGradeAttemptStatus(AttemptStatus attemptStatus)
  {
    this._gradeAttemptStatus = attemptStatus;
    this._gradeAttemptStatusIsSet = true;
  }
  
  public int getStatus()
  {
    return this.status;
  }
  
  public long getVersion()
  {
    if (this._version == null) {
      throw new IllegalStateException();
    }
    return this._version.getValue();
  }
  
  public void setGradingRequired(boolean needsGrading)
  {
    // true stores 2, false stores 1.
    this.status = (needsGrading ? 2 : 1);
  }
  
  public String getShortInstructorComments()
  {
    // Returns null when the comment is 80 characters or fewer, so callers must fall back to the
    // full text. A 120-character comment is cut by StringUtil.truncate to 80 and cached. Later
    // changes to the comment are not reflected until setShortInstructorComments resets the cache.
    if ((null == this._shortInstructorComments) && (null != this._instructorComments) && (this._instructorComments.getFormattedText().length() > MAX_COMMENT_LENGTH)) {
      this._shortInstructorComments = StringUtil.truncate(this._instructorComments.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }
    return this._shortInstructorComments;
  }
  
  public void setShortInstructorComments(String shortInstructorComments)
  {
    this._shortInstructorComments = shortInstructorComments;
  }
  
  public String getShortStudentComments()
  {
    // Same rules as getShortInstructorComments, applied to the student comments.
    if ((null == this._shortStudentComments) && (null != this._studentComments) && (this._studentComments.getFormattedText().length() > MAX_COMMENT_LENGTH)) {
      this._shortStudentComments = StringUtil.truncate(this._studentComments.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }
    return this._shortStudentComments;
  }
  
  public void setShortStudentComments(String shortStudentComments)
  {
    this._shortStudentComments = shortStudentComments;
  }
  
  public String getAttemptGrade(GradableItem.AttemptAggregationModel aggregationModel, boolean isForPostedGrade)
  {
    // Same caching rule as getGrade, returning the attempt-based part before any manual override.
    if ((null == this._attemptGrade) || (this._lastDerivedGraderUserId != null)) {
      deriveGradeScore(aggregationModel, null, isForPostedGrade);
    }
    return this._attemptGrade;
  }
  
  public String getGradeStatusKey(GradableItem.AttemptAggregationModel aggregationModel, boolean isForPostedGrade)
  {
    return getGradeStatusKey(aggregationModel, null, isForPostedGrade);
  }
  
  public String getGradeStatusKey(GradableItem.AttemptAggregationModel aggregationModel, Id graderUserId, boolean isForPostedGrade)
  {
    // Derives again when no key is cached, when a grader is given after a grader-free derivation,
    // or when the grader differs from the last one. A later null grader counts as different too.
    // For example, calls with grader A then A reuse the cache, while A then null derive again.
    if ((null == this._gradeStatusKey) || ((this._lastDerivedGraderUserId == null) && (graderUserId != null)) || ((this._lastDerivedGraderUserId != null) && (!this._lastDerivedGraderUserId.equals(graderUserId)))) {
      deriveGradeScore(aggregationModel, graderUserId, isForPostedGrade);
    }
    return this._gradeStatusKey;
  }
  
  public String getGradeStatusKey()
  {
    // Defaults to the LAST aggregation model with posted grades.
    return getGradeStatusKey(GradableItem.AttemptAggregationModel.LAST, true);
  }
  
  public boolean isExempt()
  {
    return this._exempt;
  }
  
  public void setExempt(boolean exempt)
  {
    this._exempt = exempt;
  }
  
  public boolean isNoAttemptAndNoOverride()
  {
    // A pending manual grade is not considered here. Only the posted manual grade, the performance
    // code and the last attempt id count.
    return (getManualGrade() == null) && 
      (getPerfCodeId() == null) && 
      (getLastAttemptId() == null);
  }
  
  public boolean isOverridden(boolean includePendingManualGrades)
  {
    // The pending grade counts only when the caller asks for it. Otherwise the result is the same
    // as isOverridden().
    if ((includePendingManualGrades) && (this._pendingManualGrade != null)) {
      return true;
    }
    return isOverridden();
  }
  
  @Override
  public boolean isOverridden()
  {
    // A grade is overridden by either a manual grade or a performance code.
    if ((this._manualGrade == null) && (this._perfCodeId == null)) {
      return false;
    }
    return true;
  }
  
  public boolean hasAttempt()
  {
    // An exempt attempt counts even when no first attempt id is stored.
    return (this._firstAttemptId != null) || (this._hasExemptAttempt);
  }
  
  public boolean isHasExemptAttempt()
  {
    return this._hasExemptAttempt;
  }
  
  @Override
  public boolean isMultipleAttempts()
  {
    // isMultipleAttempts and isSingleAttempt both return false when either the first or the last
    // id is missing.
    return (this._firstAttemptId != null) && (this._lastAttemptId != null) && (!this._firstAttemptId.equals(this._lastAttemptId));
  }
  
  @Override
  public boolean isSingleAttempt()
  {
    return (this._firstAttemptId != null) && (this._lastAttemptId != null) && (this._firstAttemptId.equals(this._lastAttemptId));
  }
  
  @Override
  public boolean hasNoAttempts()
  {
    // Looks only at the first attempt id, and ignores _hasExemptAttempt.
    return this._firstAttemptId == null;
  }
  
  public Id getUpFirstGradedAttemptId()
  {
    return this._upFirstGradedAttemptId;
  }
  
  public void setUpFirstGradedAttemptId(Id upFirstGradedAttemptId)
  {
    this._upFirstGradedAttemptId = upFirstGradedAttemptId;
  }
  
  public Id getUpLastGradedAttemptId()
  {
    return this._upLastGradedAttemptId;
  }
  
  public void setUpLastGradedAttemptId(Id upLastGradedAttemptId)
  {
    this._upLastGradedAttemptId = upLastGradedAttemptId;
  }
  
  public Id getUpHighestAttemptId()
  {
    return this._upHighestAttemptId;
  }
  
  public void setUpHighestAttemptId(Id upHighestAttemptId)
  {
    this._upHighestAttemptId = upHighestAttemptId;
  }
  
  public Id getUpLowestAttemptId()
  {
    return this._upLowestAttemptId;
  }
  
  public void setUpLowestAttemptId(Id upLowestAttemptId)
  {
    this._upLowestAttemptId = upLowestAttemptId;
  }
  
  @Deprecated
  public Double getUpAverageScore()
  {
    BigDecimal as = getUpAverageScoreBigDecimal();
    return as == null ? null : Double.valueOf(as.doubleValue());
  }
  
  public BigDecimal getUpAverageScoreBigDecimal()
  {
    return this._upAverageScoreBD;
  }
  
  @Deprecated
  public void setUpAverageScore(Double upAverageScore)
  {
    setUpAverageScore(upAverageScore == null ? null : BigDecimal.valueOf(upAverageScore.doubleValue()));
  }
  
  public void setUpAverageScore(BigDecimal upAverageScoreBD)
  {
    this._upAverageScoreBD = upAverageScoreBD;
  }
  
  public Id getGradeAttemptId()
  {
    // Looks up the item's aggregation model by joining on this grade's pk, running a query on
    // every call. It always chooses among posted attempts.
    JdbcQueryHelper query = new JdbcQueryHelper("select aggregation_model from gradebook_main gm join gradebook_grade gg on gg.gradebook_main_pk1 = gm.pk1 where gg.pk1=?");
    
    GradableItem.AttemptAggregationModel aggregationModel = GradableItem.AttemptAggregationModel.fromDbValue(query.setId(1, getId()).getFirstInt(1));
    return getGradeAttemptId(aggregationModel, true);
  }
  
  public Id getGradeAttemptId(GradableItem.AttemptAggregationModel am, boolean usePostedGradeOnly)
  {
    if (null == am)
    {
      // A null model trips the assert when assertions are enabled. Otherwise it falls back to the
      // last graded attempt.
      assert false;
      return getLastGradedAttemptId();
    }
    // With exactly one attempt, the model does not matter and that attempt is returned.
    if (isSingleAttempt()) {
      return getFirstAttemptId();
    }
    // Each model picks its posted or up attempt id, falling back to the last attempt id (the first
    // attempt id for FIRST) when that id is invalid. For example, HIGHEST with posted grades and
    // no valid highest id returns the last attempt id.
    if (am.equals(GradableItem.AttemptAggregationModel.HIGHEST)) {
      return pickFirstValid(new Id[] {
        usePostedGradeOnly ? getHighestAttemptId() : getUpHighestAttemptId(), 
        getLastAttemptId() });
    }
    if (am.equals(GradableItem.AttemptAggregationModel.LOWEST)) {
      return pickFirstValid(new Id[] {
        usePostedGradeOnly ? getLowestAttemptId() : getUpLowestAttemptId(), 
        getLastAttemptId() });
    }
    // AVERAGE has no attempt of its own, so it uses the last graded attempt as the representative
    // attempt.
    if (GradableItem.AttemptAggregationModel.AVERAGE.equals(am)) {
      return pickFirstValid(new Id[] {
        usePostedGradeOnly ? getLastGradedAttemptId() : getUpLastGradedAttemptId(), 
        getLastAttemptId() });
    }
    if (am.equals(GradableItem.AttemptAggregationModel.FIRST)) {
      return pickFirstValid(new Id[] {
        usePostedGradeOnly ? getFirstGradedAttemptId() : getUpFirstGradedAttemptId(), 
        getFirstAttemptId() });
    }
    if (am.equals(GradableItem.AttemptAggregationModel.LAST)) {
      return pickFirstValid(new Id[] {
        usePostedGradeOnly ? getLastGradedAttemptId() : getUpLastGradedAttemptId(), 
        getLastAttemptId() });
    }
    // Any model not matched above yields null.
    return null;
  }
  
  // Returns the first id that is valid, or null if none is.
  private Id pickFirstValid(Id... ids)
  {
    for (Id id : ids)
    {
      if (Id.isValid(id)) {
        return id;
      }
    }
    return null;
  }
  
  public int getNumHistory()
  {
    // A null history counts as zero entries.
    return this.history != null ? this.history.size() : 0;
  }
  
  public DisplayGrade getDisplayGrade(GradableItem item, boolean isForPostedGrade)
  {
    boolean isEntitledToViewCourseGrades = GradebookEntitlement.ViewCourseGrades.isEntitled();
    DisplayGrade result;
    // With no attempt and no override, a display grade is built only for users entitled to view
    // course grades and only when a pending manual grade exists. Everyone else gets the null
    // display grade.
    if (isNoAttemptAndNoOverride())
    {
      if ((isEntitledToViewCourseGrades) && (getPendingManualGrade() != null)) {
        result = DisplayGrade.newInstance(this, item, isForPostedGrade, isEntitledToViewCourseGrades);
      } else {
        result = DisplayGrade.nullInstanceBigDecimal();
      }
    }
    else {
      result = DisplayGrade.newInstance(this, item, isForPostedGrade, isEntitledToViewCourseGrades);
    }
    return result;
  }
  
  private void deriveGradeScore(GradableItem.AttemptAggregationModel aggregationModel, Id graderUserId, boolean isForPostedGrade)
  {
    // Stored before the early exit, so even a derivation that computes nothing updates the grader
    // used by the cache checks.
    this._lastDerivedGraderUserId = graderUserId;
    // When there is no attempt, no override and no exempt attempt, the caches are left untouched,
    // which is null on the first call.
    if ((!isNoAttemptAndNoOverride()) || (isHasExemptAttempt()))
    {
      // Reset to empty first, so an invalid attempt id or a missing attempt leaves empty strings
      // rather than stale values.
      this._attemptGrade = "";
      this._gradeStatusKey = "";
      Id attemptId = getGradeAttemptId(aggregationModel, isForPostedGrade);
      if (Id.isValid(attemptId))
      {
        AttemptDetail attemptDetail = getAttempt(attemptId, graderUserId);
        if (attemptDetail != null)
        {
          this._gradeStatusKey = attemptDetail.getStatusKey();
          // For AVERAGE with a stored posted average, the attempt grade is the posted or up
          // average turned into text. Otherwise the chosen attempt formats its own grade, given
          // the _gradableItem field as cached, without loading it.
          if ((aggregationModel.equals(GradableItem.AttemptAggregationModel.AVERAGE)) && (getAverageScoreBigDecimal() != null)) {
            this._attemptGrade = ((isForPostedGrade ? getAverageScoreBigDecimal() : getUpAverageScoreBigDecimal()) + "");
          } else {
            this._attemptGrade = attemptDetail.getDisplayGrade(this, this._gradableItem, false).getUntranslatedString();
          }
        }
      }
      // A non-empty manual grade wins over the attempt. The stored score is shown via
      // toPlainString when present (92.50 gives "92.50", never "9.250E+1"), otherwise the manual
      // grade text. The status key is cleared.
      if (StringUtil.notEmpty(getManualGrade()))
      {
        this._grade = (getManualScoreBigDecimal() != null ? getManualScoreBigDecimal().toPlainString() : getManualGrade());
        this._gradeStatusKey = "";
      }
      else
      {
        this._grade = this._attemptGrade;
      }
    }
  }
  
  public AttemptDetail getAttempt(Id attemptId, Id graderUserId)
  {
    // A null or unset id returns null without loading any attempts. Otherwise the method scans the
    // attempt list for a matching id.
    if ((attemptId != null) && (attemptId.isSet()))
    {
      Iterator<AttemptDetail> it = getAttempts(graderUserId).iterator();
      while (it.hasNext()) {
        AttemptDetail attemptDetail = it.next();
        if (attemptId.equals(attemptDetail.getId())) {
          return attemptDetail;
        }
      }
      return null;
    }
    return null;
  }
  
  public List<AttemptDetail> getAttempts(Id graderUserId)
  {
    // With a valid grader, the attempts are filtered by that grader and fetched from the DAO on
    // every call, uncached. Without one, the cached list from getAttempts() is used.
    if (Id.isValid(graderUserId)) {
      return AttemptDAO.get().getAttemptsByGradeAndGrader(getId(), graderUserId);
    }
    return getAttempts();
  }
  
  public String getPendingManualGrade()
  {
    return this._pendingManualGrade;
  }
  
  public void setPendingManualGrade(String pendingManualGrade)
  {
    this._pendingManualGrade = pendingManualGrade;
  }
  
  @Deprecated
  public Double getPendingManualScore()
  {
    BigDecimal pms = getPendingManualScoreBigDecimal();
    return pms == null ? null : Double.valueOf(pms.doubleValue());
  }
  
  public BigDecimal getPendingManualScoreBigDecimal()
  {
    return this._pendingManualScoreBD;
  }
  
  public void setPendingManualScore(BigDecimal pendingManualScoreBD)
  {
    this._pendingManualScoreBD = pendingManualScoreBD;
  }
  
  public Id getPerfCodeId()
  {
    return this._perfCodeId;
  }
  
  public void setPerfCodeId(Id perfCodeId)
  {
    this._perfCodeId = perfCodeId;
  }
  
  public Boolean getAutomaticZero()
  {
    // A null stored flag is reported as false.
    return this._automaticZero != null ? this._automaticZero : Boolean.valueOf(false);
  }
  
  public void setAutomaticZero(Boolean automaticZero)
  {
    this._automaticZero = automaticZero;
  }
  
  public PerformanceCode getPerfCode()
  {
    // Only a valid pk id is looked up, and the lookup runs on every call, uncached. A missing code
    // or a BbSecurityException gives null.
    if (Id.isValidPkId(this._perfCodeId)) {
      try
      {
        return PerformanceCodeManagerFactory.getInstance().getPerformanceCode(this._perfCodeId);
      }
      catch (KeyNotFoundException|BbSecurityException e)
      {
        return null;
      }
    }
    return null;
  }
  
  public long countAttemptsPostedForGrade()
  {
    // Counts through the DAO, one query per call.
    return AttemptDAO.get().countAttemptsPostedForGrade(getId());
  }
}
