/*
 * Implements GradebookManager by passing nearly every call, with its arguments and result
 * unchanged, to one of ten manager objects held in final fields and created once per instance. The
 * constructor hands its securityCheck flag to nine of them. The attempt manager in _attemptMgr is
 * built without the flag, while a second attempt manager, _secureAttemptMgr, gets it and serves a
 * small group of attempt calls. Several deprecated overloads turn a double or float score into a
 * BigDecimal, or read the grader from the current context, and then call a newer overload. Apart
 * from those overloads, canChangeAnonymousGradingSetting and checkUserInContextCanAccessCourse are
 * the only methods that branch, and they reach attempts, entitlements and enrollment through
 * platform factories rather than the fields.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.base.Metadata;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.gradebook2.AttemptDTO;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptInfo;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.CsvGradableItem;
import blackboard.platform.gradebook2.CsvGradebookData;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.CustomViewManager;
import blackboard.platform.gradebook2.DefaultGradingSchema;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradableItemForDisplay;
import blackboard.platform.gradebook2.GradableItemManager;
import blackboard.platform.gradebook2.GradeDTO;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradeHistoryManager;
import blackboard.platform.gradebook2.GradeManager;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookCustomView;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.gradebook2.GradebookException;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GradingSchemaSymbol;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupView;
import blackboard.platform.gradebook2.ReconciliationMode;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.gradebook2.StageableAttempt;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.platform.gradebook2.reconcile.ReconcileGradesView;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.CoreRubricAssociationRequest;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no state besides the manager references, and no method reassigns them. Whether the
 * securityCheck flag reaches a given call depends only on which field that method forwards to.
 */
public class GradebookManagerFacade implements GradebookManager
{
  /**
   * Created by the field initialiser with the no-argument constructor, so it never receives the
   * securityCheck flag. Most attempt operations in this class go through this instance, so moving
   * a call between it and _secureAttemptMgr changes whether the flag reaches that call.
   */
  private final AttemptManager _attemptMgr = new AttemptManagerImpl();
  /**
   * The attempt manager that does receive securityCheck. Eight methods use it: addBonusAttempt,
   * getGradeAttemptId, loadReconcileGradesView, reconcileGrade, createDelegatedAttempts,
   * deleteExtraneousDelegatedAttemptsAndUsers, updateShowStagedFeedbackToStudent and
   * loadAnonymousRowByAttemptId.
   */
  private final AttemptManager _secureAttemptMgr;
  /**
   * Target of the grade-level calls: grade and override updates, comments on grade details,
   * exemptions, clearing, attendance syncing, calculated-grade refreshes and course grades.
   */
  private final GradeManager _gradeMgr;
  /**
   * Typed as the implementation class rather than an interface, like the book, student-info,
   * schema and grading-period managers. Swapping in another implementation therefore means
   * changing the field type as well as the constructor.
   */
  private final GradableItemManagerImpl _itemMgr;
  /**
   * Serves book-wide calls: book data by request, settings, categories, groups, imports,
   * notification handling, item layout, automatic-zero settings and deanonymisation.
   */
  private final GradebookManagerImpl _bookMgr;
  /**
   * Owns student-info layouts, column and user visibility, hiding students and course user
   * information.
   */
  private final GCStudentInfoManagerImpl _studentInfoMgr;
  /**
   * Handles creating, copying, reading and removing grading schemas, changes to the default
   * schema, and the check that a schema belongs to a course.
   */
  private final GradingSchemaManagerImpl _schemaMgr;
  /**
   * Handles creating, positioning, associating and removing grading periods, and the check that a
   * period belongs to a course.
   */
  private final GradingPeriodManagerImpl _gradingPeriodMgr;
  /**
   * Typed as the interface. It handles custom views, favourites, the course default view and the
   * check that a view belongs to a course.
   */
  private final CustomViewManager _customViewMgr;
  /**
   * Serves history queries, clearing history, and the logging availability switches that take a
   * Course.ServiceLevel.
   */
  private final GradeHistoryManager _gradeHistoryMgr;

  /**
   * boolean securityCheck is used to optionally turn off security
   * checks on all operations
   * @param securityCheck whether to check security
   * before any sensitive operation
   */
  public GradebookManagerFacade(boolean securityCheck) {
    // All managers except _attemptMgr get the same flag, so a facade built with false passes false
    // to all nine. Each manager is built independently of the others, so the order of these
    // assignments does not change the result.
    _secureAttemptMgr = new AttemptManagerImpl(securityCheck);
    _gradeMgr = new GradeManagerImpl(securityCheck);
    _itemMgr = new GradableItemManagerImpl(securityCheck);
    _bookMgr = new GradebookManagerImpl(securityCheck);
    _studentInfoMgr = new GCStudentInfoManagerImpl(securityCheck);
    _schemaMgr = new GradingSchemaManagerImpl(securityCheck);
    _gradingPeriodMgr = new GradingPeriodManagerImpl(securityCheck);
    _customViewMgr = new CustomViewManagerImpl(securityCheck);
    _gradeHistoryMgr = new GradeHistoryManagerImpl(securityCheck);
  }

  /**
   * Goes to the flagged attempt manager, unlike createAttempt below. The boolean from that manager
   * is returned unchanged.
   */
  public boolean addBonusAttempt(final Id gradeId)
  {
    return _secureAttemptMgr.addBonusAttempt(gradeId);
  }

  /**
   * Deletes grade history for a whole course. BbSecurityException from the history manager reaches
   * the caller unwrapped, and nothing is returned to report what was removed.
   */
  public void clearHistory(final Id courseId) throws BbSecurityException
  {
    _gradeHistoryMgr.clearHistory(courseId);
  }

  /**
   * Returns nothing, so a caller that needs the new schema must look it up afterwards, for example
   * with getGradingSchemaForCourse. The title is not checked in this method.
   */
  public void copyGradingSchema(final Id srcSchemaId, final String newTitle) throws PersistenceRuntimeException, KeyNotFoundException, BbSecurityException
  {
    _schemaMgr.copyGradingSchema(srcSchemaId, newTitle);
  }

  /**
   * Handled by the unflagged attempt manager, like prepareNewAttempt. Both take a grade id and a
   * course membership id and return whatever AttemptDetail that manager builds.
   */
  public AttemptDetail createAttempt(final Id gradeId, final Id courseMembershipId)
  {
    return _attemptMgr.createAttempt(gradeId, courseMembershipId);
  }

  /**
   * Takes the same arguments and goes to the same manager as createAttempt. Only the manager
   * method differs, so any difference between the two lies in that manager.
   */
  public AttemptDetail prepareNewAttempt(final Id gradeId, Id courseMembershipId)
  {
    return _attemptMgr.prepareNewAttempt(gradeId, courseMembershipId);
  }

  /**
   * The formula text and the alias-to-id map go to the item manager as given. This method neither
   * reads nor changes the map.
   */
  public void createCumulativeFormulaItem(final GradableItem item, final String formula, final Map<String, Id> aliasMap) throws
      PersistenceRuntimeException, BbSecurityException
  {
    _itemMgr.createCumulativeFormulaItem(item, formula, aliasMap);
  }

  /**
   * The view object goes to the custom view manager. Nothing is returned, so any id assigned to it
   * must be read from the object or looked up again.
   */
  public void createCustomView(final GradebookCustomView g) throws BbSecurityException
  {
    _customViewMgr.createCustomView(g);
  }

  /**
   * Converts points with BigDecimal.valueOf, which goes through Double.toString: 12.5 stays 12.5
   * and 0.1 becomes 0.1, not the long binary expansion that new BigDecimal(0.1) would give. It
   * then calls the BigDecimal overload on this object, so that overload's behaviour covers both.
   */
  @Deprecated
  public GradableItem createGradableItem(String title, Id courseId, double points, String linkId,
      String scoreProviderHandle, String categoryTitle, String schemaTitle, boolean isLimitedAttendance)
  {
    return createGradableItem( title,  courseId,  BigDecimal.valueOf(points),  linkId,  scoreProviderHandle,
        categoryTitle,  schemaTitle,  isLimitedAttendance);
  }

  /**
   * Names both the category and the schema by title. The later overloads take the schema as an Id
   * and add visibility, notify and due-date arguments.
   */
  public GradableItem createGradableItem(String title, Id courseId, BigDecimal pointsBD, String linkId,
      String scoreProviderHandle, String categoryTitle, String schemaTitle, boolean isLimitedAttendance)
  {
    return _itemMgr.createGradableItem(title, courseId, pointsBD, linkId, scoreProviderHandle, categoryTitle, schemaTitle, isLimitedAttendance);
  }

  /**
   * Uses the same BigDecimal.valueOf conversion as the first deprecated overload, then calls the
   * twelve-argument BigDecimal version on this object.
   */
  @Deprecated
  public GradableItem createGradableItem(String title, Id courseId, double points, String linkId, String scoreProviderHandle,
      String categoryTitle, Id schemaId, boolean visibleToStudent, boolean isLimitedAttendance, Id forumId, boolean notify,
      Calendar dueDate)
  {
    return createGradableItem( title,  courseId,  BigDecimal.valueOf(points),  linkId,  scoreProviderHandle,
        categoryTitle,  schemaId,  visibleToStudent,  isLimitedAttendance,  forumId,  notify,
        dueDate);
  }

  /**
   * The forumId argument fills the same position in the item manager call that courseContentId
   * fills in the LTI overload below.
   */
  public GradableItem createGradableItem(String title, Id courseId, BigDecimal pointsBD, String linkId, String scoreProviderHandle,
      String categoryTitle, Id schemaId, boolean visibleToStudent, boolean isLimitedAttendance, Id forumId, boolean notify,
      Calendar dueDate)
  {
    return _itemMgr.createGradableItem(title, courseId, pointsBD, linkId, scoreProviderHandle, categoryTitle, schemaId, visibleToStudent,
        isLimitedAttendance, forumId, notify, dueDate);
  }

  /**
   * The only creation overload that carries an LTI domain id, resource id and tag. It has no
   * deprecated double counterpart, so callers must supply a BigDecimal.
   */
  public GradableItem createGradableItem(String title, Id courseId, BigDecimal pointsBD, String linkId, String scoreProviderHandle,
        String categoryTitle, Id schemaId, boolean visibleToStudent, boolean isLimitedAttendance, Id courseContentId, boolean notify,
        Calendar dueDate, Id ltiDomainId, String ltiResourceId, String ltiTag)
    {
      return _itemMgr.createGradableItem(title, courseId, pointsBD, linkId, scoreProviderHandle, categoryTitle, schemaId, visibleToStudent,
          isLimitedAttendance, courseContentId, notify, dueDate, ltiDomainId, ltiResourceId, ltiTag);
    }

  /**
   * The associate flag goes to the grading period manager unchanged. Nothing is returned.
   */
  public void createGradingPeriod(final GradingPeriod g, final boolean associate) throws BbSecurityException
  {
    _gradingPeriodMgr.createGradingPeriod(g, associate);
  }

  /**
   * Leaves symbol handling to the schema manager's one-argument method. The overload below lets
   * the caller choose through processSymbols.
   */
  public void createGradingSchema(final GradingSchema s) throws BbSecurityException
  {
    _schemaMgr.createGradingSchema(s);
  }

  /**
   * Passes processSymbols through unchanged. Both createGradingSchema overloads end in the same
   * schema manager field.
   */
  public void createGradingSchema(final GradingSchema s, final boolean processSymbols) throws BbSecurityException
  {
    _schemaMgr.createGradingSchema(s, processSymbols);
  }

  /**
   * The layout object is persisted by the student info manager. BbSecurityException propagates
   * unchanged.
   */
  public void createStudentInfoLayout(final GradebookStudentInfoLayout l) throws BbSecurityException
  {
    _studentInfoMgr.createStudentInfoLayout(l);
  }


  /**
   * Void form. The overload taking onlyIfEmpty further down returns a Boolean and also declares
   * PersistenceException.
   */
  public void deleteGradebookItem(final Id itemId) throws PersistenceRuntimeException, BbSecurityException
  {
    _itemMgr.deleteGradebookItem(itemId);
  }

  /**
   * Resolved through _secureAttemptMgr, so the constructor's flag applies here, unlike the
   * attempt-id queries that follow.
   */
  public Id getGradeAttemptId(GradableItem item, GradeDetail detail)
  {
    return _secureAttemptMgr.getGradeAttemptId(item, detail);
  }

  /**
   * The selection option and both Calendar bounds are passed on as given. How a null bound is
   * treated is up to the attempt manager.
   */
  public List<Id> getAttemptIds(final Id itemId, final AttemptManager.AttemptSelectionOption type, final Calendar startDate, final Calendar endDate)
      throws BbSecurityException
  {
    return _attemptMgr.getAttemptIds(itemId, type, startDate, endDate);
  }

  /**
   * Filters attempt ids by item, selection option and course through the unflagged attempt
   * manager.
   */
  public List<Id> getStudentAttemptIds(final Id itemId, final AttemptManager.AttemptSelectionOption type, final Id courseId) throws BbSecurityException
  {
    return _attemptMgr.getStudentAttemptIds(itemId, type, courseId);
  }

  /**
   * Takes the same arguments as getStudentAttemptIds but calls a separate manager method, so the
   * two lists are built independently.
   */
  public List<Id> getStudentAttemptIdsExcludePreviewer(final Id itemId, final AttemptManager.AttemptSelectionOption type, final Id courseId)
      throws BbSecurityException
  {
    return _attemptMgr.getStudentAttemptIdsExcludePreviewer(itemId, type, courseId);
  }

  /**
   * Returns the attempt manager's list for one item and one course membership.
   */
  public List<AttemptDetail> getAttempts(final Id gradableItemId, final Id courseMembershipId)
  {
    return _attemptMgr.getAttempts(gradableItemId, courseMembershipId);
  }

  /**
   * Returns a boxed Boolean. A caller that tests it directly in a condition unboxes it, which
   * throws NullPointerException if null comes back.
   */
  public Boolean hasAttempts(Id gradableItemId)
  {
    return _attemptMgr.hasAttempts(gradableItemId);
  }

  /**
   * Adds an AttemptStatus filter to the check above. The result is also a boxed Boolean.
   */
  public Boolean hasAttempts(Id gradableItemId, AttemptStatus status) {
    return _attemptMgr.hasAttempts(gradableItemId, status);
  }

  /**
   * Declares no checked exception. getAttemptWithException below declares KeyNotFoundException for
   * callers that want it raised as a checked exception.
   */
  public AttemptDetail getAttempt(final Id attemptId)
  {
    return _attemptMgr.getAttempt(attemptId);
  }

  /**
   * Same lookup by attempt id, with KeyNotFoundException passed through to the caller.
   */
  public AttemptDetail getAttemptWithException(final Id attemptId) throws KeyNotFoundException
  {
    return _attemptMgr.getAttemptWithException(attemptId);
  }

  /**
   * Returns the boxed Integer from the attempt manager unchanged.
   */
  public Integer getAttemptCountWithGroupAttemptId(Id groupAttmeptId)
  {
    return _attemptMgr.getAttemptCountWithGroupAttemptId(groupAttmeptId);
  }

  /**
   * Filters by status, item, user and course together. All four values are passed through
   * unchanged.
   */
  public List<AttemptDTO> getAttemptsByStatusItemIdAndUserId(AttemptStatus status, Id itemId, Id userId, Id courseId)
  {
    return _attemptMgr.getAttemptsByStatusItemIdAndUserId(status, itemId, userId, courseId);
  }

  /**
   * Uses the flagged attempt manager and declares five exception types, so callers must handle SQL
   * and connection failures as well as security ones.
   */
  public ReconcileGradesView loadReconcileGradesView(final Id gradableItemId)
      throws PersistenceRuntimeException, BbSecurityException, ConnectionNotAvailableException, PersistenceException, SQLException
  {
    return _secureAttemptMgr.loadReconcileGradesView(gradableItemId);
  }

  /**
   * Passes the reconciliation mode, rubric request, feedback and the boxed
   * showStagedFeedbackToStudent to the flagged attempt manager. Nothing is returned, so a caller
   * reads the outcome back separately, for example through loadReconcileGradesView.
   */
  public void reconcileGrade(final Id attemptId, final GradableItem gradableItem, final String gradeTextInput,
      final ReconciliationMode custom, final CoreGradedRubricRequest reconciledCoreGradedRubricRequest, final FormattedText reconciledFeedback,
      final Boolean showStagedFeedbackToStudent) throws BbSecurityException
  {
    _secureAttemptMgr.reconcileGrade(attemptId, gradableItem, gradeTextInput, custom,
        reconciledCoreGradedRubricRequest, reconciledFeedback, showStagedFeedbackToStudent);
  }

  /**
   * Built from a BookDataRequest by the book manager. The getBookData(Id) overload near the end
   * goes to the item manager, so the two overloads are served by different classes.
   */
  public BookData getBookData(BookDataRequest req) throws GradebookException, BbSecurityException
  {
    return _bookMgr.getBookData(req);
  }

  /**
   * Served by the book manager, while getGradingSchemaForCourse goes to the schema manager. Both
   * take a course id and return List<GradingSchema>, so check which one a caller relies on before
   * merging them.
   */
  public List<GradingSchema> getGradingSchemas(Id courseId) throws BbSecurityException
  {
    return _bookMgr.getGradingSchemas(courseId);
  }

  /**
   * Leaves the choice about pending manual grades to the grade manager's two-argument method. The
   * overload below makes that choice explicit.
   */
  public Map<String, FormattedText> getComments(final Id userId, final Id itemId) throws BbSecurityException
  {
    return _gradeMgr.getComments(userId, itemId);
  }

  /**
   * includePendingManualGrades is passed through. The map keys are strings, as the grade manager
   * builds them.
   */
  public Map<String, FormattedText> getComments(final Id userId, final Id itemId, final boolean includePendingManualGrades)
        throws BbSecurityException
  {
        return _gradeMgr.getComments(userId, itemId, includePendingManualGrades);
  }

  /**
   * Course grade for one student. The overload below adds a feedback flag.
   */
  public GradeWithAttemptScore getCourseGrade(Id courseId, Id studentId) throws BbSecurityException
  {
    return _gradeMgr.getCourseGrade(courseId, studentId);
  }

  /**
   * The feedback flag goes to the grade manager unchanged.
   */
  public GradeWithAttemptScore getCourseGrade(Id courseId, Id studentId, boolean feedback) throws BbSecurityException
  {
    return _gradeMgr.getCourseGrade(courseId, studentId, feedback);
  }

  /**
   * The since bound limits the history returned. This form has no paging; the next overload adds
   * ordering and page arguments.
   */
  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(final Id courseId, final Id gradableItemId, final Calendar since)
      throws BbSecurityException
  {
    return _gradeHistoryMgr.getCourseGradeHistoryViewableByCurrentUser(courseId, gradableItemId, since);
  }

  /**
   * ascending, currentPage and resultsPerPage go through untouched, with no range check in this
   * method.
   */
  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(final Id courseId, final Id gradableItemId, final Calendar since,
      final boolean ascending, final int currentPage, final int resultsPerPage) throws BbSecurityException
  {
    return _gradeHistoryMgr.getCourseGradeHistoryViewableByCurrentUser(courseId, gradableItemId, since, ascending, currentPage, resultsPerPage);
  }

  /**
   * Count that matches the paged query above, with the same course, item and since arguments, so
   * callers can size the pages. For example, a count of 45 at 20 per page needs three pages.
   */
  @Override
  public int getCourseGradeHistoryViewableByCurrentUserCountBySince(final Id courseId, final Id gradableItemId, final Calendar since)
      throws BbSecurityException
  {
    return _gradeHistoryMgr.getCourseGradeHistoryViewableByCurrentUserCountBySince(courseId, gradableItemId, since);
  }

  /**
   * KeyNotFoundException from the student info manager propagates unchanged.
   */
  public CourseUserInformation getCourseUserInfo(final Id courseUserId) throws KeyNotFoundException, BbSecurityException
  {
    return _studentInfoMgr.getCourseUserInfo(courseUserId);
  }

  /**
   * The formula object comes from the item manager. KeyNotFoundException and
   * PersistenceRuntimeException pass through.
   */
  public CumulativeGradingFormula getCumulativeFormulaForItem(final Id itemId) throws PersistenceRuntimeException, KeyNotFoundException,
      BbSecurityException
  {
    return _itemMgr.getCumulativeFormulaForItem(itemId);
  }

  /**
   * Single view by id. KeyNotFoundException reaches the caller unwrapped.
   */
  public GradebookCustomView getCustomView(final Id customViewId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _customViewMgr.getCustomView(customViewId);
  }

  /**
   * bookVersion is a long passed through unchanged. This method does no version comparison.
   */
  public List<GradebookCustomView> getCustomViews(Id courseId, final long bookVersion) throws BbSecurityException
  {
    return _customViewMgr.getCustomViews(courseId, bookVersion);
  }

  /**
   * The default schema is read by the schema manager and takes no course argument.
   */
  public DefaultGradingSchema getDefaultGradingSchema() throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _schemaMgr.getDefaultGradingSchema();
  }

  /**
   * Only favourite views for the course, from the custom view manager.
   */
  public List<GradebookCustomView> getFavoriteCustomViews(Id courseId) throws BbSecurityException
  {
    return _customViewMgr.getFavoriteCustomViews(courseId);
  }

  /**
   * Grade for one item and one course user. KeyNotFoundException passes through.
   */
  public GradeWithAttemptScore getGrade(Id gradeableItemId, Id courseUserId) throws KeyNotFoundException, BbSecurityException
  {
    return _gradeMgr.getGrade(gradeableItemId, courseUserId);
  }

  /**
   * Declares no checked exceptions, unlike getGrade. The id comes straight from the grade manager.
   */
  public Id getOrCreateGradeId(final Id courseUserId, final Id itemId)
  {
    return _gradeMgr.getOrCreateGradeId(courseUserId, itemId);
  }

  /**
   * Grade detail together with attempts and history, from the grade manager.
   */
  public GradeDetail getGradeDetailWithAttemptsAndHistory(Id itemId, Id userId) throws BbSecurityException
  {
    return _gradeMgr.getGradeDetailWithAttemptsAndHistory(itemId, userId);
  }

  /**
   * Calls getGradeDetailWithAttemptsAndHistory on this object, so both methods end in the same
   * grade manager call.
   */
  @Deprecated
  public GradeDetail getGradeDetail(Id itemId, Id courseUserId) throws BbSecurityException
  {
    return getGradeDetailWithAttemptsAndHistory(itemId, courseUserId);
  }

  /**
   * Finds the grade detail from an attempt id rather than from item and user ids.
   */
  public GradeDetail getGradeDetailForAttempt(Id attemptId) throws BbSecurityException
  {
    return _gradeMgr.getGradeDetailForAttempt(attemptId);
  }

  /**
   * A separate grade manager method from getGradeDetailForAttempt, for the same attempt id.
   */
  public GradeDetail getSuperLightGradeDetailByAttempt(Id attemptId) throws BbSecurityException
  {
    return _gradeMgr.getSuperLightGradeDetailByAttempt(attemptId);
  }

  /**
   * includeNotesAndFeedback is passed on. The three-argument overload below adds a version number.
   */
  public List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback)
  {
    return _gradeMgr.getGradesForItem(itemId, includeNotesAndFeedback);
  }

  /**
   * Boolean existence check on the grade manager, with no list returned.
   */
  public boolean hasGradesForItem(Id itemId)
  {
    return _gradeMgr.hasGradesForItem(itemId);
  }

  /**
   * The long version goes to the grade manager unchanged, alongside the flag.
   */
  public List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback, long version)
  {
    return _gradeMgr.getGradesForItem(itemId, includeNotesAndFeedback, version);
  }

  /**
   * Course roster as CourseUserInformation, from the grade manager.
   */
  public List<CourseUserInformation> getStudentList(Id courseId)
  {
    return _gradeMgr.getStudentList(courseId);
  }

  /**
   * Takes the grader's course membership id, not a course id.
   */
  public List<CourseUserInformation> getStudentListByLimitedGrader(Id graderCourseMembershipId)
  {
    return _gradeMgr.getStudentListByLimitedGrader(graderCourseMembershipId);
  }

  /**
   * Item lookup by id alone. The overload further down also takes the course id.
   */
  public GradableItem getGradebookItem(Id gradeableItemId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _itemMgr.getGradebookItem(gradeableItemId);
  }

  /**
   * Five getGradebookItems overloads follow, all served by _itemMgr. They differ only in the
   * filter arguments passed along.
   */
  public List<GradableItem> getGradebookItems(Id courseId) throws PersistenceRuntimeException, BbSecurityException
  {
    return _itemMgr.getGradebookItems(courseId);
  }

  /**
   * forInstructor and bookVersionNumber are passed through unchanged.
   */
  public List<GradableItem> getGradebookItems(Id courseId, boolean forInstructor, long bookVersionNumber) throws PersistenceRuntimeException,
      BbSecurityException
    {
     return _itemMgr.getGradebookItems(courseId, forInstructor, bookVersionNumber);
    }

  /**
   * Adds nonCalculatedItemsOnly to the previous overload's arguments.
   */
  public List<GradableItem> getGradebookItems(final Id courseId, final boolean forInstructor,
      final long bookVersionNumber,
      final boolean nonCalculatedItemsOnly)  throws BbSecurityException
    {
    return _itemMgr.getGradebookItems(courseId, forInstructor, bookVersionNumber, nonCalculatedItemsOnly);
    }

  /**
   * The filter is a GradableItemManager.GradebookItemsFilter value passed through as given.
   */
  public List<GradableItem> getGradebookItems(Id courseId, GradableItemManager.GradebookItemsFilter filter) throws BbSecurityException
  {
    return _itemMgr.getGradebookItems(courseId, filter);
  }

  /**
   * Adds visibleOnly to the filter overload.
   */
  public List<GradableItem> getGradebookItems(Id courseId, GradableItemManager.GradebookItemsFilter filter, boolean visibleOnly) throws BbSecurityException
  {
    return _itemMgr.getGradebookItems(courseId, filter, visibleOnly);
  }

  /**
   * A separate item manager method that takes only the course id.
   */
  public List<GradableItem> getNonCalculatedGradableItems(final Id courseId) throws BbSecurityException
  {
    return _itemMgr.getNonCalculatedGradableItems(courseId);
  }

  /**
   * Declares no checked exceptions and takes a category id instead of a course id.
   */
  public List<GradableItem> getGradebookItemsByCategory(final Id categoryId)
  {
    return _itemMgr.getGradebookItemsByCategory(categoryId);
  }

  /**
   * Declares no BbSecurityException, unlike getGradebookItem(courseId, id) below. Takes both the
   * course id and the item id.
   */
  public GradableItem getGradebookItemWithoutSecurityCheck(final Id courseId, final Id gradeableItemId)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    return _itemMgr.getGradebookItemWithoutSecurityCheck(courseId, gradeableItemId);
  }

  /**
   * Finds the item by a link reference string instead of an item id. Only
   * PersistenceRuntimeException is declared.
   */
  public GradableItem getGradebookItemWithoutSecurityCheck(Id courseId, String linkRefId)
      throws PersistenceRuntimeException
  {
    return _itemMgr.getGradebookItemWithoutSecurityCheck(courseId, linkRefId);
  }

  public GradableItem getGradebookItem(final Id courseId, final Id gradeableItemId)
      throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    // This overload delegates to the item manager's checked method that takes a course id and an
    // item id, which honours the securityCheck flag.
    return _itemMgr.getGradebookItem(courseId, gradeableItemId);
  }


  /**
   * Finds the item by assessment id. The result comes from the item manager unchanged.
   */
  public GradableItem getGradebookItemByAssessmentId(Id assessmentId) throws PersistenceRuntimeException, BbSecurityException
  {
    return _itemMgr.getGradebookItemByAssessmentId(assessmentId);
  }


  /**
   * Returns one item for a content id. getGradebookItemsByContentId below returns a list for the
   * same kind of id.
   */
  public GradableItem getGradebookItemByContentId(Id contentId) throws PersistenceRuntimeException, BbSecurityException
  {
    return _itemMgr.getGradebookItemByContentId(contentId);
  }


  /**
   * List form of the content-id lookup above.
   */
  public List<GradableItem> getGradebookItemsByContentId(Id contentId) throws PersistenceRuntimeException, BbSecurityException
  {
    return _itemMgr.getGradebookItemsByContentId(contentId);
  }


  /**
   * bookVersionNumber accompanies the grading period id unchanged.
   */
  public List<GradableItem> getGradebookItemsByGradingPeriod(Id gradingPeriodId, long bookVersionNumber) throws PersistenceRuntimeException,
      BbSecurityException
    {
    return _itemMgr.getGradebookItemsByGradingPeriod(gradingPeriodId, bookVersionNumber);
    }

  /**
   * Unboxes the BigDecimal result with doubleValue, so the item manager must return a non-null
   * value. A result of 100.25 comes back as the double 100.25.
   */
  @Deprecated
  public Double calculatePointsPossibleForCalculatedColumn(final GradableItem item)
  {
    return calculatePointsPossibleForCalculatedColumnBigDecimal(item).doubleValue();
  }

  /**
   * BigDecimal form that the deprecated double method above relies on.
   */
  public BigDecimal calculatePointsPossibleForCalculatedColumnBigDecimal(final GradableItem item)
  {
    return _itemMgr.calculatePointsPossibleForCalculatedColumnBigDecimal(item);
  }

  /**
   * Returns the boxed Integer count from the item manager.
   */
  public Integer getItemsCountOfCalculatedColumn(final GradableItem item)
  {
    return _itemMgr.getItemsCountOfCalculatedColumn(item);
  }

  /**
   * Course gradebook settings from the book manager.
   */
  public GradebookSettings getGradebookSettings(Id courseId) throws BbSecurityException
  {
    return _bookMgr.getGradebookSettings(courseId);
  }

  /**
   * One GradebookType by its id.
   */
  public GradebookType getGradebookType(final Id typeId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _bookMgr.getGradebookType(typeId);
  }

  /**
   * List of types for a course. KeyNotFoundException is declared even though the result is a list.
   */
  public List<GradebookType> getGradebookTypeForCourse(Id courseId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _bookMgr.getGradebookTypeForCourse(courseId);
  }

  /**
   * Grading periods for a course, from the grading period manager.
   */
  public List<GradingPeriod> getGradingPeriods(Id courseId) throws BbSecurityException
  {
    return _gradingPeriodMgr.getGradingPeriods(courseId);
  }

  /**
   * One schema by id. KeyNotFoundException passes through.
   */
  public GradingSchema getGradingSchema(Id id) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _schemaMgr.getGradingSchema(id);
  }

  /**
   * Schemas for a course through the schema manager. Compare getGradingSchemas, which uses the
   * book manager.
   */
  public List<GradingSchema> getGradingSchemaForCourse(Id courseId) throws PersistenceRuntimeException, BbSecurityException
  {
    return _schemaMgr.getGradingSchemaForCourse(courseId);
  }

  /**
   * Adds a long bookVersion to the course lookup.
   */
  public List<GradingSchema> getGradingSchemaForCourse(Id courseId, long bookVersion) throws PersistenceRuntimeException, BbSecurityException
  {
    return _schemaMgr.getGradingSchemaForCourse(courseId, bookVersion);
  }

  /**
   * Returns a GradingSchema object for the course and the BaseGradingSchema.Type.
   */
  public GradingSchema getGradingSchemaIdForCourseAndType(final Id courseId, final BaseGradingSchema.Type type)
      throws PersistenceRuntimeException, BbSecurityException
  {
    return _schemaMgr.getGradingSchemaIdForCourseAndType(courseId, type);
  }

  /**
   * The name argument goes to the schema manager with the course id, and the list of names comes
   * back unchanged.
   */
  public List<String> getGradingSchemaNames(final Id courseId, final String name) throws PersistenceRuntimeException,
      BbSecurityException
  {
    return _schemaMgr.getGradingSchemaNames(courseId, name);
  }

  /**
   * Schemas that include their symbols, for the given book version.
   */
  public List<GradingSchema> getGradingSchemasWithSymbols(Id courseId, long bookVersionNumber) throws PersistenceRuntimeException,
      BbSecurityException
  {
    return _schemaMgr.getGradingSchemasWithSymbols(courseId, bookVersionNumber);
  }

  /**
   * includeMemberships is passed to the book manager unchanged.
   */
  public List<GroupView> getGroups(Id courseId, boolean includeMemberships) throws BbSecurityException
  {
    return _bookMgr.getGroups(courseId, includeMemberships);
  }

  /**
   * Returns a String-to-Object map, so callers must cast each entry. isOrg is passed on as given.
   */
  public Map<String, Object> getInfoForReport(Id courseId, boolean isOrg) throws BbSecurityException
  {
    return _bookMgr.getInfoForReport(courseId, isOrg);
  }

  /**
   * Returns a primitive int count from the history manager.
   */
  public int getNumCourseGradeHistoryViewableByCurrentUser(final Id courseId) throws BbSecurityException
  {
    return _gradeHistoryMgr.getNumCourseGradeHistoryViewableByCurrentUser(courseId);
  }

  /**
   * Both flags go to the student info manager. This method does not persist anything itself.
   */
  public List<GradebookStudentInfoLayout> getStudentInfoLayouts(Id courseId, final boolean loadFromSettingsIfNotExist,
      final boolean persistIfNotExist) throws BbSecurityException
  {
    return _studentInfoMgr.getStudentInfoLayouts(courseId, loadFromSettingsIfNotExist, persistIfNotExist);
  }

  /**
   * The notification handlers from here to deleteNeedsReconciliationNotification all go to the
   * book manager and declare no checked exceptions.
   */
  public void handleClearAttemptGradeNotification(Id gradeItemId, Id attemptDetailId, Id courseUserId)
  {
    _bookMgr.handleClearAttemptGradeNotification(gradeItemId, attemptDetailId, courseUserId);
  }

  /**
   * Takes an attempt id, while the handler above takes an attempt detail id.
   */
  public void handleClearAttemptNotification(Id gradeItemId, Id attemptId, Id courseUserId)
  {
    _bookMgr.handleClearAttemptNotification(gradeItemId, attemptId, courseUserId);
  }

  /**
   * Id form. The overload further down takes an AttemptDetail in place of the attempt id.
   */
  public void handleGradeAttemptNotification(Id gradeItemId, Id attemptId, Id courseUserId, boolean autoGrade)
  {
    _bookMgr.handleGradeAttemptNotification(gradeItemId, attemptId, courseUserId, autoGrade);
  }

  /**
   * Takes a SubmissionAttempt object and the autoGrade flag.
   */
  public void handleGradeSubmissionAttemptNotification(Id gradeItemId, SubmissionAttempt attempt, Id courseUserId,
      boolean autoGrade)
  {
    _bookMgr.handleGradeSubmissionAttemptNotification(gradeItemId, attempt, courseUserId, autoGrade);
  }

  /**
   * AttemptDetail form of handleGradeAttemptNotification.
   */
  public void handleGradeAttemptNotification(Id gradeItemId, AttemptDetail attempt, Id courseUserId,
      boolean autoGrade)
  {
    _bookMgr.handleGradeAttemptNotification(gradeItemId, attempt, courseUserId, autoGrade);
  }

  /**
   * Id form. The next overload takes the GradeDetail object.
   */
  public void handleGradeDetailNotification(Id gradeItemId, Id gradeDetailId, Id courseUserId)
  {
    _bookMgr.handleGradeDetailNotification(gradeItemId, gradeDetailId, courseUserId);
  }

  /**
   * GradeDetail object form of the handler above.
   */
  public void handleGradeDetailNotification(Id gradeItemId, GradeDetail gradeDetail, Id courseUserId)
  {
    _bookMgr.handleGradeDetailNotification(gradeItemId, gradeDetail, courseUserId);
  }

  /**
   * Handles several grade details for one item in a single call.
   */
  public void handleGradeDetailsNotification(GradableItem gradableItem, List<GradeDetail> gradeDetails)
  {
    _bookMgr.handleGradeDetailsNotification(gradableItem, gradeDetails);
  }

  /**
   * Takes the whole GradableItem that was deleted, not just its id.
   */
  public void handleGradeItemDeleteNotification(GradableItem gradeItem)
  {
    _bookMgr.handleGradeItemDeleteNotification(gradeItem);
  }

  /**
   * isNewItem and oldGradeItem are passed on together, so the book manager receives both the new
   * and the old item.
   */
  public void handlesNotification(GradableItem gradeItem, boolean isNewItem, GradableItem oldGradeItem)
  {
     _bookMgr.handlesNotification(gradeItem, isNewItem, oldGradeItem);
  }

  /**
   * Takes the item and returns nothing.
   */
  public void createOrUpdateNeedsReconciliationNotification(final GradableItem gradableItem)
  {
    _bookMgr.createOrUpdateNeedsReconciliationNotification(gradableItem);
  }

  /**
   * Counterpart of the create-or-update call above, for the same item.
   */
  public void deleteNeedsReconciliationNotification(final GradableItem gradableItem)
  {
    _bookMgr.deleteNeedsReconciliationNotification(gradableItem);
  }

  /**
   * Takes the course as a raw long key and the item as a String, unlike most methods here that
   * take Id.
   */
  public void hideItem(long coursePk1, String itemId) throws BbSecurityException
  {
    _itemMgr.hideItem(coursePk1, itemId);
  }

  /**
   * Import overload that takes CsvGradebookData. The gradeChangeSet is passed to the book manager
   * as given.
   */
  public Map<String, Object> importGradebook(CsvGradebookData gradebookData, List<CsvGradableItem> gradableItems, Id courseId,
      Set<SimpleGradeInfo> gradeChangeSet) throws BbSecurityException
  {
    return _bookMgr.importGradebook(gradebookData, gradableItems, courseId, gradeChangeSet);
  }

  /**
   * Import overload that takes a schema and a Course object in place of CsvGradebookData.
   */
  public Map<String, Object> importGradebook(List<CsvGradableItem> gradableItems, Id courseId, GradingSchema schema,
      Set<SimpleGradeInfo> gradeChangeSet, Course course) throws BbSecurityException
  {
    return _bookMgr.importGradebook(gradableItems, courseId, schema, gradeChangeSet, course);
  }

  /**
   * Each logging check from here to isLoggingDeletionAllowed goes to the history manager with a
   * Course.ServiceLevel.
   */
  public boolean isLoggingControlAvailable(Course.ServiceLevel sl) throws BbSecurityException
  {
    return _gradeHistoryMgr.isLoggingControlAvailable(sl);
  }

  /**
   * Course-level logging check. It also needs the service level.
   */
  public boolean isLoggingEnabledForCourse(Id courseId, Course.ServiceLevel sl) throws BbSecurityException
  {
    return _gradeHistoryMgr.isLoggingEnabledForCourse(courseId, sl);
  }

  /**
   * System-wide check with no course argument.
   */
  public boolean isLoggingEnabledForSystem(Course.ServiceLevel sl) throws BbSecurityException
  {
    return _gradeHistoryMgr.isLoggingEnabledForSystem(sl);
  }

  /**
   * Whether history deletion is allowed at the given service level.
   */
  public boolean isLoggingDeletionAllowed(Course.ServiceLevel sl) throws BbSecurityException
  {
    return _gradeHistoryMgr.isLoggingDeletionAllowed(sl);
  }

  /**
   * The DefaultGradingSchema is passed to the schema manager unchanged.
   */
  public void modifyDefaultGradingSchema(DefaultGradingSchema schema) throws BbSecurityException
  {
    _schemaMgr.modifyDefaultGradingSchema(schema);
  }

  /**
   * Saves a GradebookType through the book manager. The parameter is called category.
   */
  public void persist(GradebookType category) throws BbSecurityException
  {
    _bookMgr.persist(category);
  }

   /**
    * Four persistGradebookItem overloads follow, all on the item manager. Their argument orders
    * differ.
    */
   public void persistGradebookItem(GradableItem g) throws BbSecurityException
  {
    _itemMgr.persistGradebookItem(g);
  }

  /**
   * New item first, old item second. The overload with notify below reverses that order, so
   * swapped arguments still compile but pass the two items the wrong way round.
   */
  public void persistGradebookItem(GradableItem g, GradableItem oldItem) throws BbSecurityException
  {
    _itemMgr.persistGradebookItem(g, oldItem);
  }

  /**
   * The boolean marks that the primary schema changed from text.
   */
  public void persistGradebookItem(GradableItem g, boolean primarySchemaChangedFromText) throws BbSecurityException
  {
    _itemMgr.persistGradebookItem(g, primarySchemaChangedFromText);
  }

 /**
  * Takes oldItem first and the new item second, the reverse of persistGradebookItem(g, oldItem)
  * above.
  */
 public void persistGradebookItem(GradableItem oldItem, GradableItem g, boolean notify)
        throws BbSecurityException
  {
    _itemMgr.persistGradebookItem(oldItem, g, notify);
  }

  /**
   * Removal by id through the unflagged attempt manager.
   */
  public void removeAttempt(Id attemptId) throws BbSecurityException
  {
    _attemptMgr.removeAttempt(attemptId);
  }

  /**
   * isGroupIndividualAttempt is passed through unchanged.
   */
  public void removeAttempt(Id attemptId, boolean isGroupIndividualAttempt) throws BbSecurityException
  {
    _attemptMgr.removeAttempt(attemptId, isGroupIndividualAttempt);
  }

  /**
   * A separate manager method from removeAttempt, applied to the attempt's files.
   */
  public void removeAttemptFiles(Id attemptId) throws BbSecurityException
  {
    _attemptMgr.removeAttemptFiles(attemptId);
  }

  /**
   * Removes a custom view by id.
   */
  public void removeCustomView(final Id id) throws BbSecurityException
  {
    _customViewMgr.removeCustomView(id);
  }

  /**
   * Removes a grading period by id.
   */
  public void removeGradingPeriod(final Id id) throws BbSecurityException
  {
    _gradingPeriodMgr.removeGradingPeriod(id);
  }

  /**
   * Removes a grading schema by id.
   */
  public void removeGradingSchema(final Id id) throws BbSecurityException
  {
    _schemaMgr.removeGradingSchema(id);
  }

  /**
   * Needs the course id as well as the type id. KeyNotFoundException passes through.
   */
  public void removeUserDefinedGradebookType(Id id, Id courseId) throws BbSecurityException, KeyNotFoundException
  {
    _bookMgr.removeUserDefinedGradebookType(id, courseId);
  }

  /**
   * Takes no arguments and returns the book manager's Metadata list unchanged.
   */
  public List<Metadata> setAllB2navItems()
  {
    return _bookMgr.setAllB2navItems();
  }

  /**
   * colId is a raw long. The result map is returned as the student info manager builds it.
   */
  public Map<String, Object> setColumnStudentVisibility(final long colId, final boolean visible)
      throws BbSecurityException
  {
    return _studentInfoMgr.setColumnStudentVisibility(colId, visible);
  }

  /**
   * The first two setComments overloads act on an AttemptDetail through the unflagged attempt
   * manager. The three after them act on grade details, or on user and item ids, through the grade
   * manager.
   */
  public long setComments(AttemptDetail attempt, FormattedText studentComments, FormattedText instructorComments,
      boolean studentCommentsChanged, boolean instructorCommentsChanged) throws BbSecurityException
  {
    return _attemptMgr.setComments(attempt, studentComments, instructorComments, studentCommentsChanged, instructorCommentsChanged);
  }

  /**
   * Adds ignoreStatus to the attempt form above.
   */
  public long setComments(AttemptDetail attempt, FormattedText studentComments, FormattedText instructorComments,
      boolean studentCommentsChanged, boolean instructorCommentsChanged, final boolean ignoreStatus)
      throws BbSecurityException
  {
    return _attemptMgr.setComments(attempt, studentComments, instructorComments, studentCommentsChanged, instructorCommentsChanged, ignoreStatus);
  }

  /**
   * GradeDetail form, served by the grade manager.
   */
  public long setComments(GradeDetail gradeDetail, FormattedText studentComments, FormattedText instructorComments,
      boolean studentCommentsChanged, boolean instructorCommentsChanged) throws BbSecurityException
  {
    return _gradeMgr.setComments(gradeDetail, studentComments, instructorComments, studentCommentsChanged, instructorCommentsChanged);
  }

  /**
   * skipTargetValidation is passed through unchanged.
   */
  public long setComments(GradeDetail gradeDetail, FormattedText studentComments, FormattedText instructorComments,
      boolean studentCommentsChanged, boolean instructorCommentsChanged, boolean skipTargetValidation)
      throws BbSecurityException
  {
    return _gradeMgr.setComments(gradeDetail, studentComments, instructorComments, studentCommentsChanged, instructorCommentsChanged, skipTargetValidation);
  }

  /**
   * Identifies the grade by user and item ids instead of a detail object.
   */
  public long setComments(Id userId, Id itemId, FormattedText studentComments, FormattedText instructorComments,
      boolean studentCommentsChanged, boolean instructorCommentsChanged) throws BbSecurityException
  {
    return _gradeMgr.setComments(userId, itemId, studentComments, instructorComments, studentCommentsChanged, instructorCommentsChanged);
  }

  /**
   * Availability setting passed to the history manager, not the book manager.
   */
  public void setGradebookCourseAvailability(Id courseId, Course.ServiceLevel sl, boolean availability) throws BbSecurityException
  {
    _gradeHistoryMgr.setGradebookCourseAvailability(courseId, sl, availability);
  }

  /**
   * The favourite flag is set on one view by id.
   */
  public void setFavoriteCustomView(final Id customViewId, final boolean favorite) throws BbSecurityException
  {
    _customViewMgr.setFavoriteCustomView(customViewId, favorite);
  }

  /**
   * The students to hide are passed as a collection of ids.
   */
  public void showAllStudentsExcluding(Id courseId, Collection<Id> studentsToHide) throws BbSecurityException
  {
    _studentInfoMgr.showAllStudentsExcluding(courseId, studentsToHide);
  }

  /**
   * Carries a rubric request. The long result from the attempt manager is returned unchanged.
   */
  public long updateAttemptGrade(AttemptDetail newAttempt, Id courseUserId, Id gradableItemId,
      CoreGradedRubricRequest coreGradedRubricRequest) throws BbSecurityException
  {
    return _attemptMgr.updateAttemptGrade(newAttempt, courseUserId, gradableItemId, coreGradedRubricRequest);
  }

  /**
   * Both default ids are passed to the custom view manager.
   */
  public void updateDefaultView(Id courseId, Id defaultGradingPeriod, Id defaultCustomView) throws BbSecurityException
  {
    _customViewMgr.updateDefaultView(courseId, defaultGradingPeriod, defaultCustomView);
  }

  /**
   * The overload near the end adds clearCommentsIfReturnToNullGrade.
   */
  public void updateExemption(Id courseUserId, Id gradableItemId, boolean exempt) throws BbSecurityException
  {
    _gradeMgr.updateExemption(courseUserId, gradableItemId, exempt);
  }

  /**
   * BigDecimal.valueOf turns 87.5 into 87.5, then the BigDecimal updateGrade on this object runs.
   */
  @Deprecated
  public void updateGrade(double score, String textInput, Id courseUserId, Id itemId, boolean isAutoPost)
      throws BbSecurityException
  {
    updateGrade(BigDecimal.valueOf(score), textInput, courseUserId, itemId, isAutoPost);
  }

  /**
   * Five-argument BigDecimal form. The later six-argument overload adds
   * clearCommentsIfRevertOverrides.
   */
  public void updateGrade(BigDecimal scoreBD, String textInput, Id courseUserId, Id itemId, boolean isAutoPost)
      throws BbSecurityException
  {
    _gradeMgr.updateGrade(scoreBD, textInput, courseUserId, itemId, isAutoPost);
  }

  /**
   * isDelete together with user and item ids. A later overload adds
   * clearCommentsIfRevertOverrides.
   */
  public void clearAll(boolean isDelete, Id courseUserId, Id itemId)throws BbSecurityException
  {
    _gradeMgr.clearAll(isDelete, courseUserId, itemId);
  }

  /**
   * Only the listed attempt ids are affected, on top of the clearAll arguments.
   */
  public void clearSelected(Collection<Id> attemptIds, boolean isDelete, Id courseUserId, Id itemId)throws BbSecurityException
  {
    _gradeMgr.clearSelected(attemptIds, isDelete, courseUserId, itemId);
  }

  /**
   * Change flags for exemption, notes and comments are passed on with the rubric request.
   */
  public long updateAttemptGrade(AttemptDetail attempt, Id courseUserId, Id itemId, CoreGradedRubricRequest coreGradedRubricRequest,
      boolean exemptChanged, boolean notesChanged, boolean commentsChanged) throws BbSecurityException
  {
    return _attemptMgr.updateAttemptGrade(attempt, courseUserId, itemId, coreGradedRubricRequest, exemptChanged, notesChanged, commentsChanged);
  }

  /**
   * Converts through BigDecimal.valueOf, so 9.95 becomes 9.95, and calls the five-argument
   * BigDecimal overload on this object.
   */
  @Deprecated
  public long updateAttemptGrade(Id courseUserId, Id itemId, Id attemptId, double score, String textInput)
      throws BbSecurityException
  {
    return updateAttemptGrade(courseUserId, itemId, attemptId, BigDecimal.valueOf(score), textInput);
  }

  /**
   * BigDecimal form that the deprecated double overload above relies on.
   */
  public long updateAttemptGrade(Id courseUserId, Id itemId, Id attemptId, BigDecimal scoreBD, String textInput) throws BbSecurityException
  {
    return _attemptMgr.updateAttemptGrade(courseUserId, itemId, attemptId, scoreBD, textInput);
  }

  /**
   * Four updateAttempt overloads follow on the unflagged attempt manager, each adding one
   * argument.
   */
  public void updateAttempt(AttemptDetail attemptDetail) throws BbSecurityException, KeyNotFoundException
  {
    _attemptMgr.updateAttempt(attemptDetail);
  }

  /**
   * Adds considerClearingGrades.
   */
  public void updateAttempt(AttemptDetail attemptDetail, boolean considerClearingGrades) throws BbSecurityException, KeyNotFoundException
  {
    _attemptMgr.updateAttempt(attemptDetail, considerClearingGrades);
  }

  /**
   * Adds a rubric request.
   */
  public void updateAttempt(AttemptDetail attemptDetail, boolean considerClearingGrades,
      CoreGradedRubricRequest coreGradedRubricRequest) throws BbSecurityException, KeyNotFoundException
  {
    _attemptMgr.updateAttempt(attemptDetail, considerClearingGrades, coreGradedRubricRequest);
  }

  /**
   * Adds isOwner to the rubric form.
   */
  public void updateAttempt(AttemptDetail attemptDetail, boolean considerClearingGrades,
      CoreGradedRubricRequest coreGradedRubricRequest, boolean isOwner) throws BbSecurityException, KeyNotFoundException
  {
    _attemptMgr.updateAttempt(attemptDetail, considerClearingGrades, coreGradedRubricRequest, isOwner);
  }

  /**
   * Flagged attempt manager. Nothing is returned, and no checked exception is declared.
   */
  @Override
  public void createDelegatedAttempts(GradableItem gradableItem) {
    _secureAttemptMgr.createDelegatedAttempts(gradableItem);
  }

  /**
   * Unflagged attempt manager, unlike the delegated-attempt calls around it.
   */
  @Override
  public void persistAttemptInProgress(AttemptDetail attemptDetail) {
    _attemptMgr.persistAttemptInProgress(attemptDetail);
  }

  /**
   * The set of graders goes to the flagged attempt manager with the item.
   */
  @Override
  public void deleteExtraneousDelegatedAttemptsAndUsers(GradableItem gradableItem, Set<DelegatedGrader> graders) {
    _secureAttemptMgr.deleteExtraneousDelegatedAttemptsAndUsers(gradableItem, graders);
  }

  /**
   * overrideIfManualItem and the course id go to the grade manager with the detail. Nothing is
   * returned.
   */
  public void updateGrade(GradeDetail gradeDetail, final boolean overrideIfManualItem, Id courseId)
      throws BbSecurityException
  {
    _gradeMgr.updateGrade(gradeDetail, overrideIfManualItem, courseId);
  }

  /**
   * Position, category and the two visibility flags are passed to the book manager unchanged.
   */
  public void updateGradebookItemLayout(Id itemId, Id gradingPeriodId, int position, Id categoryId, boolean visibleInBook,
      boolean visibleInAllGradingPeriods) throws BbSecurityException
  {
    _bookMgr.updateGradebookItemLayout(itemId, gradingPeriodId, position, categoryId, visibleInBook, visibleInAllGradingPeriods);
  }

  /**
   * The int position is passed through with no range check here.
   */
  public void updateGradingPeriodPosition(Id gradingPeriodId, int position) throws BbSecurityException
  {
    _gradingPeriodMgr.updateGradingPeriodPosition(gradingPeriodId, position);
  }

  /**
   * numFrozenColumns is passed through with no range check here.
   */
  public void updateNumFrozenColumnsSetting(Id courseId, int numFrozenColumns) throws BbSecurityException
  {
    _bookMgr.updateNumFrozenColumnsSetting(courseId, numFrozenColumns);
  }

  /**
   * The GradeDetail form returns a long, while the id-based overloads below return an Id.
   */
  public long updateOverride(GradeDetail gd, boolean exemptChanged, boolean notesChanged, boolean commentsChanged)
      throws BbSecurityException
  {
    return _gradeMgr.updateOverride(gd, exemptChanged, notesChanged, commentsChanged);
  }

  /**
   * Converts with BigDecimal.valueOf and calls the BigDecimal overload with isAutoPost on this
   * object.
   */
  @Deprecated
  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, boolean isAutoPost)
      throws BbSecurityException
  {
    return updateOverride(courseUserId, itemId, BigDecimal.valueOf(score), textInput, isAutoPost);
  }

  /**
   * BigDecimal form for score, text and isAutoPost.
   */
  public Id updateOverride(Id courseUserId, Id itemId, BigDecimal scoreBD, String textInput, boolean isAutoPost)
      throws BbSecurityException
  {
    return _gradeMgr.updateOverride(courseUserId, itemId, scoreBD, textInput, isAutoPost);
  }

  /**
   * Converts with BigDecimal.valueOf and calls the BigDecimal overload that takes one comment and
   * isCommentsForStudent.
   */
  @Deprecated
  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, FormattedText comments, boolean isCommentsForStudent)
      throws BbSecurityException
  {
    return updateOverride(courseUserId, itemId, BigDecimal.valueOf(score), textInput, comments, isCommentsForStudent);
  }

  /**
   * One comments object plus a flag saying whether it is meant for the student.
   */
  public Id updateOverride(Id courseUserId, Id itemId, BigDecimal scoreBD, String textInput, FormattedText comments,
      boolean isCommentsForStudent) throws BbSecurityException
  {
    return _gradeMgr.updateOverride(courseUserId, itemId, scoreBD, textInput, comments, isCommentsForStudent);
  }

  /**
   * Converts with BigDecimal.valueOf and calls the overload that takes separate instructor and
   * student comments.
   */
  @Deprecated
  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, FormattedText comments,
      FormattedText forStudentComments) throws BbSecurityException
  {
    return updateOverride(courseUserId, itemId, BigDecimal.valueOf(score), textInput, comments,forStudentComments);
  }

  /**
   * Separate comments and forStudentComments objects, passed through as given.
   */
  public Id updateOverride(Id courseUserId, Id itemId, BigDecimal scoreBD, String textInput, FormattedText comments,
      FormattedText forStudentComments) throws BbSecurityException
  {
    return _gradeMgr.updateOverride(courseUserId, itemId, scoreBD, textInput, comments,forStudentComments);
  }

  /**
   * Sets the course's public item id through the item manager.
   */
  public void updatePublicItemId(Id courseId, Id publicItemId) throws BbSecurityException
  {
    _itemMgr.updatePublicItemId(courseId, publicItemId);
  }

  /**
   * Position and visibility for one layout, as given.
   */
  public void updateStudentInfoLayoutPosition(Id gradebookStudentInfoLayoutId, int position, boolean visible) throws BbSecurityException
  {
    _studentInfoMgr.updateStudentInfoLayoutPosition(gradebookStudentInfoLayoutId, position, visible);
  }

  /**
   * Takes a raw long student id and returns the student info manager's int unchanged.
   */
  public int updateUserVisibility(long studentId, boolean visible) throws BbSecurityException
  {
    return _studentInfoMgr.updateUserVisibility(studentId, visible);
  }

  /**
   * Adds attendees by item id. The next overload takes a link reference string instead.
   */
  public void addAllAsAttendee(Id gradableItemId, Id groupId)
  {
    _gradeMgr.addAllAsAttendee(gradableItemId, groupId);
  }

  /**
   * String link reference form of the call above.
   */
  public void addAllAsAttendee(String linkRefId, Id groupId)
  {
    _gradeMgr.addAllAsAttendee(linkRefId, groupId);
  }

  /**
   * Refresh for one course member. Returns the grade manager's boolean.
   */
  public boolean refreshCalculatedGrades(Id courseId, Id courseMemberId)
  {
    return _gradeMgr.refreshCalculatedGrades(courseId, courseMemberId);
  }

  /**
   * Refresh for the whole course.
   */
  public boolean refreshCalculatedGrades(Id courseId)
  {
    return _gradeMgr.refreshCalculatedGrades(courseId);
  }

  /**
   * Sync against a collection of groups in one call.
   */
  public void syncAttendanceWithGroups(Id gradableItemId, Collection<Id> groupIds)
  {
    _gradeMgr.syncAttendanceWithGroups(gradableItemId, groupIds);
  }

  /**
   * Single-group sync by item id.
   */
  public void syncAttendanceWithGroup(Id gradableItemId, Id groupId)
  {
    _gradeMgr.syncAttendanceWithGroup(gradableItemId, groupId);
  }

  /**
   * Single-group sync by link reference string.
   */
  public void syncAttendanceWithGroup(String linkRefId, Id groupId)
  {
    _gradeMgr.syncAttendanceWithGroup(linkRefId, groupId);
  }

  /**
   * The version is a long passed through unchanged with the course and student ids.
   */
  public Collection<GradeDTO> getStudentChanges(Id courseId, Id studentId, long version)
  {
    return _gradeMgr.getStudentChanges(courseId, studentId, version);
  }

  /**
   * Transfer by item id.
   */
  public void transferOwnershipToGradeCenter(Id gradableItemId)
  {
    _itemMgr.transferOwnershipToGradeCenter(gradableItemId);
  }

  /**
   * Calls the item manager's two-argument method directly, not the three-argument overload on this
   * class.
   */
  @Deprecated
  public void transferOwnershipToGradeCenter(Id courseId, String linkrefid)
  {
    _itemMgr.transferOwnershipToGradeCenter(courseId, linkrefid);
  }

  /**
   * Adds a score provider handle to the link-reference form.
   */
  public void transferOwnershipToGradeCenter(Id courseId, String linkrefid, String scoreProviderHandle)
  {
    _itemMgr.transferOwnershipToGradeCenter(courseId, linkrefid, scoreProviderHandle);
  }

  /**
   * Returns the list of items from the item manager.
   */
  public List<GradableItem> transferOwnershipIfUnlinked(Id courseId)
  {
    return _itemMgr.transferOwnershipIfUnlinked(courseId);
  }

  /**
   * Items shaped for display, for one course.
   */
  public List<GradableItemForDisplay> getGradableItemsForDisplay(Id courseId)
  {
    return _itemMgr.getGradableItemsForDisplay(courseId);
  }

  /**
   * Served by the item manager, not an attempt manager, even though it takes attempt and group
   * attempt ids.
   */
  public boolean addGradersToAttemptOwner(Id attemptId, Id groupAttemptId, Id gradableItemId, List<Id> chosenGraderIds)
      throws KeyNotFoundException, BbSecurityException
  {
    return _itemMgr.addGradersToAttemptOwner(attemptId, groupAttemptId, gradableItemId, chosenGraderIds);
  }

  /**
   * Returns a collection of NeedsReconciliationColumn for the course.
   */
  public Collection<NeedsReconciliationColumn> loadNeedsReconciliationColumns(final Id courseId)
  {
    return _itemMgr.loadNeedsReconciliationColumns(courseId);
  }

  /**
   * Boolean form of the check above for the same course.
   */
  public boolean anyColumnsNeedReconciliation(final Id courseId)
  {
    return _itemMgr.anyColumnsNeedReconciliation(courseId);
  }

  /**
   * Takes the whole GradingPeriod object.
   */
  public void associatePeriodToItems(GradingPeriod gp) throws BbSecurityException
  {
    _gradingPeriodMgr.associatePeriodToItems(gp);
  }

  /**
   * KeyNotFoundException passes through.
   */
  public GradingPeriod getGradingPeriod(Id gradingPeriodId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    return _gradingPeriodMgr.getGradingPeriod(gradingPeriodId);
  }

  /**
   * Deprecated but still passes straight to the grade manager; no newer overload on this class is
   * involved.
   */
  @Deprecated
  public void updateOverrideComments(GradeDetail gd, boolean notesChanged, boolean commentsChanged, boolean isAutoPost)
      throws BbSecurityException
  {
    _gradeMgr.updateOverrideComments(gd, notesChanged, commentsChanged, isAutoPost);
  }

  /**
   * Boolean from the item manager for the item id.
   */
  public boolean isEmptyItem(Id gradableItemId)
  {
    return _itemMgr.isEmptyItem(gradableItemId);
  }

  /**
   * The float delta widens to double before BigDecimal.valueOf, so 0.5f stays 0.5 but 0.1f becomes
   * 0.10000000149011612, the double value of that float.
   */
  @Deprecated
  public void adjustAttemptGrade(Id attemptId, float delta, String eventKey, boolean notifyUser)
  {
     adjustAttemptGrade( attemptId,  BigDecimal.valueOf(delta),  eventKey,  notifyUser);
  }

  /**
   * BigDecimal form that the float overload above relies on.
   */
  public void adjustAttemptGrade(Id attemptId, BigDecimal deltaBD, String eventKey, boolean notifyUser)
  {
    _attemptMgr.adjustAttemptGrade(attemptId, deltaBD, eventKey, notifyUser);
  }

  /**
   * Group form. It takes no event key or notify flag.
   */
  public void adjustGroupAttemptGrade(Id attemptId, BigDecimal deltaBD)
  {
    _attemptMgr.adjustGroupAttemptGrade(attemptId, deltaBD);
  }

  /**
   * Filters attempt infos by status for one item.
   */
  public List<AttemptInfo> getAttemptInfos(Id gradableItemId, AttemptStatus status)
  {
    return _attemptMgr.getAttemptInfos(gradableItemId, status);
  }

  /**
   * IllegalArgumentException is unchecked, so listing it does not force callers to catch it.
   */
  public void removeNonStudentAttempts(Id columnTestOrContentId) throws IllegalArgumentException {
    _attemptMgr.removeNonStudentAttempts(columnTestOrContentId);
  }

  /**
   * eventKey and notifyUser are passed on with the attempt id.
   */
  public void setAttemptToNeedsGrading(Id attemptId, String eventKey, boolean notifyUser)
  {
    _attemptMgr.setAttemptToNeedsGrading(attemptId,eventKey,notifyUser);
  }


  /**
   * Group form. It takes no event key or notify flag.
   */
  public void setGroupAttemptToNeedsGrading(Id attemptId)
  {
    _attemptMgr.setGroupAttemptToNeedsGrading(attemptId);
  }

  /**
   * Converts with BigDecimal.valueOf, so 75.0 becomes 75.0, and calls the BigDecimal overload on
   * this object.
   */
  @Deprecated
  public void setAttemptGrade(Id attemptId, double grade, String eventKey, boolean notifyUser)
  {
    setAttemptGrade(attemptId,BigDecimal.valueOf(grade),eventKey, notifyUser);
  }


  /**
   * BigDecimal form that the deprecated double overload above relies on.
   */
  public void setAttemptGrade(Id attemptId, BigDecimal gradeBD, String eventKey, boolean notifyUser)
  {
    _attemptMgr.setAttemptGrade(attemptId,gradeBD,eventKey, notifyUser);
  }

  /**
   * Group form without event key or notify flag.
   */
  public void setGroupAttemptGrade(Id attemptId, BigDecimal gradeBD)
  {
    _attemptMgr.setGroupAttemptGrade(attemptId,gradeBD);
  }

  /**
   * Needs the course id as well as the attempt id.
   */
  public void setAttemptIgnored(final Id courseId, final Id attemptId, final boolean isIgnored)
  {
    _attemptMgr.setAttemptIgnored(courseId, attemptId, isIgnored);
  }

  /**
   * Both flags go to the item manager unchanged.
   */
  public void setLimitedAttendance(Id gradableItemId, boolean limitedAttendance, boolean syncExclusion)
    {
       _itemMgr.setLimitedAttendance(gradableItemId, limitedAttendance, syncExclusion);
    }

  /**
   * Works out whether an item's anonymous-grading setting may be toggled. Traced cases: a null
   * item, a null score provider handle, or a provider without true anonymous grading returns the
   * untouched new object. An item without a valid id gets canToggle true. A saved item with
   * attempts and anonymous grading off gets hasAttempts true and canToggle false. With attempts
   * and anonymous grading on, canToggle follows the deanonymise entitlement.
   */
  public CanToggleAnonymousGradingSettingData canChangeAnonymousGradingSetting(GradableItem gradableItem)
  {
    // Returned as it is on each early exit, so its defaults decide the answer for unsupported
    // items.
    CanToggleAnonymousGradingSettingData canToggleData = new CanToggleAnonymousGradingSettingData();
    if(gradableItem == null) { return canToggleData; }
    // The null handle is rejected before the helper call, so the helper never receives null from
    // this method.
    if(gradableItem.getScoreProviderHandle() == null) {return canToggleData;}
    // This check sits outside the try block, so an exception from the helper propagates to the
    // caller instead of being logged.
    if(!ScoreProviderHelper.getInstance().supportsTrueAnonymousGrading(gradableItem.getScoreProviderHandle())) {return canToggleData;}

    try
    {
      // Starts true, so an item with no valid id or no attempts can always be toggled.
      boolean isEnabled = true;

      // Attempts are looked up only when PkId accepts the id, so an item not yet saved skips the
      // query.
      if(PkId.isValid(gradableItem.getId())) {
        // Uses a factory-supplied attempt manager rather than either field, so the constructor's
        // flag plays no part in this lookup.
        AttemptManager attemptMgr = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck();
        // The Boolean is unboxed here. A null would throw NullPointerException, which the catch
        // below logs.
        if(attemptMgr.hasAttempts(gradableItem.getId())) {
          canToggleData.setHasAttempts(true);
          // Once attempts exist, an item that is not anonymous cannot be switched to anonymous.
          if (!gradableItem.isAnonymousGrading()) {
            isEnabled = false;
          } else {
            //User can toggle deanonymization to enable non-anonymous grading if user has entitlement.
            isEnabled = GradebookEntitlement.DeanonymizeGradebookColumns.isEntitled();
          }
        }
      }

      canToggleData.setCanToggle(isEnabled);
      return canToggleData;
    } catch (Exception e) {
      // Exceptions from the attempt lookup or the entitlement check land here. canToggleData may
      // already hold hasAttempts true, but it is discarded.
      LogServiceFactory.getInstance().logError("Failed to load submitted attempts for Assignment", e);
    }

    // Reached only after an exception, and returns a fresh object so partly filled data never
    // leaves the method.
    return new CanToggleAnonymousGradingSettingData();
  }

    /**
     * Id form. It declares no BbSecurityException, while the GradableItem overload below does.
     * performInNewThread is passed on unchanged.
     */
    @Override
    public void deanonymizeItemIfReleasable(Id itemId, boolean performInNewThread)
    {
        _bookMgr.deanonymizeItemIfReleasable(itemId, performInNewThread);
    }

    /**
     * GradableItem form of the call above.
     */
    @Override
    public void deanonymizeItemIfReleasable(GradableItem item, boolean performInNewThread) throws BbSecurityException
    {
        _bookMgr.deanonymizeItemIfReleasable(item, performInNewThread);
    }

	/**
	 * Unlike the IfReleasable calls, this form takes no thread flag.
	 */
	@Override
	public void deanonymizeItemAttemptsUnconditionally(Id itemId) throws BbSecurityException {
		_bookMgr.deanonymizeItemAttemptsUnconditionally(itemId);
	}

  /**
   * Takes no arguments and covers every releasable item the book manager finds.
   */
  @Override
  public void deanonymizeAllReleasableItems()
  {
    _bookMgr.deanonymizeAllReleasableItems();
  }

	/**
	 * Three-argument form without a rubric request.
	 */
	public long updateAttemptGrade(AttemptDetail newAttempt, Id courseUserId, Id gradableItemId)
      throws BbSecurityException {
        return _attemptMgr.updateAttemptGrade(newAttempt,courseUserId,gradableItemId);
    }


	/**
	 * Unlike the deprecated double overloads, the double score goes to the attempt manager
	 * unchanged, with no BigDecimal conversion here.
	 */
	@Override
	public long updateAttemptGrade(Id courseUserId, Id itemId, Id attemptId, double score, String textInput,
			FormattedText comments, boolean isCommentsForStudent) throws BbSecurityException {
		  return _attemptMgr.updateAttemptGrade(courseUserId, itemId, attemptId, score, textInput, comments,isCommentsForStudent);
	}

	/**
	 * Same double pass-through as above, with separate instructor and student comments.
	 */
	@Override
	public long updateAttemptGrade(Id courseUserId, Id itemId, Id attemptId, double score, String textInput,
			FormattedText comments, FormattedText forStudentComments) throws BbSecurityException {
			return _attemptMgr.updateAttemptGrade(courseUserId, itemId, attemptId, score, textInput, comments,forStudentComments);
	}

	/**
	 * Passes the HttpServletRequest itself to the attempt manager with the change flags.
	 */
	@Override
	public long updateAttemptGrade(AttemptDetail attempt, Id courseUserId, Id itemId, HttpServletRequest request,
			boolean exemptChanged, boolean notesChanged, boolean commentsChanged) throws BbSecurityException {
			  return _attemptMgr.updateAttemptGrade(attempt,courseUserId,itemId,request,exemptChanged,notesChanged,commentsChanged);
	}

	/**
	 * Returns a primitive double from the unflagged attempt manager.
	 */
	@Override
	public double translateTextToScore(GradableItem gradableItem, String gradeTextInput) {
		return _attemptMgr.translateTextToScore(gradableItem, gradeTextInput);
	}

	/**
	 * Maps an attempt id to its course user id through the unflagged attempt manager.
	 */
	@Override
	public Id getCourseUserIdFromAttemptId(Id attemptId) {
		return _attemptMgr.getCourseUserIdFromAttemptId(attemptId);
	}

  /**
   * Answered by the book manager, not by the item manager that holds isViewOnly and the other
   * grader checks.
   */
  public boolean canGraderViewOtherGrading(GradableItem gradableItem, Id gradableId) {
    return _bookMgr.canGraderViewOtherGrading(gradableItem, gradableId);
  }

  /**
   * Returns the attempt manager's boolean for the staged attempt id.
   */
  @Override
  public boolean deleteStagedAttempt(Id stagedAttemptId) {
    return _attemptMgr.deleteStagedAttempt(stagedAttemptId);
  }

  /**
   * Reads the grader from the current context's user id, then calls the same grade manager method
   * as the two-argument overload. Callers that already know the grader should use that overload.
   */
  @Deprecated
  public boolean canOverrideGrade(GradeDetail gradeDetail)
  {
    Id graderId = ContextManagerFactory.getInstance().getContext().getUserId();
    return _gradeMgr.canOverrideGrade(graderId, gradeDetail);
  }

  /**
   * Grader passed in explicitly.
   */
  public boolean canOverrideGrade(Id graderId, GradeDetail gradeDetail)
  {
    return _gradeMgr.canOverrideGrade(graderId, gradeDetail);
  }

  /**
   * All four arguments are passed to the item manager unchanged.
   */
  @Override
  public boolean isViewOnly(Id graderUserId, StageableAttempt attempt, GradableItem gradableItem, Id studentCourseUserId)
  {
    return _itemMgr.isViewOnly( graderUserId,  attempt,  gradableItem,  studentCourseUserId);
  }

  /**
   * Reads the grader from the context, then calls the item manager with the arguments in the order
   * attempt, grader, item.
   */
  @Deprecated
  public boolean isCanOverrideGrade(StageableAttempt attempt, GradableItem item)
  {
    Id graderId = ContextManagerFactory.getInstance().getContext().getUserId();
    return _itemMgr.isCanOverrideGrade(attempt, graderId, item);
  }

  /**
   * The grader id sits between the attempt and the item, matching the item manager's order.
   */
  public boolean isCanOverrideGrade(StageableAttempt attempt, Id graderId, GradableItem item)
  {
    return _itemMgr.isCanOverrideGrade(attempt, graderId, item);
  }

  /**
   * Takes no grader id, only the attempt and the item.
   */
  @Override public boolean isCanOverrideGroupMembers(StageableAttempt attempt, GradableItem item)
  {
    return _itemMgr.isCanOverrideGroupMembers(attempt, item);
  }

  /**
   * Checks if a grader can grade a column.
   *
   * @param graderUserId
   * @param gradableItemId
   * @return Boolean
   */
  public boolean userCanGradeItem(Id graderUserId, Id gradableItemId){
    // Both ids are passed to the item manager, which also holds isViewOnly and isCanOverrideGrade.
    return _itemMgr.userCanGradeItem(graderUserId, gradableItemId);
  }


  /**
   * Flagged attempt manager. The boxed Boolean is passed through as given.
   */
  @Override
  public void updateShowStagedFeedbackToStudent(Id attemptId, Boolean showStagedFeedbackToStudent)
      throws BbSecurityException {
    _secureAttemptMgr.updateShowStagedFeedbackToStudent(attemptId, showStagedFeedbackToStudent);
  }

  /**
   * Flagged attempt manager, and no checked exception is declared.
   */
  @Override
  public AttemptStagedGrading loadAnonymousRowByAttemptId(final Id attemptId) {
    return _secureAttemptMgr.loadAnonymousRowByAttemptId(attemptId);
  }

  /**
   * Takes no arguments, and the list comes from the schema manager.
   */
  @Override
  public List<GradingSchemaSymbol> getDefaultCustomGradingSchemaSymbols() {
    return _schemaMgr.getDefaultCustomGradingSchemaSymbols();
  }

  /**
   * Converts with BigDecimal.valueOf and calls the BigDecimal overload on this object.
   */
  @Deprecated
  public AttemptDetail toAttemptDetail(Id courseUserId, Id itemId, Id attemptId, double score, String textInput, FormattedText comments,
      FormattedText forStudentComments) throws BbSecurityException
  {
    return toAttemptDetail( courseUserId,  itemId,  attemptId,  BigDecimal.valueOf(score),  textInput,  comments,
        forStudentComments);
  }

  /**
   * Builds an AttemptDetail through the unflagged attempt manager.
   */
  public AttemptDetail toAttemptDetail(Id courseUserId, Id itemId, Id attemptId, BigDecimal scoreBD, String textInput,
      FormattedText comments, FormattedText forStudentComments) throws BbSecurityException
  {
    return _attemptMgr.toAttemptDetail(courseUserId, itemId, attemptId, scoreBD, textInput, comments, forStudentComments);
  }

  /**
   * The item comes from the item manager for the course.
   */
  public GradableItem getExternalGradableItem(Id courseId)
  {
    return _itemMgr.getExternalGradableItem(courseId);
  }

  /**
   * Returns the item manager's boolean for the course.
   */
  public boolean isPublicForced(Id courseId)
  {
    return _itemMgr.isPublicForced(courseId);
  }

  /**
   * Setter paired with isPublicForced. It declares BbSecurityException.
   */
  public void setPublicForced(Id courseId, boolean isPublicForced) throws BbSecurityException
  {
    _itemMgr.setPublicForced(courseId, isPublicForced);
  }

  /**
   * @return
   * The boolean for the enableAutomaticZero course feature.
   */
  public Boolean getEnableAutomaticZero(Id courseId) {
    // Returns the book manager's boxed Boolean unchanged, with no default put in its place here.
    return _bookMgr.getEnableAutomaticZero(courseId);
  }

  /**
   * retainAutoZero is passed on with the boxed setting.
   */
  public void setEnableAutomaticZero(Id courseId, Boolean enableAutomaticZero, boolean retainAutoZero)
      throws BbSecurityException {
    _bookMgr.setEnableAutomaticZero(courseId, enableAutomaticZero, retainAutoZero);
  }

  /**
   * Three lookup overloads follow. Each adds one filter flag and all go to the unflagged attempt
   * manager.
   */
  @Override
  public Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId, List<AttemptStatus> status)
        throws BbSecurityException, KeyNotFoundException {
    return _attemptMgr.getGradeIdToAttemptsLookup(gradableItemId, status);
  }

  /**
   * Adds filterOutNeedsGradingAttempts.
   */
  @Override
  public Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId, List<AttemptStatus> status, boolean filterOutNeedsGradingAttempts)
        throws BbSecurityException, KeyNotFoundException {
    return _attemptMgr.getGradeIdToAttemptsLookup(gradableItemId, status, filterOutNeedsGradingAttempts);
  }

   /**
    * Adds includeNotesAndFeedback.
    */
   @Override
  public Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId, List<AttemptStatus> status, boolean filterOutNeedsGradingAttempts, boolean includeNotesAndFeedback)
        throws BbSecurityException, KeyNotFoundException {
    return _attemptMgr.getGradeIdToAttemptsLookup(gradableItemId, status, filterOutNeedsGradingAttempts, includeNotesAndFeedback);
  }

  /**
   * Declares no checked exception. The detail comes from the grade manager.
   */
  @Override
  public GradeDetail getGradeDetailById(Id gradeDetailId) {
    return _gradeMgr.getGradeDetailById(gradeDetailId);
  }

  /**
   * Takes the course id and the item id.
   */
  @Override
  public boolean isExternalGradableItem(Id courseId, Id grabableItemId) {
    return _itemMgr.isExternalGradableItem(courseId, grabableItemId);
  }

  /**
   * Boxed onlyIfEmpty in, boxed Boolean out. PersistenceException passes through.
   */
  @Override
  public Boolean deleteGradebookItem(final Id columnId, final Boolean onlyIfEmpty) throws PersistenceException, BbSecurityException {
    return _itemMgr.deleteGradebookItem(columnId, onlyIfEmpty);
  }

  /**
   * Item ids arrive as strings, and the count map comes back as the item manager builds it.
   */
  @Override
  public Map<String, Integer> deleteOrClearGradebookItems(final Id courseId, final List<String> itemIds) throws PersistenceException, BbSecurityException {
    return _itemMgr.deleteOrClearGradebookItems(courseId, itemIds);
  }

  /**
   * Goes to the item manager even though it clears attempts. The selection option and dates are
   * passed through.
   */
  @Override
  public void clearAttemptsForColumnItem(final Id itemId, final AttemptManager.AttemptSelectionOption option, final Calendar startDate, final Calendar endDate) throws BbSecurityException {
    _itemMgr.clearAttemptsForColumnItem(itemId, option, startDate, endDate);
  }

  /**
   * Posts for a whole item and returns the ids from the attempt manager.
   */
  @Override
  public List<Id> postAttemptGradeForGradableItem(Id gradableItemId) {
    return _attemptMgr.postAttemptGradeForGradableItem(gradableItemId);
  }

  /**
   * Posts for a single grade id.
   */
  @Override
  public List<Id> postAttemptGradeForGrade(Id gradeId) {
    return _attemptMgr.postAttemptGradeForGrade(gradeId);
  }

  /**
   * Unlike persistGradebookItem, this returns the GradableItem from the item manager and carries a
   * rubric association request.
   */
  @Override
  public GradableItem persistGradebookItemAndNotify(final GradableItem item, final GradableItem oldItem, final CoreRubricAssociationRequest rubricAssociationRequest,
      final boolean notify) throws BbSecurityException {
    return _itemMgr.persistGradebookItemAndNotify(item, oldItem, rubricAssociationRequest, notify);
  }

  /**
   * Declares AccessException and PersistenceException rather than BbSecurityException.
   */
  @Override
  public void updateDueDate(final GradableItem item, final Calendar dueDate) throws  AccessException, PersistenceException {
     _itemMgr.updateDueDate(item, dueDate);
  }

  /**
   * Both id lists go to the attempt manager, which returns a map.
   */
  @Override
  public Map<Id, List<AttemptDetail>> getReadyTOPostAttempts(List<Id> studentMembershipIds, List<Id> columnIds) {
    return _attemptMgr.getReadyTOPostAttempts(studentMembershipIds, columnIds);
  }

  /**
   * Same arguments as the ready-to-post lookup, but a separate attempt manager method.
   */
  @Override
  public Map<Id, List<AttemptDetail>> getSubmittedAttempts(List<Id> studentMembershipIds, List<Id> columnIds) {
    return _attemptMgr.getSubmittedAttempts(studentMembershipIds, columnIds);
  }

  /**
   * The anonymous flag is passed through. PersistenceException propagates.
   */
  @Override
  public void deleteStagedAttemptsByGradableItemId(Id gradableItemId, boolean anonymous) throws PersistenceException {
    _attemptMgr.deleteStagedAttemptsByGradableItemId(gradableItemId, anonymous);
  }

  /**
   * Limited to one grader's staged attempts on the item.
   */
  @Override
  public void deleteAllNeedsGradingStagedAttempts(Id gradableItemId, Id graderUserId) throws PersistenceException {
    _attemptMgr.deleteAllNeedsGradingStagedAttempts(gradableItemId, graderUserId);
  }

  /**
   * Decided by the attempt manager from the AttemptDetail.
   */
  @Override
  public boolean isClearAttempt(AttemptDetail attempt) {
    return _attemptMgr.isClearAttempt(attempt);
  }

  /**
   * Decided by the grade manager from the grade string alone.
   */
  @Override
  public boolean isRevertLastOverride(String gradeStr) {
      return _gradeMgr.isRevertLastOverride(gradeStr);
  }

  /**
   * @param gradableItemId
   * @return total gradeDetails updated
   */
  @Override
  public long postPendingGradeDetailsForGivenColumn(Id gradableItemId) {
    // Returns the grade manager's long count unchanged.
    return _gradeMgr.postPendingGradeDetailsForGivenColumn(gradableItemId);
  }

  /**
   * Returns the grade manager's boolean for the detail.
   */
  @Override
  public boolean postGradeDetailIfOverriddenAndPending(GradeDetail gradeDetail) {
    return _gradeMgr.postGradeDetailIfOverriddenAndPending(gradeDetail);
  }

  /**
   * Only PersistenceException is declared.
   */
  @Override
  public void updateCourseContentId(GradableItem item, Id contentId)
      throws  PersistenceException {
    _itemMgr.updateCourseContentId(item, contentId);
  }

  /**
   * The ScoreProvider object is passed through with the item id.
   */
  @Override
  public void updateScoreProviderHandle(final Id gradableItemId, final ScoreProvider scoreProvider)
      throws PersistenceException {
    _itemMgr.updateScoreProviderHandle(gradableItemId, scoreProvider);
  }

  /**
   * Id form. The next two overloads take the item object and, optionally, a boxed isUltraCourse.
   */
  public boolean isGradableItemAssociatedWithInvisibleUltraContent(final Id itemId) {
    return _itemMgr.isGradableItemAssociatedWithInvisibleUltraContent(itemId);
  }

  /**
   * GradableItem form of the check above.
   */
  public boolean isGradableItemAssociatedWithInvisibleUltraContent(final GradableItem item) {
    return _itemMgr.isGradableItemAssociatedWithInvisibleUltraContent(item);
  }

  /**
   * The boxed isUltraCourse is passed through as given.
   */
  public boolean isGradableItemAssociatedWithInvisibleUltraContent(final GradableItem item, final Boolean isUltraCourse) {
    return _itemMgr.isGradableItemAssociatedWithInvisibleUltraContent(item, isUltraCourse);
  }

  /**
   * Single-item check by id.
   */
  @Override
  public boolean isGradableItemLinkedToExternalSubmissionsCourseAssessment(Id gradableItemId)
  {
    return _itemMgr.isGradableItemLinkedToExternalSubmissionsCourseAssessment(gradableItemId);
  }

  /**
   * Batch form that returns one Boolean per id in a map.
   */
  @Override
  public Map<Id, Boolean> areGradableItemsLinkedToExternalSubmissionCourseAssessment(List<Id> gradableItemIds)
  {
    return _itemMgr.areGradableItemsLinkedToExternalSubmissionCourseAssessment(gradableItemIds);
  }

  /**
   * Get the number of students who have not submitted attempt for an assignment column
   * @param columnId
   * @return
   * @throws BbSecurityException
   */
  public int getNumNonSubmitters(final Id columnId) throws BbSecurityException {
    // Returns the item manager's int unchanged.
    return _itemMgr.getNumNonSubmitters(columnId);
  }

  /**
   * Get a list of users who have not submitted attempt for an assignment column
   * @param columnId
   * @return
   * @throws BbSecurityException
   */
  public List<User> getNonSubmitters(final Id columnId) throws BbSecurityException {
   // Returns the list of User objects from the item manager.
   return _itemMgr.getNonSubmitters(columnId);
  }

  /**
   * Deprecated six-argument form. It converts with BigDecimal.valueOf and calls the BigDecimal
   * overload on this object.
   */
  @Override
  @Deprecated
  public void updateGrade(double score, String textInput, Id courseUserId, Id itemId, boolean isAutoPost, boolean clearCommentsIfRevertOverrides) throws BbSecurityException {
    updateGrade(BigDecimal.valueOf(score), textInput, courseUserId, itemId, isAutoPost, clearCommentsIfRevertOverrides);
  }

  /**
   * The overloads from here to updateExemption add clearCommentsIfRevertOverrides, or its
   * null-grade counterpart, and go to the grade manager.
   */
  @Override
  public void updateGrade(BigDecimal score, String textInput, Id courseUserId, Id itemId, boolean isAutoPost, boolean clearCommentsIfRevertOverrides) throws BbSecurityException {
    _gradeMgr.updateGrade(score, textInput, courseUserId, itemId, isAutoPost, clearCommentsIfRevertOverrides);
  }

  /**
   * clearAll with the extra clearCommentsIfRevertOverrides flag.
   */
  @Override
  public void clearAll(boolean isDelete, Id courseUserId, Id itemId, boolean clearCommentsIfRevertOverrides) throws BbSecurityException {
    _gradeMgr.clearAll(isDelete, courseUserId, itemId, clearCommentsIfRevertOverrides);
  }

  /**
   * clearSelected with the extra clearCommentsIfRevertOverrides flag.
   */
  @Override
  public void clearSelected(Collection<Id> attemptIds, boolean isDelete, Id courseUserId, Id itemId, boolean clearCommentsIfRevertOverrides) throws  BbSecurityException {
    _gradeMgr.clearSelected(attemptIds, isDelete, courseUserId, itemId,clearCommentsIfRevertOverrides);
  }

  /**
   * GradeDetail override form that returns a long.
   */
  @Override
  public long updateOverride(GradeDetail gd, boolean exemptChanged, boolean notesChanged, boolean commentsChanged, boolean clearCommentsIfRevertOverrides) throws BbSecurityException {
    return _gradeMgr.updateOverride(gd, exemptChanged, notesChanged, commentsChanged, clearCommentsIfRevertOverrides);
  }

  /**
   * Id-based override form with isAutoPost before the new flag.
   */
  @Override
  public Id updateOverride(Id courseUserId, Id itemId, BigDecimal score, String textInput, boolean isAutoPost, boolean clearCommentsIfRevertOverrides) throws BbSecurityException {
    return _gradeMgr.updateOverride(courseUserId, itemId, score, textInput, isAutoPost, clearCommentsIfRevertOverrides);
  }

  /**
   * One comment plus isCommentsForStudent, then the flag.
   */
  @Override
  public Id updateOverride(Id courseUserId, Id itemId, BigDecimal score, String textInput, FormattedText comments, boolean isCommentsForStudent, boolean clearCommentsIfRevertOverrides) throws BbSecurityException {
    return _gradeMgr.updateOverride(courseUserId, itemId, score, textInput, comments, isCommentsForStudent, clearCommentsIfRevertOverrides);
  }

  /**
   * Same as above, with isAutoPost placed after clearCommentsIfRevertOverrides.
   */
  @Override
  public Id updateOverride(Id courseUserId, Id itemId, BigDecimal score, String textInput, FormattedText comments, boolean isCommentsForStudent, boolean clearCommentsIfRevertOverrides, boolean isAutoPost) throws BbSecurityException {
    return _gradeMgr.updateOverride(courseUserId,itemId,score,textInput,comments,isCommentsForStudent,clearCommentsIfRevertOverrides,isAutoPost);
  }

  /**
   * Separate comment objects, then the flag.
   */
  @Override
  public Id updateOverride(Id courseUserId, Id itemId, BigDecimal score, String textInput, FormattedText comments, FormattedText forStudentComments, boolean clearCommentsIfRevertOverrides) throws BbSecurityException {
    return _gradeMgr.updateOverride(courseUserId,itemId,score,textInput,comments,forStudentComments, clearCommentsIfRevertOverrides);
  }

  /**
   * Separate comment objects, with isAutoPost last.
   */
  @Override
  public Id updateOverride(Id courseUserId, Id itemId, BigDecimal score, String textInput, FormattedText comments, FormattedText forStudentComments, boolean clearCommentsIfRevertOverrides, boolean isAutoPost) throws BbSecurityException {
    return _gradeMgr.updateOverride(courseUserId,itemId,score,textInput,comments,forStudentComments,clearCommentsIfRevertOverrides,isAutoPost);
  }

  /**
   * The flag here is clearCommentsIfReturnToNullGrade.
   */
  @Override
  public void updateExemption(Id courseUserId, Id gradableItemId, boolean exempt, boolean clearCommentsIfReturnToNullGrade) throws BbSecurityException {
    _gradeMgr.updateExemption(courseUserId, gradableItemId, exempt, clearCommentsIfReturnToNullGrade);
  }

  /**
   * The replaced grader type is passed with the original student course membership ids.
   */
  @Override
  public Set<Id> getIncrementalAttemptIdsForGraderAndGradableItem(final Id graderUserId, final List<Id> originalStudentcmIds, final GradableItem currentGradableItem,
      final DelegatedGrader.GraderType replacedGraderType)
  {
    return _attemptMgr.getIncrementalAttemptIdsForGraderAndGradableItem(graderUserId, originalStudentcmIds, currentGradableItem, replacedGraderType);
  }

  /**
   * The removal counterpart of the incremental lookup. It takes no grader type.
   */
  @Override
  public Set<Id> getRemovedAttemptIdsForGraderAndGradableItem(final Id graderUserId, final List<Id> originalStudentcmIds, final GradableItem currentGradableItem)
  {
    return _attemptMgr.getRemovedAttemptIdsForGraderAndGradableItem(graderUserId, originalStudentcmIds, currentGradableItem);
  }

  /**
   * Group form. It returns a list rather than a set.
   */
  @Override
  public List<GroupAttempt> getIncrementalGroupAttemptListForGraderAndGradableItem(Id graderUserId, List<Id> originalGroupIds, GradableItem currentGradableItem, DelegatedGrader.GraderType replacedGraderType)
  {
    return _attemptMgr.getIncrementalGroupAttemptListForGraderAndGradableItem(graderUserId, originalGroupIds, currentGradableItem, replacedGraderType);
  }

  /**
   * Group removal form. It returns a set.
   */
  @Override
  public Set<GroupAttempt> getRemovedGroupAttemptListForGraderAndGradableItem(Id graderUserId, List<Id> originalGroupIds, GradableItem currentGradableItem)
  {
    return _attemptMgr.getRemovedGroupAttemptListForGraderAndGradableItem(graderUserId, originalGroupIds, currentGradableItem);
  }

  /**
   * Schema ownership check on the schema manager.
   */
  @Override
  public boolean validateGradingSchemaBelongsToCourse(Id schemaId, Id courseId)
      throws BbSecurityException, PersistenceRuntimeException
  {
    return _schemaMgr.validateGradingSchemaBelongsToCourse(schemaId,courseId);
  }

  /**
   * Period ownership check on the grading period manager.
   */
  @Override
  public boolean validateGradingPeriodBelongsToCourse(Id periodId, Id courseId)
      throws BbSecurityException, PersistenceRuntimeException
  {
    return _gradingPeriodMgr.validateGradingPeriodBelongsToCourse(periodId,courseId);
  }

  /**
   * Custom view ownership check on the custom view manager.
   */
  @Override
  public boolean validateCustomViewBelongsToCourse(Id customViewId, Id courseId)
      throws BbSecurityException, PersistenceRuntimeException
  {
    return _customViewMgr.validateCustomViewBelongsToCourse(customViewId,courseId);
  }

  /**
   * AttemptDetail form of removeAttempt on the unflagged attempt manager.
   */
  @Override
  public void removeAttempt(AttemptDetail attemptDetail) throws BbSecurityException {
    _attemptMgr.removeAttempt(attemptDetail);
  }

  /**
   * Returns normally when the context user's enrollment in the course is available, and throws
   * BbSecurityException with no message otherwise. It uses platform factories rather than any
   * field, so the securityCheck flag does not turn it off.
   */
  @Override
  public void checkUserInContextCanAccessCourse(Id courseId) throws BbSecurityException {
    // The user id comes from the current context, not from an argument.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (!CourseEnrollmentManagerFactory.getInstance().isCourseUserEnrollmentAvailable(courseId, ctx.getUserId()))
    {
      throw new BbSecurityException();
    }
  }

  /**
   * Served by the item manager, while getBookData(BookDataRequest) uses the book manager.
   */
  @Override
  public BookData getBookData(Id courseId) {
    return _itemMgr.getBookData(courseId);
  }

  /**
   * Takes the course and item ids as well as the attempt id, unlike the one-argument getAttempt.
   * It uses the unflagged attempt manager.
   */
  public AttemptDetail getAttempt(Id courseId, Id gradableItemId, Id attemptId) {
    return _attemptMgr.getAttempt(courseId, gradableItemId, attemptId);
  }
}
