/*
 * Builds one row of a student's own grades view for a single gradable item. It combines the item,
 * the student's grade record (which may be null) and shared book data into display strings: the
 * grade (plain text, a status icon or a link), dates, points possible, category, grading period,
 * feedback and class statistics. The constructors prepare locale-aware icon markup and decide once
 * whether the grade may be shown. Callers set the review action URL before calling getGrade,
 * because every attempt link is built from it. getGrade picks the grade text, then routes it
 * through createAttemptListLink, createViewAttemptLink or createAttemptLink depending on the
 * item's score provider. Subclasses supply the complete icon, text rendering and the alignment
 * check.
 */
package blackboard.platform.gradebook2.student;

import blackboard.base.FormattedText;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.impl.GradebookUrlUtil;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseAttempt;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.BaseStagedGrading;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.gradebook2.ShowStagedFeedbackMode;
import blackboard.platform.gradebook2.impl.AttemptStagedGradingDAO;
import blackboard.platform.gradebook2.impl.CachedItemStat;
import blackboard.platform.gradebook2.impl.GroupAttemptStagedGradingDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.util.CdnUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;
import blackboard.util.UrlUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public abstract class StudentGradebookRow
{
  /**
   * Subclass hook that getGrade uses when the item's schema scale is COMPLETE; its markup replaces
   * the schema value.
   */
  public abstract String getCompleteIcon(GradeWithAttemptScore grade);

  /**
   * Renders formatted text; getDisplayComment uses it for grade feedback and
   * getRubricDisplayComment for rubric comments.
   */
  public abstract String getTextForDisplay(FormattedText text);

  /**
   * getDescription only reaches this when a request is present.
   */
  public abstract String getTextForDisplayWithRequest(FormattedText text);

  public abstract boolean isGradableItemAligned();
  
  protected final BundleManager _bundleManager = BundleManagerFactory.getInstance();

  /**
   * Filled by initHtmlFields with a complete img tag whose alt text comes from the gradebook2
   * bundle.
   */
  protected String _inProgressHtml;
  protected String _needsGradingHtml;
  /**
   * Holds only the opening half of the exempt img tag; getGrade appends the localized alt text and
   * then EXEMPT_2 to close it.
   */
  protected String _exempt1Html;
  /**
   * Closing part of the exempt img tag that _exempt1Html opens.
   */
  protected static final String EXEMPT_2 = "\" border=\"0\" />";

  /**
   * Placeholder for "no grade"; getGrade and createViewAttemptLink compare against it to decide
   * whether a link is worth building.
   */
  public static final String NO_GRADE = "-";
  /**
   * Field initializers run before the constructor body, so this locale is ready for initHtmlFields
   * and is later used for every date this row formats.
   */
  private final BbLocale _locale = LocaleManagerFactory.getInstance().getLocale();

  /**
   * Base URL for attempt links; stays null until setReviewActionUrl is called. While it is empty,
   * the single-attempt and no-provider paths of getGrade return plain grade text.
   */
  protected String _reviewActionUrl;
  protected final GradableItem _item;
  /**
   * May be null for a row with no grade; most getters then return an empty string, NO_GRADE, null
   * or false instead of reading it.
   */
  protected final GradeWithAttemptScore _grade;
  
  /**
   * Becomes true only as a side effect of getGrade when a value or complete icon is produced, so
   * getIsAttemptGraded reads false until getGrade has run.
   */
  protected boolean _isGraded = false;

  protected final HttpServletRequest _request;
  
  // If the course is not available to Student, then we will not show URLs that will allow Student to view score details.
  // But the attempt status (e.g., In Progress, Needs Grading) will still be available in the Grade field of the GradebookRow.
  protected boolean _isCourseAvailableToStudent;

  /**
   * Computed once by initCanShowGrade; false whenever there is no grade.
   */
  protected boolean _canShowGrade;

  /**
   * Cache for getRubricDisplayComment: null means not yet loaded, the empty string means loaded
   * and nothing was found.
   */
  protected String _rubricFeedback;
  
  /**
   * Supplies attempt statuses, item statistics, categories, grading periods and formulas to the
   * getters.
   */
  private final BookData _bookData;

  /**
   * Selects what getGrade returns: the bare grade text, the text wrapped in a link, or only the
   * URL, which is null where no link can be built.
   */
  public enum DISPLAY_MODE {
    GRADE_STRING_ONLY, GRADE_WITH_URL, GRADE_URL_ONLY
  }
  /**
   * For creating a new empty myGrades row.
   * 
   * @param grade
   * @param item
   *          that the grade belongs to.
   * @param bookData
   * @param request
   */
  public StudentGradebookRow(GradeWithAttemptScore grade, GradableItem item, BookData bookData, HttpServletRequest request) {
    _grade = grade;
    _item = item;
    _bookData = bookData;
    _request = request;
    // The five-argument constructor overwrites this after delegating here.
    _isCourseAvailableToStudent = true; // defaults to course available to student
    initHtmlFields(_locale);
    // Must follow the assignments of _grade and _item because it reads both.
    initCanShowGrade();
  }
  
  /**
   * Builds the status icon markup from CDN image URLs for the given locale and alt text from the
   * gradebook2 bundle.
   */
  private void initHtmlFields(BbLocale locale){
    try{
      _inProgressHtml = "<img src=\"" + CdnUtil.getCdnURL("/images/ci/gradebook/grading_in_progress.png", locale) + "\" alt=\"" + 
      _bundleManager.getBundle("gradebook2").getString("instructor.spreadsheet.icon.legend.attempt.in.progress") + "\" border=\"0\" />";
      
      _needsGradingHtml = "<img src='" + CdnUtil.getCdnURL("/images/ci/gradebook/needs_grading.png", locale) + "' alt=\""  + 
          _bundleManager.getBundle("gradebook2").getString("instructor.spreadsheet.icon.legend.needs.grading") + "\" border=\"0\" />";
      
      _exempt1Html = "<img src=\"" + CdnUtil.getCdnURL("/images/ci/gradebook/exempt.png", locale) + "\" alt=\"";
    }catch (Throwable t){
      ExceptionUtil.checkForThreadDeath(t); 
      // Any failure, including an Error, is logged and rethrown unchecked, so construction fails
      // instead of leaving the icon fields null.
      LogServiceFactory.getInstance().logError("Error occurred while initializing html fields for StudentGradebookRow."); 
      throw new RuntimeException("Error occurred while initializing html fields for StudentGradebookRow.", t);
    }
  }
  
  /**
   * Override the default constructor and specifies whether the course is available to Student. 
   * If the course is not available to Student, then we will not show URLs that will allow Student to view score details.
   * But the attempt status (e.g., In Progress, Needs Grading) will still be available in the Grade field of the GradebookRow.
   * 
   * @param grade
   * @param item that the one this row represents.
   * @param bookData
   * @param request
   * @param isCourseAvailableToStudent
   */
  public StudentGradebookRow(GradeWithAttemptScore grade, GradableItem item, BookData bookData, 
      HttpServletRequest request, boolean isCourseAvailableToStudent)
  {
    // Delegation runs initHtmlFields and initCanShowGrade first; only the availability flag
    // differs afterwards.
    this(grade, item, bookData, request);
    _isCourseAvailableToStudent = isCourseAvailableToStudent;
  }
  

  private void initCanShowGrade()
  {
    ScoreProviderHelper scoreProviderHelper = ScoreProviderHelper.getInstance();

    if (_grade == null)
    {
      _canShowGrade = false;
    }
    else
    {
      // The helper decides from the item together with the grade's attempt and course user ids.
      _canShowGrade = scoreProviderHelper.getCanShowGrade(_item, _grade.getAttemptId(), _grade.getCourseUserId());
    }
  }
  
  public boolean isCanShowGrade()
  {
    return _canShowGrade;
  }

  public BookData getBookData()
  {
    return _bookData;
  }

  public String getItemName()
  {
    return _item.getDisplayColumnName();
  }

  public String getItemTitle()
  {
    return StringUtil.longWordsBreakAllStyle(_item.getTitle());
  }

  /**
   * Get the last grading date. Return an empty string if it should not be shown to Student
   * (for example, not graded by Faculty yet).
   * 
   * @throws PersistenceException 
   */
  public String getLastGradedDate() throws PersistenceException
  {
    if (_grade ==null) 
    	return "";
    Id gradeBelongsToCourseId = null;
    String lastGradedDate = null;
    // Re-types the grade's course user id as a CourseMembership id so it can be compared with the
    // membership in the current context. The date is only shown when the grade belongs to the
    // viewing member, or when the viewer is an observer.
    Id courseMembershipId = Id.generateId(CourseMembership.DATA_TYPE, _grade.getCourseUserId().toExternalString());
    Context context = ContextManagerFactory.getInstance().getContext();
    User user = context.getUser();

    // With no course membership in the context, the comparison below fails and only the observer
    // test can allow a date.
    CourseMembership cm = ContextManagerFactory.getInstance().getContext().getCourseMembership();
    if(null!=cm)
    {
      gradeBelongsToCourseId = cm.getId();
    }
    Calendar date = null;
    if(courseMembershipId.equals(gradeBelongsToCourseId) || ObserverUtil.isObserver(user))
    {
        date = _grade.getAttemptLastGradedDate();
        // A non-empty manual grade means the grade was overridden, so the override date replaces
        // the attempt's last graded date.
        if(StringUtil.notEmpty(_grade.getManualGrade()))
        {
          date = _grade.getOverrideDate();
        }
    }
    // Formatted as a medium date with a short time in the row's locale; an empty string when there
    // is no date or it may not be shown.
    if (date != null)
    {
      lastGradedDate = _locale.formatDateTime(date.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.SHORT);
    }
    else
    {
      lastGradedDate = "";
    }
    return lastGradedDate;
  }

  
  /**
   * Get last student activity date.
   * 
   * @return string of the last student activity date if it exists, otherwise an empty string
   */
  public String getLastStudentActivityDate()
  {
    Calendar date = _grade != null ? _grade.getLastAttemptDate() : null;
    if (date != null)
    {
      return _locale.formatDateTime(date.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.SHORT);
    }
    else
    {
      return "";
    }
  }

  /**
   * 
   * @return due date of the item
   */
  public String getDueDate()
  {
    // Date only, unlike the graded and activity dates, which include a time.
    Calendar date = _item.getDueDate();
    if (date != null)
    {
      return _locale.formatDate(date.getTime(), BbLocale.Date.MEDIUM);
    }
    else
    {
      return "";
    }
  }

  /**
   * Returns the EvaluationEntity Id of the student's current attempt.
   * 
   * @return the attempt id.
   */
  public Id getEvaluationEntityId()
  {
    if(_grade==null) 
      return null;
    
    // Starts from the group attempt id. It falls back to the individual attempt id when there is
    // no valid group attempt, or when a grade-and-feedback override was applied to this member's
    // grade.
    Id id = _grade.getGroupAttemptId();
    // If override was applied to the grade, then use the single evaluation association entity that the grade is associated with.
    if (!Id.isValid(id) || BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(_grade.getGroupAttemptOverrideStatus()))
    {
      id = _grade.getAttemptId();
    }
    // For anonymous grading, the id of the staged grading row replaces the attempt id. The group
    // table is searched when a valid group attempt exists, otherwise the individual one. If no
    // staged row is found, the id chosen above is kept.
    if(_grade.getGradableItem().isAnonymousGrading()){
      BaseStagedGrading stagedGrading = null;
      if(Id.isValid(_grade.getGroupAttemptId())){
        stagedGrading = GroupAttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(_grade.getGroupAttemptId());
      } else {
        stagedGrading = AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(_grade.getAttemptId());
      }
      if(stagedGrading!=null)
      {
        id = stagedGrading.getId();
      }
    }
    return id;
  }
  
  /**
   * True only when the item exists and the rubric helper reports an association. A missing key or
   * a persistence failure yields false, and only the persistence failure is logged.
   */
  public boolean isHasRubric(){
	  if(_item!=null){
		  try {
		    return RubricExtractionHelper.Factory.getInstance().hasAssociatedRubric(_item.getId());
		  } catch (KeyNotFoundException knfe) {
		    return false;
		  } catch (PersistenceException pe) {
		    LogServiceFactory.getInstance().logError("Failed to load association entity ",pe);
		    return false;
		  }
	  }else{
		  return false;
	  }
  }
  
  /**
   * Returns the item's own id; null when there is no item.
   */
  public Id getAssociationEntityId(){
	  if(_item==null)
		  return null;
	  else
		  return _item.getId();
  }
  /**
   * @return fully populated GradeWithAttemptScore instance related to this row
   */
  public GradeWithAttemptScore getGradeWithAttemptScore()
  {
    return _grade;
  }
  
  /**
   * Returns the grade wrapped in a URL (if possible).
   * 
   * @see #getGrade(DISPLAY_MODE)
   * 
   * @return String
   */
  public String getGrade()
  {
    return getGrade(DISPLAY_MODE.GRADE_WITH_URL);
  }

  /**
   * 
   * @param mode
   * @return Grade as String if <code>mode</code> is GRADE_STRING_ONLY, only the URL if it is GRADE_URL_ONLY,
   * otherwise grade wrapped in a URL (if possible)
   */
  public String getGrade(DISPLAY_MODE mode)
  {
    if (_grade == null){
      return NO_GRADE;
    }
    String gradeStr = NO_GRADE;
    // Exempt takes precedence over a null grade's attempt status, which takes precedence over any
    // grade value.
    if (_grade.isExempt()){
      gradeStr = _exempt1Html + _bundleManager.getBundle("gradebook2").getString("instructor.spreadsheet.icon.exempt.grade") + EXEMPT_2;      
    } else if (_grade.isNullGrade()){
      // A grade without a value shows the needs-grading or in-progress icon, using the book data
      // status keyed by the grade id; any other status shows NO_GRADE.
      AttemptStatus attemptStatus = getBookData().getAttemptStatus().get(_grade.getId());
      if (attemptStatus == AttemptStatus.NEEDS_GRADING){        
        gradeStr = _needsGradingHtml;
      } else if (attemptStatus == AttemptStatus.IN_PROGRESS){        
        gradeStr = _inProgressHtml;
      } else {
        gradeStr = NO_GRADE;
      }     
    } else if (_item.getGradingSchema().getScaleType().equals(BaseGradingSchema.Type.COMPLETE)){
        gradeStr = getCompleteIcon(_grade);
        _isGraded = true;
    } else {
      gradeStr = _grade.getSchemaValue();
      _isGraded = true;
    }

    // An empty icon or schema value still displays as "-".
    if (StringUtil.isEmpty(gradeStr))
    {
      gradeStr = "-";
    }

    // Get the URL
    ScoreProvider scoreProvider = _item.getScoreProvider();
    // A multi-attempt provider always links to an attempts list, even for "-". A single-attempt
    // provider goes through createViewAttemptLink, which keeps plain text when there is no grade,
    // review URL or course user. Items without a provider link only when a grade, review URL,
    // attempt and course user are all present. Example: a needs-grading icon with a single-attempt
    // provider is not NO_GRADE, so it becomes a link once the review URL is set.
    if (scoreProvider != null)
    {
      if (scoreProvider.isAllowMultiple())
      {
        return createAttemptListLink(scoreProvider, _reviewActionUrl, gradeStr, mode);
      }
      else
      {
        return createViewAttemptLink(_reviewActionUrl, gradeStr, mode, false, false);
      }
    }
    else if (!gradeStr.equals(NO_GRADE) && StringUtil.notEmpty(_reviewActionUrl) && (null != _grade.getAttemptId()) &&
        (null != _grade.getCourseUserId()))
    {
      return createAttemptLink(_reviewActionUrl, gradeStr, mode, false);
    }

    return gradeStr;

  }
  
  /**
   * Null whenever getGrade cannot build a link.
   */
  public String getGradeUrl(){
    return getGrade(DISPLAY_MODE.GRADE_URL_ONLY);
  }


  public boolean getIsAttemptGraded()
  {
    return _isGraded;
  }

  public String getPointsPossible()
  {
    GradingSchema schema = _item.getGradingSchema();
    // Percentage schemas show no points possible.
    if (null != schema && schema.isPercentage())
    {
      return "";
    }    
    BigDecimal pointsPossibleBD = _item.getPointsBigDecimal();
    // Calculated items take their points possible from the grade.
    if (_item.isCalculated()){
    	if (_grade == null) return "";
        pointsPossibleBD = _grade.getPointsPossibleBigDecimal().setScale(15, GradeFormat.ROUNDING_MODE);
    }
    return GradeFormat.formatPointsForDisplay(pointsPossibleBD);
  }

  /**
   * Double form of getPointsPossibleAsBigDecimal; a null result stays null.
   */
  @Deprecated
  public Double getPointsPossibleAsNumber()
  {
    BigDecimal bd = getPointsPossibleAsBigDecimal();
    return bd==null ? null : bd.doubleValue();
  }
  
  /**
   * 
   * @return BigDecimal: the amount of points possible, based on gradable item settings such as a scheme 
   */
  public BigDecimal getPointsPossibleAsBigDecimal() {
    // Unlike getPointsPossible, there is no percentage check and no rescaling here.
    if(_item.isCalculated()){
      if(_grade==null) return null; // possible points doesn't exist if there is no grade.
      return _grade.getPointsPossibleBigDecimal();
    } else {
      return _item.getPointsBigDecimal();
    }
  }

  public String getWeight()
  {
    return "";
  }

  public String getId()
  {
    return IdWrapper.getPk1AsString(_item.getId());
  }

  public String getDescription()
  {
    // Empty when there is no request or the item has no description.
    if (_request == null || _item.getDescription() == null)
    {
      return "";
    }

    return getTextForDisplayWithRequest(_item.getDescriptionForDisplay());
  }

  public String getViewVideoFeedbackLinkHtml()
  {
    return null;
  }

  public String getDisplayComment()
  {
    if (_grade == null)
    {
      return "";
    }

    // Feedback text comes first, then any rubric feedback is appended; rubric feedback is looked
    // up in both branches.
    FormattedText feedback = _grade.getGradeFeedback();
    if (StringUtil.isEmpty(feedback))
    {
      return getRubricDisplayComment();
    }
    else
    {
      return getTextForDisplay(feedback) + getRubricDisplayComment();
    }

  }

  protected String getRubricDisplayComment()
  {
    // Returns the cached result, including a cached empty string, without querying again.
    if (null != _rubricFeedback)
    {
      return _rubricFeedback;
    }

    // Without an item, grade or attempt the result is empty and is not cached.
    if (_item == null || _grade == null || (_grade != null && _grade.getAttemptId() == null)) {
      return "";
    }

    List<FormattedText> rubricFeedbackFtList = new ArrayList<FormattedText>();

    // only rubric feedback that is set to be displayed after grading and was used for grading is retrieved
    String querySql = "SELECT re.comments FROM gradebook_main gm JOIN association_entity ae ON gm.pk1 = ae.gradebook_main_pk1 " +
                      "JOIN rubric_association ra ON ae.pk1 = ra.association_entity_pk1 " +
                      "JOIN rubric_eval re ON ra.pk1 = re.rubric_association_pk1 " +
                      "JOIN rubric_link rl ON re.rubric_link_pk1 = rl.pk1 " +
                      "JOIN evaluation_entity ee ON rl.eval_entity_pk1 = ee.pk1 " +
                      "WHERE gm.pk1 = ? AND ra.display_after_grading = 'Y' " +
                      "AND ra.display_graded_rubric = 'Y' " +
                      "AND rl.used_for_grading_ind = 'Y' AND ee.attempt_pk1 = ?";

    JdbcQueryHelper query = null;
    try
    {
      // The helper is closed in the finally block even if executing or reading the query fails.
      query = new JdbcQueryHelper(querySql);
      query.setId(1, _item.getId());
      query.setId(2, _grade.getAttemptId());
      query.executeQuery();

      while (query.next())
      {
        rubricFeedbackFtList.add(FormattedText.toFormattedText(query.getString(1)));
      }
    }
    finally
    {
      if (query != null)
      {
        query.close();
      }
    }

    // Only the first returned comment is used, even if several rubrics match. An empty result is
    // cached as an empty string so the query is not run again.
    if (!rubricFeedbackFtList.isEmpty())
    {
      _rubricFeedback = getTextForDisplay(rubricFeedbackFtList.get(0));
    }
    else
    {
      _rubricFeedback = "";
    }
    
    return _rubricFeedback;
  }

  public String getMean()
  {
    // NO_GRADE when the book data has no statistics for this item.
    CachedItemStat stat = getBookData().getItemStats(_item.getId());
    if (stat == null)
    {
      return NO_GRADE;
    }
    else
    {
      BigDecimal meanBD = stat.getMeanBigDecimal();
      return toStatFromBigDecimal(meanBD);
    }
  }

  public String getMedian()
  {
    CachedItemStat stat = getBookData().getItemStats(_item.getId());
    if (stat == null)
    {
      return NO_GRADE;
    }
    else
    {
      BigDecimal medianBD = stat.getMedianBigDecimal();
      return toStatFromBigDecimal(medianBD);
    }
  }

  private String toStatFromBigDecimal(BigDecimal valueBD)
  {
    String value = null;
    if (_item.isCalculated())
    {
      // Calculated item statistics are moved two decimal places left before percent formatting;
      // for example 85.5 becomes 0.855. Other items are formatted as scores.
      BigDecimal valueAs100PercentBD = valueBD.movePointLeft(2);
      value = GradeFormat.formatPercentForDisplay(valueAs100PercentBD);
    }
    else
    {
      value = GradeFormat.formatScoreForDisplay(valueBD);
    }
    return value;
    
  }
  
  public boolean isShowStats()
  {
    // Requires both the item's show-to-student flag and existing statistics.
    return _item.isShowStatsToStudent() && (getBookData().getItemStats(_item.getId()) != null);
  }

  /**
   * Get the category for display.
   */
  public String getCategory()
  {
    // The localized "none" text is used when the item has no category or the book data does not
    // know it.
    String noneStr = _bundleManager.getBundle("gradebook2").getString("student_view.none");
    Id categoryId = _item.getCategoryId();
    if (categoryId == null)
    {
      return noneStr;
    }

    GradebookType category = getBookData().getGradebookType(categoryId);
    if (category == null)
    {
      return noneStr;
    }

    return category.getDisplayedTitle();
  }

  public boolean isShowGradingPeriod()
  {
    // Only show the grading period column if grading periods are enabled in
    // the course.
    return !getBookData().getGradingPeriods().isEmpty();
  }

  public String getGradingPeriod()
  {
    // Same fallback rule as getCategory, applied to the item's grading period.
    String noneStr = _bundleManager.getBundle("gradebook2").getString("student_view.none");
    Id gradingPeriodId = _item.getGradingPeriodId();
    if (gradingPeriodId == null)
    {
      return noneStr;
    }

    GradingPeriod gp = getBookData().getGradingPeriod(gradingPeriodId);
    if (gp == null)
    {
      return noneStr;
    }

    return gp.getTitle();
  }

  public boolean isCumulativeGradingItem()
  {
    return _item.isCalculated();
  }

  public String getFormulaDefinition()
  {
    BookData bookData = getBookData();
    CumulativeGradingFormula formula = bookData.getFormula(_item.getId());
    // Empty when no formula is defined; otherwise the formula is rendered using the book data.
    if (formula == null || formula.getFormula() == null)
    {
      return "";
    }

    return formula.getFormula().toLocaleString(bookData);
  }
  
  /**
   * Returns plain grade text, or null in URL-only mode, when the text is "-" with no icon flag,
   * the URL is empty, there is no grade, or the grade has no course user. Otherwise it builds the
   * link.
   */
  protected String createViewAttemptLink(String viewURI, String gradeStr, DISPLAY_MODE mode, boolean hasGradeIcon, boolean allowNullAttempt){
    if ((gradeStr.equals(NO_GRADE) && !hasGradeIcon) || !StringUtil.notEmpty(viewURI) || _grade == null
        || null == _grade.getCourseUserId())
    {
      if(mode.equals(DISPLAY_MODE.GRADE_URL_ONLY))
        return null;
      return gradeStr;
    }
    return createAttemptLink(viewURI, gradeStr, mode, allowNullAttempt);
  }
  
  private String createAttemptLink(String viewURI, String gradeStr, DISPLAY_MODE mode, boolean allowNullAttempt){
    // String-only mode returns before the attempt check, so it never yields null.
    if(mode.equals(DISPLAY_MODE.GRADE_STRING_ONLY)) return gradeStr;
    String newUrl = viewURI;
    // Without an attempt id the link is abandoned unless allowNullAttempt is set; every call from
    // getGrade passes false.
    if (null != _grade.getAttemptId())
    {
      newUrl = UrlUtil.addParameterToUrl(newUrl, "attempt_id", _grade.getAttemptId().toExternalString(), false);
    }
    else if(allowNullAttempt==false)
    {
      switch(mode)
      {
        case GRADE_URL_ONLY: return null;
        default: return gradeStr;
      }
    }

    // The course, item, link reference, membership and an encoded return URL to My Grades are
    // added after the attempt id.
    newUrl = UrlUtil.addParameterToUrl(newUrl, "course_id", _item.getCourseId().toExternalString(), false);
    newUrl = UrlUtil.addParameterToUrl(newUrl, "outcomeDefinitionId", _item.getId().toExternalString(), false);
    newUrl = UrlUtil.addParameterToUrl(newUrl, "linkRefId", _item.getLinkId(), false);
    newUrl = UrlUtil.addParameterToUrl(newUrl, "courseMembershipId", _grade.getCourseUserId().getExternalString(), false);
    newUrl = UrlUtil.addParameterToUrl(newUrl, "cancelGradeUrl", URLUTF8Encoder.encode(GradebookUrlUtil.getMyGradesUrl(_item.getCourseId())), false);
    switch(mode){
      // When the course is unavailable to the student, URL-only mode gives null and other modes
      // give plain text, so attempt status icons still show.
      case GRADE_URL_ONLY: return _isCourseAvailableToStudent ? newUrl : null;
      default: return _isCourseAvailableToStudent ? "<a href=\"" + newUrl + "\"><strong>" + gradeStr + "</strong></a>" : gradeStr;
    }
  }
  
  /**
   * 
   * Basically the same as {@link #createAttemptLink(String, String, DISPLAY_MODE, boolean)}
   */
  protected String createAttemptListLink(ScoreProvider scoreProvider, String viewURI, String gradeStr, DISPLAY_MODE mode){
    if(mode.equals(DISPLAY_MODE.GRADE_STRING_ONLY))
      return  gradeStr;
    
    String newUrl;
    // The caller's review URL is used only if the provider can show multiple attempts directly;
    // otherwise the generic attempts list page is used.
    if (ScoreProviderHelper.getInstance().supportsViewMultipleAttemptsDirectly(scoreProvider.getHandle()))
    {
      newUrl = viewURI;
    }
    else
    {
      newUrl = "/webapps/gradebook/do/student/viewAttempts?method=list";
    }

    newUrl = UrlUtil.addParameterToUrl(newUrl, "course_id", _item.getCourseId().toExternalString(), false);
    newUrl = UrlUtil.addParameterToUrl(newUrl, "outcome_definition_id", _item.getId().toExternalString(), false);
    if (_grade != null)
    {
      newUrl = UrlUtil.addParameterToUrl(newUrl, "outcome_id", _grade.getId().toExternalString(), false);
    }
    switch (mode){
      case GRADE_URL_ONLY: return _isCourseAvailableToStudent ? newUrl : null;
      default: return _isCourseAvailableToStudent ? "<a href=\"" + newUrl + "\"><strong>" + gradeStr + "</strong></a>" : gradeStr;
    }
  }


  public String getPersistUtilId()
  {
    return PersistUtil.createExternalIdString(_item.getId());
  }

  public Id getAssessmentId()
  {
    return _item.getAssessmentId();
  }

  public void setReviewActionUrl(String reviewActionUrl)
  {
    // Must be set before getGrade for any attempt link to appear.
    _reviewActionUrl = reviewActionUrl;
  }

  public String getReviewActionUrl()
  {
    return _reviewActionUrl;
  }
  
  public boolean isGradedAnonymously(){
    return _grade == null ? false : _grade.isGradedAnonymously();
  }
  
  public boolean isCanShowStudentGradersFeedback(){
    // Items without delegated grading always allow this. Delegated items need a grade and a
    // feedback mode other than NONE, and a null mode counts as allowed.
    if(_item!=null && _item.isDelegatedGrading()){
      if(_grade==null) return false;
      ShowStagedFeedbackMode showMode = _grade.getShowStagedFeedBackMode();
      return (showMode==null)||(showMode!=ShowStagedFeedbackMode.NONE);    
    }
    return true;
  }
}
