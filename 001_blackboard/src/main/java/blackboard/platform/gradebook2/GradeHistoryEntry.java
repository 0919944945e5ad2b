/*
 * Holds one logged grade change, mapped to the gradebook_log table through annotated fields: the
 * graded user, the modifier, the score, both comments, attempt data and an event key. getScoreInfo
 * turns the stored event key into a language key for display. When the key is empty, null or the
 * generic delegated marker, it derives the key from the exemption, score, comment, attempt-date
 * and deletion data instead. anonymizeEntry replaces the user's name fields with a localized
 * anonymous label built from the anonymizing id. It also replaces the modifier's fields when
 * getModifierWasStudent decides the student acted. Display getters format dates, names and scores
 * with the current locale and turn nulls into empty values.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@Table("gradebook_log")
public class GradeHistoryEntry extends AbstractIdentifiable
{

  /**
   * Language key for a plain attempt submission; getModifierWasStudent compares the derived key
   * against this same constant, so both paths must keep using it.
   */
  private static final String INSTRUCTOR_GRADE_DETAIL_ATTEMPT_SUBMITTED = "instructor.grade.detail.attempt.submitted";

  // Event keys for group events.
  public static final String EVENT_KEY_GROUP_SUBMISSION = "grp_submission";
  public static final String EVENT_KEY_GROUP_SUBMIT = "grp_submit";
  public static final String EVENT_KEY_GROUP_SUBMIT_OVERRIDE = "grp_submit_override";
  public static final String EVENT_KEY_REVERT_TO_GROUP_GRADE = "revert_to_grp_grade";
  public static final String EVENT_KEY_GROUP_GRADE_UPDATE = "grp_grade_update";

  /**
   * getScoreInfo appends each non-empty key to "instructor.grade.history.event.", so renaming a
   * constant changes which language key is looked up; keys must also fit the 20-character limit on
   * getEventKey.
   */
  public static final String EVENT_KEY_SUBMIT = "submit";
  public static final String EVENT_KEY_QUESTION_REGRADING = "question_regrading";
  public static final String EVENT_KEY_CANVAS_ELEMENT_DROPPED = "canvas_item_dropped";
  public static final String EVENT_KEY_ASSMT_POINTS_CHANGED = "assmt_points_changed";
  public static final String EVENT_FULL_CREDIT_CHANGED = "full_credit_changed";
  public static final String EVENT_KEY_ALL_LOG_CLEARED = "all_log_cleared";
  public static final String EVENT_PARTIALLY_GRADED_KEY = "partial";
  public static final String EVENT_KEY_RECONCILE_GRADE = "reconcile_grade";
  public static final String EVENT_KEY_GROUP_RECONCILE_GRADE = "grp_reconcile_grade";
  // other events
  public static final String NO_EVENT_KEY = "";

  // Stored in place of EVENT_KEY_REVERT_TO_GROUP_GRADE and EVENT_KEY_GROUP_GRADE_UPDATE
  // when the event is delegated (see convertEventToDelegateEvent).
  private static final String EVENT_KEY_DELEGATED_REVERT_TO_GROUP_GRADE = "dlgtd_rvrt_grp_grd";
  private static final String EVENT_KEY_DELEGATED_GROUP_GRADE_UPDATE = "dlgtd_grp_grd_pdt";
  // Generic key marking an entry without a specific event as delegated; the resulting
  // language key gets "delegated." prefixed to it.
  private static final String EVENT_KEY_GENERIC_DELEGATED = "delegated";
  // events initiated by students
  private static final List<String> STUDENT_EVENTS = new ArrayList<>();
  static {

    // Any event key in this list makes getModifierWasStudent true, whatever language key the
    // entry's data would derive.
    STUDENT_EVENTS.add(EVENT_KEY_GROUP_SUBMISSION);
    STUDENT_EVENTS.add(EVENT_KEY_SUBMIT);
    STUDENT_EVENTS.add(EVENT_KEY_GROUP_SUBMIT);
    STUDENT_EVENTS.add(EVENT_KEY_GROUP_SUBMIT_OVERRIDE);
  }

  /**
   * The delegated group keys are included so delegated group events still get the group label in
   * anonymizeEntry.
   */
  private static final List<String> GROUP_EVENTS = new ArrayList<>();
  static {
    GROUP_EVENTS.add(EVENT_KEY_GROUP_SUBMISSION);
    GROUP_EVENTS.add(EVENT_KEY_GROUP_SUBMIT);
    GROUP_EVENTS.add(EVENT_KEY_GROUP_SUBMIT_OVERRIDE);
    GROUP_EVENTS.add(EVENT_KEY_REVERT_TO_GROUP_GRADE);
    GROUP_EVENTS.add(EVENT_KEY_GROUP_GRADE_UPDATE);
    GROUP_EVENTS.add(EVENT_KEY_DELEGATED_REVERT_TO_GROUP_GRADE);
    GROUP_EVENTS.add(EVENT_KEY_DELEGATED_GROUP_GRADE_UPDATE);
  }

  public static final DataType DATA_TYPE = new DataType(GradeHistoryEntry.class);

  /**
   * A comment counts as truncated only when its formatted text is longer than this; 81 characters
   * gives true, 80 gives false.
   */
  public static final int MAX_COMMENT_LENGTH = 80;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Overwrites identity fields in memory; it reads the anonymizing id and the event key, so both
   * should be set before calling.
   */
  public void anonymizeEntry()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("gradebook2");
    String anonReplacementName = "";
    // A key in GROUP_EVENTS selects the group label; null or any other key selects the student
    // label.
    if (isGroupEventKey()) 
    {
      anonReplacementName = bundle.getString("attempt.nav.jump.to.user.anonymous.group", String.valueOf(this.getAnonymizingId()));

    } else
    {
      anonReplacementName = bundle.getString("attempt.nav.jump.to.user.anonymous.student", String.valueOf(this.getAnonymizingId()));                                      
    }

    // The user id is cleared so the entry no longer refers to the graded user.
    _userId = Id.UNSET_ID;

    // The formatted name is set directly because getFormattedName rebuilds only when it is empty;
    // leaving it empty would rebuild it from the replaced name parts.
    _username = anonReplacementName;
    _firstname = anonReplacementName;
    _formattedName = anonReplacementName;
    // The remaining name parts are blanked so nothing else that reads them shows the real name.
    _lastname = "";
    _middleName = "";
    _otherName = "";
    _suffix = "";
    _title = "";
    
    /*
     * Only anonymize the modifier when the modifier was the student;
     * some grading events are initiated by the system.
     */
    if (getModifierWasStudent()) {
      // getModifierWasStudent reads only the event key, score, exemption, attempt and role data,
      // so changing the name fields above does not alter this decision.
      _modifierUsername = anonReplacementName;
      _modifierFirstname = anonReplacementName;
      // Setting the formatted name keeps getModifierFormattedName from rebuilding it out of the
      // cleared last name.
      _modifierFormattedName = anonReplacementName;
      _modifierLastname = "";
      
      // We don't want these to point to anyone.
      _modifierIpAddress = "";
      _modifierId = Id.UNSET_ID;
    }

  }
  /**
   * Returns the language key describing the event of this entry.
   */
  public String getScoreInfo() {

    // A non-empty event key other than the generic delegated one maps directly
    // to a language key; otherwise the key is derived from the entry's data.
    boolean delegatedGrade = false;

    // The generic marker sets the flag and falls through to derivation; e.g. key "delegated", no
    // attempt date and exempt true give "delegated.instructor.grade.history.exempted".
    if (EVENT_KEY_GENERIC_DELEGATED.equals(_eventKey)) 
    {
      delegatedGrade = true;
    }
    else if (null != _eventKey && _eventKey.length() > 0)
    {
      // E.g. "grp_submit" gives "instructor.grade.history.event.grp_submit"; stored delegated
      // group keys such as "dlgtd_rvrt_grp_grd" take this path as well.
      return "instructor.grade.history.event." + _eventKey;
    }

    // Reached only for a null or empty key or the generic delegated marker.
    String basicKey = getBasicLanguageKeyForEvent();
    if (delegatedGrade)
    {
      return "delegated." + basicKey;
    }

    return basicKey;
  }

  /**
   * Derives the language key for the event from the attempt date, exemption,
   * score, comment and deletion data of this entry.
   */
  private String getBasicLanguageKeyForEvent()
  {
    // Without an attempt date the entry concerns the override grade or exemption.
    if (null == _attemptCreationDate)
    {
      // A non-null exempt flag wins over score and comment; its value picks exempted or cleared.
      if (null != _exempt)
        return _exempt ? "instructor.grade.history.exempted" : "instructor.grade.history.clearedExemption";
      else
      {
        // Order matters: a score, even an empty one, means an override grade before the comment is
        // considered.
        if (null != _score)
          return "instructor.grade.history.event.override.grade";
        else if (null != _forStudentComment) // score null, but comment not null - check if this log is for instructor comment update
          return "instructor.grade.detail.student.feedback.updated";
        else // score and comment both null - if this log is for instructor feedback update then both score and comment null
          return "instructor.grade.detail.override.grade.cleared";
      }
    }

    // With an attempt date, an exemption by a non-student is checked first; isExemptionEvent only
    // returns true when _exempt is non-null, so unboxing it here cannot meet null.
    if (isExemptionEvent())
      return _exempt ? "instructor.grade.history.attempt.ignored" : "instructor.grade.history.attempt.notIgnored";
    else if (null != _score) {
      // A blank score such as "  " means the attempt grade was nulled; a hidden attempt is checked
      // only for a non-blank score.
      if (0 == _score.trim().length()) 
        return "instructor.grade.detail.attempt.grade.nulled";
      else if (isHideAttempt()) {
        return "instructor.grade.history.event.attempt.hide.grade";
      } else
        return "instructor.grade.history.event.attempt.grade";
    }
    else if (_attemptDeleted)
      return "instructor.grade.detail.attempt.grade.cleared";
    else
      return INSTRUCTOR_GRADE_DETAIL_ATTEMPT_SUBMITTED;
  }

  public boolean isInstructorCommentTruncated()
  {
    // A null comment is never truncated; the getter's empty substitute is not used here.
    return null != _instructorComment && _instructorComment.getFormattedText().length() > MAX_COMMENT_LENGTH;
  }

  public boolean isForStudentCommentTruncated()
  {
    return null != _forStudentComment && _forStudentComment.getFormattedText().length() > MAX_COMMENT_LENGTH;
  }

  /**
   * Use in the user interface where the translated title is appropriate.
   *
   * @return the display title
   */
  public String getItemDisplayTitle()
  {
    return _itemDisplayTitle;
  }

  public void setItemDisplayTitle(String itemDisplayTitle)
  {
    _itemDisplayTitle = itemDisplayTitle;
  }

  /**
   * Use where a single title is required.
   *
   * @return the display title if set and not blank, else the item title.
   */
  public String getItemTitle()
  {
    // A blank display title such as " " falls back to the item title, which may itself be null.
    return (null != _itemDisplayTitle && _itemDisplayTitle.trim().length() > 0) ? _itemDisplayTitle : _itemTitle;
  }

  public void setItemTitle(String itemTitle)
  {
    _itemTitle = itemTitle;
  }

  public Calendar getRawDate()
  {
    return _dateLogged;
  }

  public String getDate()
  {
    // Requires _dateLogged to be set; it is formatted as medium date and time in the current
    // locale.
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTime(_dateLogged.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM);
  }

  public String getFormattedAttemptDate()
  {
    // Unlike getDate, a missing attempt date gives an empty string.
    if (null == _attemptCreationDate)
    {
      return "";
    }

    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTime(_attemptCreationDate.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM);
  }

  public boolean hasUserData()
  {
    // Only the raw username is checked; after anonymizeEntry it holds the label, so this stays
    // true.
    return _username != null;
  }

  public boolean hasModifierData()
  {
    return _modifierUsername != null;
  }

  /**
   * Returns true if this entry represents an exemption event: the modifier is not
   * a student and the exempt flag is set.
   */
  public boolean isExemptionEvent()
  {
    // A student modifier never counts as an exemption; otherwise any non-null exempt value, true
    // or false, does.
    if (CourseRole.Ident.isStudent(_modifierRole)) {
      return false;
    }
    if (null != _exempt) {
      return true;
    }
    return false;
  }

  public Boolean getExempt()
  {
    return _exempt;
  }

  public void setExempt(Boolean exempt)
  {
    _exempt = exempt;
  }

  public Calendar getAttemptCreationDate()
  {
    return _attemptCreationDate;
  }

  public void setAttemptCreationDate(Calendar attemptCreationDate)
  {
    _attemptCreationDate = attemptCreationDate;
  }

  public boolean isAttemptDeleted()
  {
    return _attemptDeleted;
  }

  public void setAttemptDeleted(boolean attemptDeleted)
  {
    _attemptDeleted = attemptDeleted;
  }

  public boolean isGradedAnonymously()
  {
    // A null flag is read as not graded anonymously.
    return _gradedAnonymously == null ? false : _gradedAnonymously.booleanValue();
  }

  public void setGradedAnonymously(Boolean gradedAnonymously)
  {
    _gradedAnonymously = gradedAnonymously;
  }

  @Length(max = 50, message = "grade.history.validation.user.name.length")
  public String getUsername()
  {
    return _username;
  }

  public void setUsername(String username)
  {
    _username = username;
  }

  @Length(max = 100, message = "grade.history.validation.first.name.length")
  public String getFirstname()
  {
    return _firstname;
  }

  public void setFirstname(String firstname)
  {
    _firstname = firstname;
  }

  @Length(max = 100, message = "grade.history.validation.last.name.length")
  public String getLastname()
  {
    return _lastname;
  }

  public void setLastname(String lastname)
  {
    _lastname = lastname;
  }

  public String getFormattedName()
  {
    // The short-form name is built from all name parts once and cached; later setter calls on
    // those parts do not refresh it while it is non-empty.
    if (StringUtil.isEmpty(_formattedName))
    {
      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      _formattedName = locale.formatName(_firstname, _middleName, _lastname, _title, _otherName, _suffix, BbLocale.Name.SHORT);
    }

    return _formattedName;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id studentId)
  {
    _userId = studentId;
  }

  public FormattedText getForStudentComment()
  {
    // A null comment yields a new empty FormattedText that is not stored, so the field stays null.
    return ifNullEmptyFormattedText(_forStudentComment);
  }

  public void setForStudentComment(FormattedText forStudentComment)
  {
    _forStudentComment = forStudentComment;
  }

  public FormattedText getInstructorComment()
  {
    return ifNullEmptyFormattedText(_instructorComment);
  }

  public void setInstructorComment(FormattedText instructorComment)
  {
    _instructorComment = instructorComment;
  }

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  @Length(max = 50, message = "grade.history.validation.modifier.user.name.length")
  public String getModifierUsername()
  {
    // Returns "" for null, while hasModifierData reads the raw field and still reports no data.
    return ifNullEmptyString(_modifierUsername);
  }

  public void setModifierUsername(String modifierUsername)
  {
    _modifierUsername = modifierUsername;
  }

  @Length(max = 100, message = "grade.history.validation.modifier.first.name.length")
  public String getModifierFirstname()
  {
    return ifNullEmptyString(_modifierFirstname);
  }

  public void setModifierFirstname(String modifierFirstname)
  {
    _modifierFirstname = modifierFirstname;
  }

  @Length(max = 100, message = "grade.history.validation.modifier.last.name.length")
  public String getModifierLastname()
  {
    return ifNullEmptyString(_modifierLastname);
  }

  public void setModifierLastname(String modifierLastname)
  {
    _modifierLastname = modifierLastname;
  }

  public String getModifierFormattedName()
  {
    if (StringUtil.isEmpty(_modifierFormattedName))
    {
      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      // Only first and last name feed the modifier's name; the other parts are passed as empty
      // strings. The result is cached like getFormattedName.
      _modifierFormattedName = locale.formatName(_modifierFirstname, "", _modifierLastname, "", "", "", BbLocale.Name.SHORT);
    }
    return _modifierFormattedName;
  }

  public Id getModifierId()
  {
    return _modifierId;
  }

  public void setModifierId(Id modifierId)
  {
    _modifierId = modifierId;
  }

  public String getModifierRole()
  {
    return _modifierRole;
  }

  public void setModifierRole(String roleIndentifer)
  {
    _modifierRole = roleIndentifer;
  }

  @Length(max = 15, message = "grade.history.validation.modifier.ipaddress.length")
  public String getModifierIpAddress()
  {
    return ifNullEmptyString(_modifierIpAddress);
  }

  public void setModifierIpAddress(String modifierIpAddress)
  {
    _modifierIpAddress = modifierIpAddress;
  }

  @Length(max = 32, message = "grade.history.validation.grade.length")
  public String getScore()
  {
    return _score;
  }

  public String getLocalizedScore()
  {
    try
    {
      // An empty score or a hidden attempt shows nothing; other scores are parsed as decimals for
      // display.
      if (StringUtil.isEmpty(_score) || isHideAttempt())
        return "";
      else
        return GradeFormat.formatScoreForDisplay(new BigDecimal(_score));
    }
    catch (Exception e)
    {
      // Scores that are not decimal numbers, for example a letter such as "A", make BigDecimal
      // throw, and the raw text is returned.
      return _score;
    }
  }

  public void setScore(String score)
  {
    _score = score;
  }

  public Calendar getDateLogged()
  {
    return _dateLogged;
  }

  public void setDateLogged(Calendar dateLogged)
  {
    _dateLogged = dateLogged;
  }

  public String getMiddleName()
  {
    return _middleName;
  }

  public void setMiddleName(String middleName)
  {
    _middleName = middleName;
  }

  public String getOtherName()
  {
    return _otherName;
  }

  public void setOtherName(String otherName)
  {
    _otherName = otherName;
  }

  public String getSuffix()
  {
    return _suffix;
  }

  public void setSuffix(String suffix)
  {
    _suffix = suffix;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  private String ifNullEmptyString(String str)
  {
    if (str == null)
      return "";
    else
      return str;
  }

  private FormattedText ifNullEmptyFormattedText(FormattedText str)
  {
    if (str == null)
      return new FormattedText();
    else
      return str;
  }

  @Override
  public String toString()
  {
    // The modifier id and attempt date print "<NULL>" when absent; the date uses DateFormat's
    // default-locale format rather than BbLocale.
    return this.getClass().getName() + '@' + Integer.toHexString(this.hashCode()) + "\n" +
            "    Id: " + this.getId().getExternalString() + "\n" +
            "    UserId: " + this.getUserId().getExternalString() + "\n" +
            "    firstname: " + this.getFirstname() + "\n" +
            "    middleName: " + this.getMiddleName() + "\n" +
            "    otherName: " + this.getOtherName() + "\n" +
            "    suffix: " + this.getSuffix() + "\n" +
            "    title: " + this.getTitle() + "\n" +
            "    lastname: " + this.getLastname() + "\n" +
            "    gradableItemId: " + this.getGradableItemId() + "\n" +
            "    instructorComment: " + this.getInstructorComment() + "\n" +
            "    forStudentComment: " + this.getForStudentComment() + "\n" +
            "    modifierId: " + (_modifierId == null ? "<NULL>" : _modifierId.getExternalString()) + "\n" +
            "    modifierIpAddress: " + this.getModifierIpAddress() + "\n" +
            "    attemptCreationDate: " +
            (_attemptCreationDate == null ? "<NULL>" : DateFormat.getInstance().format(_attemptCreationDate.getTime()));
  }

  @Length(max = 20, message = "grade.history.validation.entry.key.length")
  public String getEventKey()
  {
    return _eventKey;
  }

  public void setEventKey(String eventKey)
  {
    this._eventKey = eventKey;
  }

  public boolean isHideAttempt()
  {
    return _isHideAttempt;
  }

  public void setIsHideAttempt(boolean isHideAttempt)
  {
    this._isHideAttempt = isHideAttempt;
  }

  private boolean isGroupEventKey()
  {
    // The null check keeps a missing key from being looked up in the list.
    return ((_eventKey != null) && GROUP_EVENTS.contains(_eventKey));
  }

  public boolean getModifierWasStudent()
  {
    // True when the derived key is the submitted key or the event key is in STUDENT_EVENTS. E.g.
    // key "submit" gives true. So does a null key with an attempt date, no score, no deletion and
    // a non-exemption modifier.
    String key = this.getScoreInfo();
    return (INSTRUCTOR_GRADE_DETAIL_ATTEMPT_SUBMITTED.equals(key) || (_eventKey != null && STUDENT_EVENTS.contains(_eventKey)));
  }

  /**
   * E.g. "revert_to_grp_grade" becomes "dlgtd_rvrt_grp_grd", "" becomes "delegated", and "submit"
   * or null are returned unchanged.
   */
  public static String convertEventToDelegateEvent(String eventKey) {
    // Maps an event key to its delegated counterpart; other keys are returned unchanged.
    if (EVENT_KEY_REVERT_TO_GROUP_GRADE.equals(eventKey)) 
    {
      return EVENT_KEY_DELEGATED_REVERT_TO_GROUP_GRADE;
    }
    else if(EVENT_KEY_GROUP_GRADE_UPDATE.equals(eventKey)) 
    {
      return EVENT_KEY_DELEGATED_GROUP_GRADE_UPDATE;
    } 
    else if (NO_EVENT_KEY.equals(eventKey))
    {
      return EVENT_KEY_GENERIC_DELEGATED;
    }

    return eventKey;
  }

  @Column("gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;
  @Column("user_pk1")
  @RefersTo(User.class)
  private Id _userId;
  @Column(value = "grade", multiByte = true)
  private String _score;
  /**
   * Each comment spans two columns, its text and its format type, stored as a large object.
   */
  @Column(value = {"instructor_comments", "notes_format_type"}, lob = true)
  private FormattedText _instructorComment;
  @Column(value = {"for_student_comments", "feedback_format_type"}, lob = true)
  private FormattedText _forStudentComment;

  @Column("date_logged")
  private Calendar _dateLogged;

  @Column("attempt_creation")
  private Calendar _attemptCreationDate;
  @Column("deletion_event_ind")
  private boolean _attemptDeleted;
  @Column("modifier_pk1")
  @RefersTo(User.class)
  private Id _modifierId;
  @Column("modifier_ipaddress")
  private String _modifierIpAddress;
  @Column(value = "modifier_username", multiByte = true)
  private String _modifierUsername;
  @Column(value = "modifier_firstname", multiByte = true)
  private String _modifierFirstname;
  @Column(value = "modifier_lastname", multiByte = true)
  private String _modifierLastname;
  @Column(value = "modifier_role", multiByte = true)
  @RefersTo(CourseRole.class)
  private String _modifierRole;
  @Column(value = "username", multiByte = true)
  private String _username;
  @Column(value = "firstname", multiByte = true)
  private String _firstname;
  @Column(value = "lastname", multiByte = true)
  private String _lastname;
  @Column(value = "middlename", multiByte = true)
  private String _middleName;
  @Column(value = "othername", multiByte = true)
  private String _otherName;
  @Column(value = "suffix", multiByte = true)
  private String _suffix;
  @Column(value = "title", multiByte = true)
  private String _title;
  @Column(value = "event_key", multiByte = false)
  private String _eventKey;
  /**
   * Three states: null means the entry is not about exemption, which getBasicLanguageKeyForEvent
   * relies on.
   */
  @Column("exempt_ind")
  private Boolean _exempt;
  @Column("graded_anonymously_ind")
  private Boolean _gradedAnonymously;

  /**
   * Anonymizing id is used to cloak names when a student is being graded anonymously.
   */  
  @Column("anonymizing_id")
  private Long  _anonymizingId;
  /**
   * Stored apart from the textual score; getLocalizedScore and getScoreInfo read only _score.
   */
  @Column("numeric_grade")
  private BigDecimal _numericGrade;
  /**
   * The title of the item, used when no display title is set.
   */
  private String _itemTitle;
  /**
   * This is the title used in the user interface.
   *
   * This value is not mapped to a database column.
   */
  private String _itemDisplayTitle;

  /**
   * Not column-mapped; filled through setGradeIdAsLong or setGradeId.
   */
  private Id     _gradeId;
  /**
   * Caches for getFormattedName and getModifierFormattedName; anonymizeEntry writes them directly.
   */
  private String _formattedName;
  private String _modifierFormattedName;
  /**
   * Not column-mapped; when true, getLocalizedScore returns "" and a scored attempt gets the
   * hide-grade key.
   */
  private boolean _isHideAttempt;
  
  // Id of the attempt this log entry belongs to.
  @RefersTo(AttemptDetail.class)
  @Column("attempt_pk1")
  private Id _attemptId;

  /**
   * -1 becomes the unset id; any other value, e.g. 42, becomes an id of GradeDetail's data type.
   */
  public void setGradeIdAsLong(long gradeIdLong)
  {
    //This can be set to the long -1
    if(gradeIdLong == -1) {
      _gradeId = Id.UNSET_ID;
    } else {
      _gradeId = Id.toId(GradeDetail.DATA_TYPE, gradeIdLong);
    }
  }

  public Id getGradeId()
  {
    return _gradeId;
  }

  public void setGradeId(Id id)
  {
    _gradeId = id;
  }

  public Long getAnonymizingId()
  {
    return _anonymizingId;
  }

  public void setAnonymizingId(Long anonymizingId)
  {
    this._anonymizingId = anonymizingId;
  }

  public BigDecimal getNumericGrade()
  {
    return _numericGrade;
  }

  public void setNumericGrade(BigDecimal numericGrade)
  {
    this._numericGrade = numericGrade;
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId(Id attemptId) {
    this._attemptId = attemptId;
  }
}
