/*
 * Represents one row of the gb2_attempt_user_vw view: a submitted attempt with its course, item,
 * category, individual or group submitter, attempt index and count, dates and grading flags. Most
 * fields come straight from view columns. _attemptsPerItem, _isAttemptBased, _anonymousName and
 * the anonymous-grading cache have no column and are filled by callers or computed lazily. Display
 * helpers format names, dates and the attempt counter through the current locale and the
 * gradebook2 bundle. Two of them consult the score provider named by the item's handle and cache
 * the answer on the instance.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.impl.ScoreProviderDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.Calendar;

@Table(value = "gb2_attempt_user_vw")
public class GradingQueueAttemptVO
  extends AbstractIdentifiable {
  public static final DataType DATA_TYPE = new DataType(GradingQueueAttemptVO.class);

  @Column(value = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column(value = "item_pk1")
  @RefersTo(GradableItem.class)
  private Id _itemId;

  @Column(value = "attempt_pk1")
  @RefersTo(AttemptDetail.class)
  private Id _attemptId;

  @Column(value = "group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;

  @Column(value = "category_pk1")
  @RefersTo(GradebookType.class)
  private Id _categoryId;

  @Column(value = "course_user_pk1")
  @RefersTo(CourseMembership.class)
  private Id _courseUserId;

  @Column(value = "group_pk1")
  @RefersTo(Group.class)
  private Id _groupId;

  @Column(value = "attempt_status")
  private int _status;

  @Column(value = "attempt_date")
  private Calendar _attemptDate;

  @Column(value = "item_due_date")
  private Calendar _itemDueDate;

  @Column(value = "category_name")
  private String _categoryName;

  @Column(value = "group_name",
      multiByte = true)
  private String _groupName;

  @Column(value = "item_name")
  private String _itemName;

  @Column(value = "score_provider_handle")
  private String _scoreProviderHandle;

  @Column(value = "ext_atmpt_handler_url")
  private String _extAtmptHandlerUrl;

  /**
   * The Boolean indicators may be null when the view gives no value, and their is* getters turn
   * null into false.
   */
  @Column(value = "scorable_ind")
  private Boolean _scorableInd;

  @Column(value = "firstname")
  private String _firstName;

  @Column(value = "lastname")
  private String _lastName;

  @Column(value = "middlename")
  private String _middleName;

  @Column(value = "title")
  private String _title;

  @Column(value = "othername")
  private String _otherName;

  @Column(value = "suffix")
  private String _suffix;

  @Column(value = "attempt_index")
  private int _attemptIndex;

  @Column(value = "attempt_qty")
  private int _attemptQty;

  @Column(value = "grader_user_pk1")
  @RefersTo(User.class)
  private Id _graderUserId;

  @Column(value = "anonymous_ind")
  private Boolean _anonymousInd;

  @Column(value = "reconciled_deleg_ind")
  private Boolean _delegatedReconciled;

  @Column(value = "delegated_grading_ind")
  private Boolean _delegatedGrading;

  /**
   * Decides which attempts getCountsTowardsGrade treats as counting.
   */
  @Column(value = "aggregation_model")
  private GradableItem.AttemptAggregationModel _aggregationModel;

  /**
   * No column mapping, so it stays 0 until a caller sets it.
   */
  private int _attemptsPerItem;
  
  /**
   * Caches the score provider's attempt-based answer. It stays null until the first lookup in
   * getUserAttemptInfo.
   */
  private Boolean _isAttemptBased;

  private String _anonymousName;
  
  public String getFullName() {
    // A group attempt shows the group name, but only when both the group attempt id and the group
    // id are set. Otherwise the person's name fields are formatted in the locale's short style.
    if ((getGroupAttemptId() != null) && (getGroupId() != null))
      return getGroupName();

    BbLocale locale = LocaleManagerFactory.getInstance()
      .getLocale();
    return locale.formatName(getFirstName(), getMiddleName(), getLastName(), getTitle(), getOtherName(), getSuffix(),
      BbLocale.Name.SHORT);
  }

  public String getAnonymousName() {
    return _anonymousName;
  }

  public void setAnonymousName(String anonymousName) {
    this._anonymousName = anonymousName;
  }
  
  public String getDisplaySubmitDate() {
    BbLocale locale = LocaleManagerFactory.getInstance()
        .getLocale();
      // Unlike getItemDisplayDueDate there is no null guard here, so the attempt date must be set
      // before calling.
      return locale.formatDateTime(_attemptDate.getTime(), BbLocale.Date.LONG, BbLocale.Time.MEDIUM);
  }
  
  public void setCourseId(Id courseId) {
    _courseId = courseId;
  }

  public Id getCourseId() {
    return _courseId;
  }

  public Id getItemId() {
    return _itemId;
  }

  public void setItemId(Id itemId) {
    _itemId = itemId;
  }

  public Id getAttemptId() {
    return _attemptId;
  }

  public void setAttemptId(Id attemptId) {
    _attemptId = attemptId;
  }

  public Id getGroupAttemptId() {
    return _groupAttemptId;
  }

  public void setGroupAttemptId(Id groupAttemptId) {
    _groupAttemptId = groupAttemptId;
  }

  public void setCategoryId(Id categoryId) {
    _categoryId = categoryId;
  }

  public Id getCategoryId() {
    return _categoryId;
  }

  public Id getCourseUserId() {
    return _courseUserId;
  }

  public void setCourseUserId(Id courseUserId) {
    _courseUserId = courseUserId;
  }

  public void setGroupId(Id groupId) {
    _groupId = groupId;
  }

  public Id getGroupId() {
    return _groupId;
  }

  public int getStatus() {
    return _status;
  }

  public void setStatus(int status) {
    _status = status;
  }

  public Calendar getAttemptDate() {
    return _attemptDate;
  }

  public void setAttemptDate(Calendar attemptDate) {
    _attemptDate = attemptDate;
  }

  public String getCategoryName() {
    return _categoryName;
  }

  public void setCategoryName(String categoryName) {
    _categoryName = categoryName;
  }

  public String getGroupName() {
    return _groupName;
  }

  public void setGroupName(String groupName) {
    _groupName = groupName;
  }

  public String getItemName() {
    return _itemName;
  }

  public void setItemName(String itemName) {
    _itemName = itemName;
  }

  public void setScoreProviderHandle(String scoreProviderHandle) {
    _scoreProviderHandle = scoreProviderHandle;
  }

  public String getScoreProviderHandle() {
    return _scoreProviderHandle;
  }

  public void setExtAtmptHandlerUrl(String extAtmptHandlerUrl) {
    _extAtmptHandlerUrl = extAtmptHandlerUrl;
  }

  public String getExtAtmptHandlerUrl() {
    return _extAtmptHandlerUrl;
  }

  public boolean isScorableInd() {
    if (null != _scorableInd) {
      return _scorableInd;
    }

    return false;
  }

  public void setScorableInd(Boolean scorableInd) {
    _scorableInd = scorableInd;
  }

  public String getFirstName() {
    return _firstName;
  }

  public void setFirstName(String firstName) {
    _firstName = firstName;
  }

  public void setLastName(String lastName) {
    _lastName = lastName;
  }

  public String getLastName() {
    return _lastName;
  }

  public void setMiddleName(String middleName) {
    _middleName = middleName;
  }

  public String getMiddleName() {
    return _middleName;
  }

  public void setTitle(String title) {
    _title = title;
  }

  public String getTitle() {
    return _title;
  }

  public void setOtherName(String otherName) {
    _otherName = otherName;
  }

  public String getOtherName() {
    return _otherName;
  }

  public void setSuffix(String suffix) {
    _suffix = suffix;
  }

  public String getSuffix() {
    return _suffix;
  }

  public int getAttemptIndex() {
    return _attemptIndex;
  }

  public void setAttemptIndex(int attemptIndex) {
    _attemptIndex = attemptIndex;
  }

  public int getAttemptQty() {
    return _attemptQty;
  }

  public void setAttemptQty(int attemptQty) {
    _attemptQty = attemptQty;
  }

  public void setGraderUserId(Id graderUserId) {
    _graderUserId = graderUserId;
  }

  public Id getGraderUserId() {
    return _graderUserId;
  }

  public void setAttemptsPerItem(int attemptsPerItem) {
    _attemptsPerItem = attemptsPerItem;
  }

  public int getAttemptsPerItem() {
    return _attemptsPerItem;
  }

  public boolean isAnonymousInd() {
    if (null != _anonymousInd)
      return _anonymousInd;

    return false;
  }

  public void setAnonymousInd(Boolean anonymousInd) {
    _anonymousInd = anonymousInd;
  }

  public boolean isDelegatedReconciled() {
    if (null != _delegatedReconciled)
      return _delegatedReconciled;

    return false;
  }

  public void setDelegatedReconciled(Boolean delegatedReconciled) {
    _delegatedReconciled = delegatedReconciled;
  }

  public boolean isDelegatedGrading() {
    if (null != _delegatedGrading)
      return _delegatedGrading;

    return false;
  }

  public void setDelegatedGrading(Boolean delegatedGrading) {
    _delegatedGrading = delegatedGrading;
  }

  public String getUserAttemptInfo() {
    int attQty = getAttemptQty();

    // More than one attempt, or no score provider handle, selects the attempt counter. A single
    // attempt with a provider lets that provider decide.
    boolean isAttemptBased = true;
    if (attQty > 1)
      isAttemptBased = true;
    else {
      if (StringUtil.isEmpty(_scoreProviderHandle))
        isAttemptBased = true;
      else {
        // The provider is looked up at most once per instance and the answer is kept in
        // _isAttemptBased. A handle with no registered provider counts as attempt-based.
        if (_isAttemptBased == null) {
          ScoreProvider scoreProvider = ScoreProviderDAO.get()
              .getByHandle(_scoreProviderHandle);
          if (scoreProvider != null)
            _isAttemptBased = scoreProvider.isAttemptBased();
          else
            _isAttemptBased = Boolean.TRUE;
        }

        isAttemptBased = _isAttemptBased;
      }
    }

    if (isAttemptBased) {
      // The counter message gets the attempt index and the total, for example 2 and 3 for the
      // second of three attempts.
      return BundleUtil.getFormattedMessage("gradebook2",
        "attempt.nav.user.attempts.indicator",
        getAttemptIndex(),
        attQty);
    } else {
      // Providers that are not attempt-based get the activity text, which takes no arguments.
      return BundleUtil.getFormattedMessage("gradebook2",
        "attempt.nav.user.activity.indicator");
    }
  }

  public void setItemDueDate(Calendar itemDueDate) {
    _itemDueDate = itemDueDate;
  }

  public Calendar getItemDueDate() {
    return _itemDueDate;
  }

  public String getItemDisplayDueDate() {
    if (_itemDueDate == null)
      return "";
    BbLocale locale = LocaleManagerFactory.getInstance()
        .getLocale();
    return locale.formatDate(_itemDueDate.getTime(), BbLocale.Date.LONG);
  }

  public boolean getIsLateSubmission() {
    // Late only when both dates are known and the attempt is strictly after the due date. An equal
    // time is not late, and a missing date gives false.
    if (_attemptDate != null && _itemDueDate != null)
      return _attemptDate.after(_itemDueDate);
    return false;
  }
  
  /**
   * These cache fields for supportsAnonymousGrading have no column mapping and live only on this
   * instance.
   */
  private boolean _anonChecked   = false;
  private boolean _supportsAnonGrading = true;
  
  public boolean supportsAnonymousGrading() {
    if(!_anonChecked) {
      // With no handle, anonymous grading is allowed. Otherwise the helper's answer is used, and
      // _anonChecked ensures the helper is asked at most once per instance.
      if(StringUtil.isEmpty(_scoreProviderHandle))
        _supportsAnonGrading = true;
      else {
        _supportsAnonGrading =  ScoreProviderHelper.getInstance().supportsAnonymousGrading(_scoreProviderHandle);
      }
      
      _anonChecked = true;
    }
    
    return _supportsAnonGrading;
  }
  
  public GradableItem.AttemptAggregationModel getAggregationModel() {
    return _aggregationModel;
  }
  
  public void setAggregationModel(GradableItem.AttemptAggregationModel attAggModel) {
    _aggregationModel = attAggModel; 
  }
  
  public boolean getCountsTowardsGrade() {
    // An attempt that is not scorable never counts.
    if(!isScorableInd())
      return false;
    
    // FIRST counts only attempt index 1. LAST counts only the index equal to the quantity, so
    // attempt 3 of 3 counts and 2 of 3 does not. Any other model, including null, counts every
    // scorable attempt.
    if(GradableItem.AttemptAggregationModel.FIRST.equals(_aggregationModel))
      return _attemptIndex == 1;
    else if(GradableItem.AttemptAggregationModel.LAST.equals(_aggregationModel))
      return _attemptIndex == _attemptQty;
    
    return true;
  }

}
