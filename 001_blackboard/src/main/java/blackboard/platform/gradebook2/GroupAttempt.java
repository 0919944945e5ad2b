/*
 * A group's attempt at a gradable item, mapped field by field onto the group_attempt table through
 * column annotations. Besides plain accessors, it loads its group assignment and gradebook column
 * on first use and caches them. It formats dates and the submitter's name in the current locale,
 * and derives display values such as a short grade string and truncated feedback or notes. A
 * staged grading row can be copied onto the attempt with stealFromStagedRow, and that row's id can
 * be kept with setStagedAttemptId. The override accessors are fixed, so the attempt never reports
 * an override. The nested Submitter holds a user's name parts, with null parts turned into empty
 * strings.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupSubmissionManagerFactory;
import blackboard.platform.coursecontent.impl.GroupAssignmentDAO;
import blackboard.platform.gradebook2.groupattempt.GroupAttemptActivity;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptStagedGradingDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.BundleUtil;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

@Table("group_attempt")
public class GroupAttempt extends AbstractIdentifiable implements SubmittableAndStagableAttempt, GradeDisplayableAttempt
{
  public static final DataType DATA_TYPE = new DataType(GroupAttempt.class);

  /**
   * Length threshold for getShortFeedbackToUser and getShortInstructorNotes. Text of 80 characters
   * or fewer is never truncated, and the short value then stays null.
   */
  public static final int MAX_COMMENT_LENGTH = 80;

  @Column("gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  @UpdateUse(Use.None)
  private Id _gradableItemId;

  @Column("qti_result_data_pk1")
  @RefersTo(value = Object.class, name = "blackboard.data.qti.results.ResultObject")
  private Id _assessmentAttemptId;

  @Column(value= "course_content_group_pk1")
  @RefersTo(GroupAssignment.class)
  private Id _groupAssignmentId;
  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId;

  @Column("groups_pk1")
  @RefersTo(Group.class)
  private Id _groupId;

  @Column(value = "group_name", multiByte = true)
  private String _groupName;


  @Column(value = "grade", multiByte = true)
  private String _grade;

  @Column("score")
  private BigDecimal _scoreBD;

  /**
   * Two columns back one FormattedText: the text itself and its format type.
   */
  @Column(value = { "instructor_notes", "notes_format_type"}, lob = true)
  private FormattedText _instructorNotes;

  @Column(value = { "instructor_comments", "feedback_format_type"}, lob = true)
  private FormattedText _feedbackToUser;

  @Column(value = "student_comments", multiByte = true, lob = true)
  private String _studentComments;

  /**
   * Starts true, so a new attempt's feedback is public; isFeedbackToUserHidden can only return
   * true after this is cleared.
   */
  @Column("comment_public_ind")
  private boolean _publicFeedbackToUser = true;

  /**
   * Every date field below starts as the moment the object is built, including the graded dates,
   * until a setter or a load replaces it.
   */
  @Column("date_added")
  @UpdateUse(Use.None)
  private Calendar _creationDate = Calendar.getInstance();

  @Column("date_modified")
  private Calendar _dateModified = Calendar.getInstance();

  @Column("attempt_date")
  private Calendar _attemptDate = Calendar.getInstance();

  @Column("first_graded_date")
  @UpdateUse(Use.None)
  private Calendar _attemptFirstGradedDate = Calendar.getInstance();

  @Column("last_graded_date")
  @UpdateUse(Use.None)
  private Calendar _attemptLastGradedDate = Calendar.getInstance();

  /**
   * Starts as NOT_ATTEMPTED, which isSubmitted treats as not submitted.
   */
  @Column("status")
  private AttemptStatus _status = AttemptStatus.NOT_ATTEMPTED;

  @Column(value = { "student_submission", "text_format_type"}, lob = true)
  private FormattedText _studentSubmission;

  /**
   * Nullable wrapper; isGradedAnonymously reads null as false.
   */
  @Column(value = "graded_anonymously_ind")
  private Boolean _gradedAnonymously;

  @Column("reconciliation_mode")
  private ReconciliationMode _reconciliationMode;

  @Column("show_staged_feedback")
  protected ShowStagedFeedbackMode _showStagedFeedbackMode = ShowStagedFeedbackMode.SHOW_ALL;

  @Column("ready_to_post_ind")
  protected Boolean _readyToPost = Boolean.FALSE;

  @Column("locked_grp_atmpt_actvty_pk1")
  @RefersTo(GroupAttemptActivity.class)
  private Id _groupAttemptActivityId;

  /**
   * Cache filled by getGroupAssignment on first call; package-private, so other classes in the
   * package can preset it.
   */
  GroupAssignment _groupAssignment;

  // transient fields, not mapped to columns
  private String _shortInstructorNotes;
  private String _shortFeedbackToUser;
  private GradableItem _gradableItem;
  /**
   * Held in memory only; set through setStagedAttemptId, for example with the id that
   * stealFromStagedRow returns.
   */
  private Id _stagedAttemptId = null;

  // presentation-layer property
  private boolean _countsTowardGrade;
  private Boolean _processViewUrls;

  private Map<String, Map<String, ?>> _submissionParams;


  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  @Override
  public Id getAssessmentAttemptId()
  {
    return _assessmentAttemptId;
  }

  @Override
  public void setAssessmentAttemptId(Id assessmentAttemptId)
  {
    _assessmentAttemptId = assessmentAttemptId;
  }

  @Override
  public FormattedText getStudentSubmission()
  {
    return _studentSubmission;
  }

  @Override
  public void setStudentSubmission(FormattedText studentSubmission)
  {
    _studentSubmission = studentSubmission;
  }

  @Override
  public Calendar getCreationDate()
  {
    return _creationDate;
  }

  public String getFormattedCreateDate()
  {
    return getFormattedDate(_creationDate);
  }

  @Override
  public Calendar getDateModified()
  {
    return _dateModified;
  }

  public String getFormattedModifiedDate()
  {
    return getFormattedDate(_dateModified);
  }

  public String getFormattedAttemptDate()
  {
    return getFormattedDate(_attemptDate);
  }

  /**
   * A null calendar yields an empty string. Otherwise the instant is formatted with medium date
   * and medium time styles in the locale current at call time.
   */
  private String getFormattedDate(Calendar _calendarDate)
  {
    if (null == _calendarDate) {
      return("");
    }
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return(locale.formatDateTime(_calendarDate.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM));
  }

  public Id getGroupAttemptActivityId()
  {
    return _groupAttemptActivityId;
  }

  public void setGroupAttemptActivityId(Id groupAttemptActivityId)
  {
    _groupAttemptActivityId = groupAttemptActivityId;
  }

  @Override
  public void setCreationDate(Calendar date)
  {
    this._creationDate = date;
  }

  public void setModifiedDate(Calendar date)
  {
    this._dateModified = date;
  }

  @Override
  public FormattedText getFeedBackToUser()
  {
    return _feedbackToUser;
  }

  @Override
  public void setFeedBackToUser(FormattedText backToUser)
  {
    this._feedbackToUser = backToUser;
  }

  @Override
  public FormattedText getInstructorNotes()
  {
    return _instructorNotes;
  }

  @Override
  public void setInstructorNotes(FormattedText notes)
  {
    this._instructorNotes = notes;
  }

  @Override
  public String getStudentComments()
  {
    return _studentComments;
  }

  @Override
  public void setStudentComments(String comments)
  {
    this._studentComments = comments;
  }

  @Override
  public BigDecimal getScoreBigDecimal()
  {
      return _scoreBD;
  }

  @Override
  public void setScore(BigDecimal scoreBD) {
    // A null argument is stored as zero, so this setter never leaves the score null. A fresh or
    // loaded attempt can still hold null.
    if (scoreBD != null){
      this._scoreBD = scoreBD;
    } else {
      _scoreBD = BigDecimal.ZERO;
    }
  }

  @Override
  @Deprecated
  public double getScore()
  {
    BigDecimal score = getScoreBigDecimal();
    // A null score reads as 0 through this deprecated double view.
    return score == null ? 0 : score.doubleValue();
  }

  @Override
  @Deprecated
  public void setScore(double score) {
    // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than the
    // long binary expansion of the double.
    setScore(BigDecimal.valueOf(score));
  }

  @Override
  public String getGrade()
  {
    // A null grade reads as an empty string here, but getDisplayGrade still sees the raw null.
    return _grade == null ? "" : _grade;
  }

  @Override
  public void setGrade(String input)
  {
    this._grade = input;
  }

  @Override
  public DisplayGrade getDisplayGrade(GradeDetail gradeDetail, GradableItem gradableItem, boolean ignoreStatus)
  {
    return DisplayGrade.newInstance(this, gradeDetail, gradableItem, ignoreStatus);
  }

  @Override
  public AttemptStatus getStatus()
  {
    return _status;
  }

  public String getStatusKey()
  {
    if (null == _status) {
      return "unknown.status";
    }
    return _status.getBundleKey();
  }

  public String getStatusDisplayName()
  {
    return BundleUtil.getMessage("gradebook2", getStatusKey());
  }

  @Override
  public void setStatus(AttemptStatus status)
	{
    _status = status;
  }

  public String getShortFeedbackToUser()
  {
    // Computed once and cached. A value is only produced when the formatted text exceeds 80
    // characters, so shorter text leaves this null and the check reruns on each call.
    // setFeedBackToUser does not clear the cache, and a value given to setShortFeedbackToUser is
    // returned as is.
    if(null == _shortFeedbackToUser && null != _feedbackToUser)
    {
      if(_feedbackToUser.getFormattedText().length() > MAX_COMMENT_LENGTH)
      {
        _shortFeedbackToUser = StringUtil.truncate(_feedbackToUser.getFormattedText(), MAX_COMMENT_LENGTH, true);
      }
    }
    return _shortFeedbackToUser;
  }

  public void setShortFeedbackToUser(String shortFeedbackToUser)
  {
    _shortFeedbackToUser = shortFeedbackToUser;
  }

  public String getShortInstructorNotes()
  {
    // Same caching rule as getShortFeedbackToUser, applied to the instructor notes.
    if(null == _shortInstructorNotes && null != _instructorNotes)
    {
      if(_instructorNotes.getFormattedText().length() > MAX_COMMENT_LENGTH)
      {
        _shortInstructorNotes = StringUtil.truncate(_instructorNotes.getFormattedText(), MAX_COMMENT_LENGTH, true);
      }
    }
    return _shortInstructorNotes;
  }

  public void setShortInstructorNotes(String shortInstructorNotes)
  {
    _shortInstructorNotes = shortInstructorNotes;
  }

  @Override
  public Calendar getAttemptedDate()
  {
    return _attemptDate;
  }

  @Override
  public void setAttemptedDate(Calendar date)
  {
    this._attemptDate = date;
  }

  public Calendar getAttemptFirstGradedDate() {
    return _attemptFirstGradedDate;
  }

  public void setAttemptFirstGradedDate(Calendar attemptFirstGradedDate) {
    this._attemptFirstGradedDate = attemptFirstGradedDate;
  }

  public Calendar getAttemptLastGradedDate() {
    return _attemptLastGradedDate;
  }

  public void setAttemptLastGradedDate(Calendar attemptLastGradedDate) {
    this._attemptLastGradedDate = attemptLastGradedDate;
  }

  public boolean isLateSubmission()
  {
    // Walks group assignment, then its content, then the content's gradebook item; the first step
    // may hit the database on first use. A submission is late only when the due date is strictly
    // before the attempt date. Example: due 10:00 and attempted 10:00 is not late; attempted 10:01
    // is.
    GradableItem item = this.getGroupAssignment().getContent().getGradebookItem();
    if ( item.isDueDateSet() && _attemptDate != null ) {
      return item.getDueDate().before( _attemptDate );
    }
    return false;
  }

  public boolean isPublicFeedbackToUser()
  {
    return _publicFeedbackToUser;
  }

  public void setPublicFeedbackToUser(boolean publicFeedbackToUser)
  {
    this._publicFeedbackToUser = publicFeedbackToUser;
  }

  public boolean isFeedbackToUserHidden()
  {
    // Whitespace-only feedback counts as empty, so it is not reported as hidden even when feedback
    // is private.
    return (!_publicFeedbackToUser && _feedbackToUser != null && _feedbackToUser.getText().trim().length() > 0);
  }

  public String getDisplayGrade() {
    // A missing status or NEEDS_GRADING shows as a dash, before any score or grade is looked at.
    if(_status == null || _status.equals(AttemptStatus.NEEDS_GRADING)) {
      return "-";
    }
    BigDecimal gradeBD = null;
    // A grade that does not parse as a number leaves gradeBD null, so only the nonzero-score
    // branch can then pick the score.
    if (_grade != null) {
      try {
        gradeBD = new BigDecimal(_grade);
      } catch (NumberFormatException e) {
        // non-numeric grade text
        gradeBD = null;
      }
    }

    // The score wins when the grade is null, the score is null, the grade equals the score
    // numerically (compareTo ignores scale, so "85.0" matches 85), or the score is nonzero. Past
    // this test both fields are non-null and the score is zero. Examples: score 7.5 with grade "B"
    // gives the formatted 7.5; score 0 with grade "A" gives "A".
    if ((_grade == null || _scoreBD==null || (gradeBD != null && _scoreBD.compareTo(gradeBD)==0)) || _scoreBD.compareTo(BigDecimal.ZERO)!=0) {
      return GradeFormat.formatScoreForDisplay(_scoreBD);
    }

    // With a zero score, a grade of "!" displays as an empty string; any other grade text is shown
    // verbatim.
    if(_grade.equals("!")) {
      return "";
    }

    return _grade;
  }

  // this column on group_attempt is updatable
  public Id getGroupAssignmentId()
  {
    return _groupAssignmentId;
  }

  public void setGroupAssignmentId(Id groupAssignmentId)
  {
    _groupAssignmentId = groupAssignmentId;
  }

  public String getSubmittedBy()
  {
    // No stored user yields an empty string without a lookup.
    if (_userId == null) {
      return "";
    }
    try
    {
      // Loads the user on every call and formats a short name in the current locale. Any failure,
      // including a missing user, is rethrown wrapped in a RuntimeException.
      User user = UserDbLoader.Default.getInstance().loadById(_userId);
      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      return(locale.formatName(user, BbLocale.Name.SHORT));
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public GroupAssignment getGroupAssignment()
  {
    // Only a non-null result is cached, so a null load is repeated on the next call.
    if (_groupAssignment != null) {
        return _groupAssignment;
    } else {
      _groupAssignment = GroupAssignmentDAO.get().loadById(_groupAssignmentId);
      return _groupAssignment;
    }
  }

  public Collection<GroupAttemptFile> getStudentFiles()
  {
      // Each file getter queries afresh by this attempt's id and one file type; nothing is cached.
      return GroupSubmissionManagerFactory.getInstanceNoTransaction().loadGroupAttemptFilesByFileType(getId(), AttemptFileType.STUDENT);
  }

  public Collection<GroupAttemptFile> getInstructorNotesFiles()
  {
      return GroupSubmissionManagerFactory.getInstanceNoTransaction().loadGroupAttemptFilesByFileType(getId(), AttemptFileType.INSTRUCTOR_NOTES);
  }

  public Collection<GroupAttemptFile> getFeedbackFiles()
  {
      return GroupSubmissionManagerFactory.getInstanceNoTransaction().loadGroupAttemptFilesByFileType(getId(), AttemptFileType.INSTRUCTOR_COMMENTS);
  }

  public boolean isSubmitted()
  {
    // Only these three statuses count as submitted; any other status, including null, does not.
    return (getStatus() == AttemptStatus.NEEDS_GRADING) || (getStatus() == AttemptStatus.NEEDS_MORE_GRADING) || (getStatus() == AttemptStatus.COMPLETED);
  }

  /**
   * Name parts and override status for one user, used for display. Null name parts become empty
   * strings; the user name is kept as given.
   */
  public static class Submitter
  {
    private Id __userId;
    private Id _courseUserId;
    private String _title;
    private String _firstName;
    private String _middleName;
    private String _lastName;
    private String _userName;
    private String _other;
    private String _suffix;
    private BaseAttempt.OverrideStatus _overridden;

    /**
     * Creates a new Submitter from the given parameters. Null values for title,
     * firstName, middleName, lastName, other, or suffix will be converted to the empty string.
     */
    @Deprecated
    public Submitter(Id userId, Id courseUserId, String firstName, String lastName, String userName, boolean overridden, String title, String middleName, String other, String suffix)
    {
      // Maps true to GRADE_FEEDBACK_OVERRIDE and false to NO_OVERRIDE. isOverridden reverses only
      // that first mapping, so any other status reads as false.
      this(userId, courseUserId, firstName, lastName, userName, overridden ? BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE : BaseAttempt.OverrideStatus.NO_OVERRIDE, title, middleName, other, suffix);
    }

    public Submitter(Id userId, Id courseUserId, String firstName, String lastName, String userName, BaseAttempt.OverrideStatus overrideStatus, String title, String middleName, String other, String suffix)

    {
      __userId = userId;
      _courseUserId = courseUserId;
      _title = (title == null) ? "" : title;
      _firstName = (firstName == null) ? "" : firstName;
      _middleName = (middleName == null) ? "" : middleName;
      _lastName = (lastName == null) ? "" : lastName;
      _other = (other == null) ? "" : other;
      _suffix = (suffix == null) ? "" : suffix;
      _userName = userName;
      _overridden = overrideStatus;
    }

    public String getFirstName()
    {
      return _firstName;
    }

    public String getLastName()
    {
      return _lastName;
    }

    @Deprecated
    public boolean isOverridden()
    {
      return BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(_overridden);
    }

    public BaseAttempt.OverrideStatus getOverrideStatus()
    {
      return _overridden;
    }

    public String getUserName()
    {
      return _userName;
    }

    public String getShortLocaleName()
    {
      // Uses the locale current at call time, while getLongLocaleName takes the locale from the
      // caller.
      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      return(locale.formatName(_firstName, _middleName, _lastName, _title, _other, _suffix, BbLocale.Name.SHORT));
    }

    public String getLongLocaleName(BbLocale locale)
    {
      return(locale.formatName(_firstName, _middleName, _lastName, _title, _other, _suffix, BbLocale.Name.LONG));
    }

    public Id getUserId() {
      return __userId;
    }

    public void setUserId(Id userId) {
      __userId = userId;
    }

    public Id getCourseUserId() {
      return _courseUserId;
    }

    public String getTitle()
    {
      return _title;
    }

    public String getMiddleName()
    {
      return _middleName;
    }

    public String getOther()
    {
      return _other;
    }

    public String getSuffix()
    {
      return _suffix;
    }

  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }

  public String getGroupName()
  {
    return _groupName;
  }

  public void setGroupName(String groupName)
  {
    _groupName = groupName;
  }

  @Override
  public boolean isGradedAnonymously()
  {
    return (_gradedAnonymously == null ? false: _gradedAnonymously);
  }

  @Override
  public void setGradedAnonymously(Boolean gradedAnonymously)
  {
    this._gradedAnonymously = gradedAnonymously;
  }

  @Override
  public ReconciliationMode getReconciliationMode()
  {
    return _reconciliationMode;
  }

  @Override
  public void setReconciliationMode(ReconciliationMode reconciliationMode)
  {
    _reconciliationMode = reconciliationMode;
  }

  @Override
  public GradableItem getGradebookItem()
  {
    // Loads only when nothing is cached and an id is set. A failed load is logged and null is
    // returned, and the next call tries again.
    if (_gradableItem == null && _gradableItemId != null)
    {
      try
      {
        _gradableItem = GradableItemDAO.get().loadById(_gradableItemId);
      }
      catch (KeyNotFoundException | PersistenceRuntimeException e)
      {
        LogServiceFactory.getInstance().logError("Failed to load gradebook column " + _gradableItemId.toExternalString(), e);
      }
    }
    return _gradableItem;
  }

  public void setGradebookItem(GradableItem gradebookItem)
  {
    // Only an item whose id equals the stored id is cached; anything else, including any item
    // while the stored id is null, is ignored without error.
    if (gradebookItem != null && gradebookItem.getId().equals(_gradableItemId))
    {
      _gradableItem = gradebookItem;
    }
  }

  /**
   * Finds a staged grading row for this attempt (by grader when delegated and not reconciled,
   * otherwise the anonymous row when anonymous) and copies its gradable fields onto this object.
   * @return the id of the staged grading row copied from; null if there was none
   */
  public Id stealFromStagedRow(boolean isAnonymous, boolean isDelegated, Id graderUserId)
  {
    // The per-grader row is tried only for delegated grading with no reconciliation mode set; the
    // anonymous row is the fallback. Example: delegated and anonymous with no row for this grader
    // copies the anonymous row. This method does not set the staged attempt id; callers keep the
    // returned id themselves.
    GroupAttemptStagedGrading stagedRow = null;
    if (isDelegated && null == getReconciliationMode()) {
      stagedRow = GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(getId(), graderUserId);
    }
    if (stagedRow == null && isAnonymous) {
      stagedRow = GroupAttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(getId());
    }
    if (stagedRow != null)
    {
      stagedRow.copyOverAttempt(this);
      return stagedRow.getId();
    }
    return null;
  }

  @Override
  public boolean isOverride()
  {
    // Override state is fixed for group attempts: the getters report no override and both setters
    // ignore their argument.
    return false;
  }

  @Override
  public void setOverride(boolean b)
  {
  }
  
  @Override
  public BaseAttempt.OverrideStatus getOverrideStatus()
  {
    return BaseAttempt.OverrideStatus.NO_OVERRIDE;
  }
  
  @Override
  public void setOverrideStatus(BaseAttempt.OverrideStatus override)
  {
  }

  @Override
  public boolean isTheActualGroupAttempt()
  {
    // Always true for this class.
    return true;
  }

  public void setStagedAttemptId(Id id)
  {
    this._stagedAttemptId=id;
  }

  /**
   * Id of the staged grading row whose fields were copied onto this attempt, if set.
   */
  public Id getStagedAttemptId()
  {
    return _stagedAttemptId;
  }

  @Override
  public ShowStagedFeedbackMode getShowStagedFeedBackMode()
  {
    return _showStagedFeedbackMode;
  }

  @Override
  public void setShowStagedFeedbackMode(ShowStagedFeedbackMode showStagedFeedbackMode)
  {
    _showStagedFeedbackMode = showStagedFeedbackMode;
  }

  public boolean isReadyToPost()
  {
    // Null reads as false, matching the column's FALSE default.
    return _readyToPost == null ? false : _readyToPost;
  }

  public void setReadyToPost(Boolean _readyToPost)
  {
    this._readyToPost = _readyToPost;
  }

  @Override
  public boolean haveGradableItem()
  {
    // Both answers are constant: a gradable item is always reported, and there is never a separate
    // grade id.
    return true;
  }

  @Override
  public Id getGradeId()
  {
    return null;
  }

  public boolean isCountsTowardGrade()
  {
    // Held in memory only and false until set.
    return _countsTowardGrade;
  }

  public void setCountsTowardGrade(boolean countsTowardGrade)
  {
    _countsTowardGrade = countsTowardGrade;
  }
  
  @Override
  public Boolean getProcessViewUrls()
  {
    // An unset value reads as TRUE, so URLs are processed by default.
    return _processViewUrls == null ? Boolean.TRUE : _processViewUrls;
  }

  public void setProcessViewUrls(Boolean processViewUrls)
  {
    _processViewUrls = processViewUrls;
  }

  @Override
  public Map<String, Map<String, ?>> getSubmissionParams()
  {
    return _submissionParams;
  }

  @Override
  public void setSubmissionParams(Map<String, Map<String, ?>> submissionParams)
  {
    _submissionParams = submissionParams;
  }

}
