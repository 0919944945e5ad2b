/*
 * Assembles gradebook data for a course and carries out gradebook changes: it builds BookData
 * snapshots of columns, grades, students and settings, imports CSV grade uploads, passes grade and
 * attempt changes on to the grade event manager, and releases anonymously graded columns.
 * getBookData routes each request to one of four loaders (students and columns, one column, one
 * student, or the whole course). Each loader pulls data from the DAO fields into a new BookData
 * and, where grades feed calculated columns, runs cumulative grading on it. The _securityCheck
 * flag is fixed at construction and is handed to every security check and to every manager this
 * class constructs. Releasing anonymous grading can run inline or on the long-running task pool
 * through the inner Callable, which resets the connection before doing the work.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.Metadata;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DbTypeProperties;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEnrollmentManager;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.CsvGradableItem;
import blackboard.platform.gradebook2.CsvGrade;
import blackboard.platform.gradebook2.CsvGradebookData;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeManager;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookCustomView;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.gradebook2.GradebookException;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerCore;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.GroupMembershipView;
import blackboard.platform.gradebook2.GroupView;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.platform.gradebook2.event.GradebookSettingsChangedEventHandler;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.service.internal.NautilusCache;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolService;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Implementation of GradebookManager
 *
 */
public final class GradebookManagerImpl implements GradebookManagerCore
{
  /**
   * Supplies student lists, limited-grader student lists, hidden user ids, the institution name
   * and the teaching-role users that the loaders and the report method read.
   */
  private final CourseUserInformationDAO _memberDAO = CourseUserInformationDAO.get();
  private final GradableItemDAO _gradableItemDAO = GradableItemDAO.get();
  private final GradebookTypeDAO _gradeTypeDAO = new GradebookTypeDAO();
  private final GradingPeriodDAO _gradingPeriodDAO = new GradingPeriodDAO();
  private final GradebookSettingsDAO _gradebookSettingsDAO = new GradebookSettingsDAO();
  private final GradebookCustomViewDAO _customViewDAO = new GradebookCustomViewDAO();
  private final GroupViewDAO _groupDAO = GroupViewDAO.get();
  private final GroupMembershipViewDAO _groupMembershipDAO = GroupMembershipViewDAO.get();
  private final GradeDAO _gradeDAO = GradeDAO.get();
  private final GradeDetailDAO _gradeDetailDAO = GradeDetailDAO.get();
  /**
   * The four attempt DAOs are final and are assigned in the constructor rather than inline. Every
   * other DAO field is created with its declaration.
   */
  private final AttemptDAO _attemptDAO;
  private final GroupAttemptDAO _groupAttemptDAO;
  private final AttemptStagedGradingDAO _attemptStagedGradingDAO;
  private final GroupAttemptStagedGradingDAO _groupAttemptStagedGradingDAO;
  private final CourseEnrollmentManager _courseEnrollmentManager = CourseEnrollmentManagerFactory.getInstance();

  /**
   * Passed to every GradebookSecurityUtil check and to the managers constructed here. When it is
   * false, getUserCanViewGradebookGrade reports full grade visibility and the student loader skips
   * its entitlement test.
   */
  protected final boolean _securityCheck;

  /**
   * The flag decides whether entitlement checks run for this instance and for every helper manager
   * it builds.
   */
  public GradebookManagerImpl(boolean securityCheck)
  {
    _attemptDAO = AttemptDAO.get();
    _attemptStagedGradingDAO = AttemptStagedGradingDAO.get();
    _groupAttemptDAO = GroupAttemptDAO.get();
    _groupAttemptStagedGradingDAO = GroupAttemptStagedGradingDAO.get();

    _securityCheck = securityCheck;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BookData getBookData(BookDataRequest req) throws GradebookException, BbSecurityException
  {
    try
    {
      // Later steps filter students by this membership (limited graders see only their own
      // students), so it falls back to the current context's membership when the caller left it
      // empty.
      if (null == req.getCourseMembership())
      {
        req.setCourseMembership(ContextManagerFactory.getInstance().getContext().getCourseMembership());
      }

      // The routing order matters. The students-and-columns type wins first, then an item id, then
      // a student id, and only a request with none of these gets the whole course. For example, a
      // request that carries both an item id and a student id goes to the single-column loader.
      if ((req.getRequestType() != null) && req.getRequestType() == BookDataRequest.Type.STUDENT_MEMBERSHIP_LIST_AND_COLUMN_LIST)
      {
        return getBookDataForStudentsAndColumns(req);
      }
      if (null != req.getItemId())
      {
        return getBookDataForItem(req);
      }
      else if (null != req.getStudentId())
      {
        return getBookDataForStudent(req);
      }
      else
      {
        return getBookDataForCourse(req);
      }
    }
    catch (RuntimeException e)
    {
      // Only runtime exceptions are logged here, together with the request, and then rethrown
      // unchanged. Checked GradebookException and BbSecurityException pass through without a log
      // entry.
      LogServiceFactory.getInstance().logError("Could not load book data for course for req " + req, e);
      throw e;
    }
  }

  /**
   * Helper. Checks if the current user has View Gradebook Grades or not.
   *
   * @return true if the current user has View Gradebook Grades or when _securityCheck = false
   */
  private boolean getUserCanViewGradebookGrade()
  {
    // True when checks are disabled or the user holds ViewCourseGrades. Callers use it to pass the
    // visibility flag to grade queries or to strip score data from grades they return.
    return !_securityCheck || GradebookEntitlement.ViewCourseGrades.isEntitled();
  }

  @Override
  public List<GradingSchema> getGradingSchemas(Id courseId) throws BbSecurityException
  {
    GradingSchemaManagerImpl schemaMgr = new GradingSchemaManagerImpl(_securityCheck);
    // Passes 0 as the version argument. The students-and-columns loader passes -1 and the other
    // loaders pass the request's book version.
    return schemaMgr.getGradingSchemasWithSymbols(courseId, 0);
  }

  /**
   * Builds book data limited to the requested students and columns. If any requested column is
   * calculated, grades for the whole course are loaded and cumulative grading is run before the
   * result is narrowed, because calculated values depend on other columns. Otherwise only the
   * requested columns' grades are read.
   */
  private BookData getBookDataForStudentsAndColumns(final BookDataRequest req)
      throws BbSecurityException
  {
    //set the transaction to Non-Blocking, so that the read-only queries do not block
    DbTypeProperties dbTypeProperties = BbDatabase.getDefaultInstance().getType().getProperties();
    // The statement runs only when the database supports non-blocking isolation and also allows
    // next-sequence calls in a read-only transaction. A failure is logged at info level and
    // loading goes on under the existing isolation.
    if (dbTypeProperties.supportsNonBlockingTransactionIsolation() && dbTypeProperties.allowNextSeqInReadOnlyTransaction())
    {
      try
      {
        new JdbcQueryHelper(dbTypeProperties.getNonBlockingTransactionSetStatement()).execute();
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Transaction isolation level could not be set. " +
            "That is expected in the rare case where the transaction boundaries are wider than the call to this method " +
            "(known case: unit testing).", e);
      }
    }
    // The view check runs after the isolation attempt, so a denied caller has still issued the
    // isolation statement.
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
    Id courseId = req.getCourseId();
    List<Id> columnIds = req.getColumnIds();
    long bookVersion = req.getBookVersionNumber();

    final BookData bookData = new BookData(courseId);

    //Get a list of students active in the course.
    List<CourseUserInformation> validStudentMembershipIds = getStudentList(courseId, req.getCourseMembership(), req.getStudentMembershipIds());
    final List<Id> studentMembershipIds = new ArrayList<>();
    for (CourseUserInformation info : validStudentMembershipIds)
    {
      studentMembershipIds.add(info.getId());
    }

    GCStudentInfoManagerImpl studentInfoMgr = new GCStudentInfoManagerImpl(_securityCheck);
    List<GradebookStudentInfoLayout> studentInfoLayout = studentInfoMgr.getStudentInfoLayouts(courseId, true, false);
    bookData.setStudentInfoLayout(studentInfoLayout);
    bookData.setCourseUserInformation(validStudentMembershipIds);
    bookData.setGradebookTypes(getGradebookTypeForCourse(courseId));
    // Settings are loaded only when BookData asks for them. The unchecked supplier turns a
    // BbSecurityException from getGradebookSettings into an unchecked exception at that point.
    bookData.overrideGradebookSettingsSupplier(ExceptionUtil.uncheckedSupplier(() -> (getGradebookSettings(courseId))));
    GradingSchemaManagerImpl schemaMgr = new GradingSchemaManagerImpl(_securityCheck);
    bookData.setGradingSchemas(schemaMgr.getGradingSchemasWithSymbols(courseId, -1L));
    // Ready-to-post grades are calculated only when the caller did not ask for posted grades
    // alone.
    bookData.setCalculateReadyToPostGrade(!req.isForPosted());
    // Decides which of the two paths below runs: true when any of the requested columns is a
    // calculated column.
    Boolean needsRecalculation = _gradableItemDAO.hasCalculatedColumn(courseId, req.getColumnIds());
    // Set all metered attempts
    _gradeDAO.setBookDataAttemptStatus(bookData, courseId, bookVersion);

    if (needsRecalculation)
    {
      // The result is trimmed to the requested columns, so it is marked as not holding every grade
      // even though the full set is loaded for calculation.
      bookData.setContainsAllGrades(false);

      //Get full grade set for the course.
      bookData.setGradableItems(_gradableItemDAO.loadCourseGradebook(courseId, false, 0, 0));
      // Loads every grade of the selected students across all columns, because calculated columns
      // need their source grades even when those columns were not requested.
      List<GradeWithAttemptScore> scores = _gradeDAO.getAllGradesForStudents(studentMembershipIds, bookVersion, req.isForPosted(), req.isIncludeInstructorFeedback());
      bookData.setGradeWithAttemptScore(scores);
      bookData.setCumulativeGradingFormulas(CumulativeGradingFormulaDAO.get().loadByCourseId(courseId));
      GradingPeriodManagerImpl gradingPeriodMgr = new GradingPeriodManagerImpl(_securityCheck);
      bookData.setGradingPeriods(gradingPeriodMgr.getGradingPeriods(courseId));
      // Grading runs only after items, grades, formulas and grading periods are all set.
      // computeCalculatedColumnsMaxPointsPossible then derives point totals from the same data.
      bookData.runCumulativeGrading();
      bookData.computeCalculatedColumnsMaxPointsPossible();

      boolean userCanViewGradebookGrade = getUserCanViewGradebookGrade();

      List<GradeWithAttemptScore> resultGrades = new ArrayList<GradeWithAttemptScore>();
      List<GradableItem> resultColumns = new ArrayList<GradableItem>();

      // Keeps only requested, non-anonymous columns, and for each of them the computed grade of
      // every selected student that has one. For example, with requested columns A and C where C
      // is anonymous, only A and the students' A grades survive.
      for (GradableItem item : bookData.getGradableItems())
      {
        if (columnIds.contains(item.getId()) && !item.isAnonymousGrading())
        {
          resultColumns.add(item);
          for (Id studentId : studentMembershipIds)
          {
            GradeWithAttemptScore score = bookData.get(studentId, item.getId());
            if (score != null)
            {
              if (!userCanViewGradebookGrade)
              {
                // Without ViewCourseGrades the grade entry is still returned, but its score data
                // is removed.
                score.removeGradeScoreData();
              }
              resultGrades.add(score);
            }
          }
        }
      }

      // Replaces the full course sets with the filtered ones only after calculation, so the
      // calculated values already reflect every column.
      bookData.setGradableItems(resultColumns);
      bookData.setGradeWithAttemptScore(resultGrades);
      bookData.addParentReferences();
      return bookData;
    }
    else
    {
      //We need a list of all items we are looking for, and the students we need the grades for
      List<GradableItem> qualifiedColumns = new ArrayList<GradableItem>();
      List<Id> qualifiedColumnIds = new ArrayList<Id>();
      List<GradeWithAttemptScore> availableGrades = null;
      List<GradableItem> columns = _gradableItemDAO.loadByIds(columnIds);
      for (GradableItem item : columns)
      {
        // Skips ids that load as null, anonymous columns, and columns whose course id differs from
        // the request's course.
        if (item != null && !item.isAnonymousGrading() && item.getCourseId().equals(courseId))
        {
          qualifiedColumnIds.add(item.getId());
          qualifiedColumns.add(item);
        }
      }
      // The same filtered column ids drive the grade query, so grades of dropped columns are never
      // loaded.
      availableGrades = _gradeDAO.getGradesWithoutAnonymous(studentMembershipIds, qualifiedColumnIds, req.getBookVersionNumber(),
          req.isForPosted(), req.isIncludeInstructorFeedback());

      bookData.setGradableItems(qualifiedColumns);
      bookData.setGradeWithAttemptScore(availableGrades);
      bookData.addParentReferences();
      return bookData;
    }
  }

  /**
   * @param req
   *          The Book Data request which contains the parameters for this request.
   */
  private BookData getBookDataForCourse(final BookDataRequest req)
      throws PersistenceRuntimeException, BbSecurityException
  {
    // Becomes true only when the isolation statement succeeds. It is passed on to the student info
    // layout lookup.
    boolean isReadOnlyTxn = false;
    //set the transaction to Non-Blocking, so that the read-only queries do not block
    DbTypeProperties dbTypeProperties = BbDatabase.getDefaultInstance().getType().getProperties();
    if (dbTypeProperties.supportsNonBlockingTransactionIsolation() && dbTypeProperties.allowNextSeqInReadOnlyTransaction())
    {
      try
      {
        new JdbcQueryHelper(dbTypeProperties.getNonBlockingTransactionSetStatement()).execute();
        isReadOnlyTxn = true;
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logInfo("Transaction isolation level could not be set. " +
            "That is expected in the rare case where the transaction boundaries are wider than the call to this method " +
            "(known case: unit testing).", e);
      }
    }
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);

    //Decide if the entire course data is needed.
    boolean forColumnsOnly = req.isForColumnsOnly();

    boolean needsRecalculation = false;
    boolean fullRecalculation = false;
    boolean includeReadyToPost = !req.isForPosted();

    Id courseId = req.getCourseId();
    final BookData bookData = new BookData(courseId);
    bookData.setCalculateReadyToPostGrade(includeReadyToPost);
    long bookVersion = req.getBookVersionNumber();
    boolean withGrade = req.isIncludeGrades();

    // Stamps the current book version, which the caller can send back as its version on the next
    // request to get a delta.
    bookData.setVersion(BookVersionDAO.get().getBookVersion());
    if (!forColumnsOnly)
    {
      //Get a list of users active in the course.
      bookData.setCourseUserInformation(_courseEnrollmentManager.getStudentByCourseAndGrader(courseId, req.getCourseMembership()));
    }

    //Compare the passed version with the latest item version to decide if the full grade set is needed.
    if (withGrade)
    {
      // Example: with a passed version of 120 and a newest item version of 135 a full load is
      // needed; with a newest item version of 110 only grades changed since 120 are read.
      if (bookVersion == 0)
      {
        //There is no version provided, so the full grade set for the course is required.
        fullRecalculation = true;
      }
      else
      {
        long lastItemUpdate = GradableItemDAO.get().getMaxItemVersion(courseId).getValue();
        if (lastItemUpdate > bookVersion)
        {
          //There has been a change to the grade book more recent than the current bookversion, so the full grade set for the course is required.
          fullRecalculation = true;
        }
      }
    }
    bookData.setContainsAllGrades(fullRecalculation);

    //Get grades
    if (withGrade)
    {
      List<GradeWithAttemptScore> grades;
      // A full load passes 0 so every grade is read; otherwise only grades changed after the
      // passed version are read.
      grades = _gradeDAO.getAllGradesForGradeBook(courseId, fullRecalculation ? 0 : bookVersion, includeReadyToPost, getUserCanViewGradebookGrade());
      bookData.setGradeWithAttemptScore(grades);
      // Cumulative grading has to rerun when any grade changed or when everything was loaded. With
      // no changed grades in a delta request, formulas and grading are skipped.
      if (!grades.isEmpty() || fullRecalculation)
      {
        needsRecalculation = true;
        // In a delta, each student who has at least one changed grade gets all their grades
        // reloaded, because their totals are recomputed from every column. For example, one
        // changed quiz grade for a student brings back all of that student's grades.
        if (bookVersion > 0 && !fullRecalculation)
        {
          //read delta grade exists. Need to add back the missing grades related to students that have changes
          bookData.setGradeWithAttemptScore(loadMissingStudentGrades(grades));
        }
      }
    }

    //Get formulas, if required
    List<CumulativeGradingFormula> formulas = Collections.emptyList();
    // Formulas are needed for recalculation, and also in columns-only mode, where the GB1 formula
    // and the maximum points of calculated columns are still computed.
    if (needsRecalculation || forColumnsOnly)
    {
      formulas = CumulativeGradingFormulaDAO.get().loadByCourseId(courseId);
    }

    // Recalculation needs every item (version 0). With no recalculation only items changed after
    // the passed version are loaded.
    bookData.setGradableItems(GradableItemDAO.get().loadCourseGradebook(
        courseId, false, (needsRecalculation ? 0 : bookVersion), -1));
    bookData.overrideGradebookSettingsSupplier(ExceptionUtil.uncheckedSupplier(() -> (getGradebookSettings(courseId))));
    bookData.setCumulativeGradingFormulas(formulas);
    bookData.setGradebookTypes(getGradebookTypeForCourse(courseId));

    if (!forColumnsOnly)
    {
      GradingSchemaManagerImpl schemaMgr = new GradingSchemaManagerImpl(_securityCheck);
      // Grading schemas, custom views and the grid color scheme below are also filtered by the
      // passed book version.
      bookData.setGradingSchemas(schemaMgr.getGradingSchemasWithSymbols(courseId, bookVersion));
      bookData.setHiddenStudentIds(_memberDAO.getHiddenUserIds(courseId));

      // Set the attempt status for each student
      _gradeDAO.setBookDataAttemptStatus(bookData, courseId, fullRecalculation ? 0 : bookVersion);

      GCStudentInfoManagerImpl studentInfoMgr = new GCStudentInfoManagerImpl(_securityCheck);
      bookData.setStudentInfoLayout(studentInfoMgr.getStudentInfoLayouts(courseId, true, false, isReadOnlyTxn));
      GradingPeriodManagerImpl gradingPeriodMgr = new GradingPeriodManagerImpl(_securityCheck);
      bookData.setGradingPeriods(gradingPeriodMgr.getGradingPeriods(courseId));

      List<GradebookCustomView> customViews = _customViewDAO.getCustomViews(courseId, bookVersion);
      bookData.setCustomViews(customViews);
      bookData.setCustomViewIds(_customViewDAO.getIdsForCourse(courseId));

      Map<Id, List<GroupMembershipView>> groupMembershipMap = new HashMap<Id, List<GroupMembershipView>>();
      // Loads memberships for every group referenced by the course's custom views. A requested
      // view that is not in that list has its groups added separately.
      getGroupMemberships(groupMembershipMap, customViews);
      if (null != req.getCustomViewId())
      {
        addCustomViewGroups(groupMembershipMap, customViews, req.getCustomViewId());
      }
      bookData.setGroupMemberships(groupMembershipMap);
    }
    if (needsRecalculation || forColumnsOnly)
    {
      // The GB1 formula is created whenever formulas were loaded. Cumulative grading itself runs
      // only when grades are present, that is, when not in columns-only mode.
      bookData.createGB1Formula();
      if (!forColumnsOnly)
      {
        bookData.setFormulaFilterForCumulativeGrading(req.getFormulaFilterForCumulativeGrading());
        bookData.runCumulativeGrading();
      }
      bookData.computeCalculatedColumnsMaxPointsPossible();

      //Return only the changed items, plus all calculated columns and corrupted cumulative items, since their values
      //may have changed with the grades.
      if (bookVersion > 0 && !fullRecalculation)
      {
        // Starts from the items changed after the passed version. Each calculated column is
        // removed and added again so it appears once even if it had also changed. Corrupted
        // cumulative items are appended only when missing.
        List<GradableItem> deltaItems = GradableItemDAO.get().loadCourseGradebook(
            courseId, false, bookVersion, -1);

        for (GradableItem item : bookData.getGradableItems())
        {
          if (item.isCalculated())
          {
            deltaItems.remove(item);
            deltaItems.add(item);
          }
        }
        for (Id corruptedItemId : bookData.getCorruptedCumulativeItems())
        {
          GradableItem item = bookData.getItem(corruptedItemId);
          if (!deltaItems.contains(item))
          {
            deltaItems.add(item);
          }
        }

        bookData.setGradableItems(deltaItems);
        // Drops grades that did not change after the passed version, so the delta response carries
        // changed grades plus whatever cumulative grading recalculated.
        bookData.trimUnchangedGrades(bookVersion);
      }
    }

    //Tell the caller whether the version they passed is right or not.
    req.setHasRequiredFullCalculation(fullRecalculation);
    if (!forColumnsOnly)
    {
      // The color scheme is fetched only when BookData asks for it, and it is filtered by the same
      // book version.
      bookData.overrideGridColorSchemeSupplier(() -> GradebookManagerFactory.getGridColorSchemeManager()
          .getGridColorSchemeByCourseId(courseId, bookVersion));
    }

    return bookData;
  }

  /**
   * Collects the gradebook menu entries of the "cp_gradebook" family that are visible, available
   * and accessible to the current user, each as a name (label) and value (URL) pair. A null loader
   * result yields an empty list, and a PersistenceException is wrapped in a RuntimeException.
   */
  @Override
  public List<Metadata> setAllB2navItems()
  {

    try
    {
      List<Metadata> b2ExtensionList = new ArrayList<Metadata>();
      List<NavigationItem> navItems = NavigationItemDbLoader.Default.getInstance()
          .loadByFamilyAndComponentType("cp_gradebook", NavigationItem.ComponentType.MENU_ITEM);
      if (navItems != null)
      {
        for (NavigationItem ni : navItems)
        {
          if (ni.getIsVisible())
          {
            NavigationItemControl nic = NavigationItemControl.createInstance(ni);

            if (nic.isAvailable() && nic.userHasAccess())
            {
              Metadata dataBean = new Metadata();
              dataBean.setName(nic.getLabel());
              dataBean.setValue(nic.getUrl());
              b2ExtensionList.add(dataBean);
            }
          }
        }
      }
      return b2ExtensionList;
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Adds the group memberships of the given custom view if it is not among the already loaded views.
   */
  private void addCustomViewGroups(Map<Id, List<GroupMembershipView>> groupMembershipMap, List<GradebookCustomView> customViews, Id customViewId)
  {

    // Views already in the list had their groups loaded by getGroupMemberships, so finding the id
    // there means nothing needs to be done.
    for (GradebookCustomView view : customViews)
    {
      if (view.getId().equals(customViewId))
      {
        //already loaded for all views
        return;
      }
    }
    try
    {

      List<GradebookCustomView> tempList = new ArrayList<GradebookCustomView>();
      // Loads the single requested view. An unknown id throws KeyNotFoundException, which is
      // swallowed below, so the membership map stays as it was.
      tempList.add(_customViewDAO.loadById(customViewId));
      getGroupMemberships(groupMembershipMap, tempList);
    }
    catch (KeyNotFoundException e)
    {
      //ignore this ... the view does not exist
    }
  }

  /**
   * @param grades
   *          changed grades; all grades of every student found in this list are reloaded
   */
  private List<GradeWithAttemptScore> loadMissingStudentGrades(List<GradeWithAttemptScore> grades)
  {
    // Set.add returns false for a student already seen, so each student's grades are fetched once
    // however many changed grades they have. For example, changed grades for S1, S1 and S2 lead to
    // two reloads.
    Set<Id> loadedStudentIds = new HashSet<Id>();
    List<GradeWithAttemptScore> allGrades = new ArrayList<GradeWithAttemptScore>();
    for (GradeWithAttemptScore grade : grades)
    {
      if (loadedStudentIds.add(grade.getCourseUserId()))
      {
        List<GradeWithAttemptScore> studentGrades = _gradeDAO
            .getStudentGrades(grade.getCourseUserId(), false, false, getUserCanViewGradebookGrade());
        allGrades.addAll(studentGrades);
      }
    }
    // The result holds only the reloaded grades, which replace the changed-grade list the caller
    // passed in.
    return allGrades;
  }

  /**
   * @param groupMembershipMap
   * @param customViews
   *          return group membership for all group/students in the passed list of custom views
   */
  private Map<Id, List<GroupMembershipView>> getGroupMemberships(Map<Id, List<GroupMembershipView>> groupMembershipMap,
      List<GradebookCustomView> customViews)
  {
    // Only alias entries whose key starts with "gr" are treated as group ids. A group already in
    // the map is not loaded again, so a group shared by several views costs one query. The same
    // map the caller passed in is filled and returned.
    for (GradebookCustomView view : customViews)
    {
      Map<String, Id> aliases = view.getAliases();
      for (Map.Entry<String, Id> entry : aliases.entrySet())
      {
        if (entry.getKey().startsWith("gr"))
        {
          Id groupId = entry.getValue();
          if (null == groupMembershipMap.get(groupId))
          {
            groupMembershipMap.put(groupId, _groupMembershipDAO.getMembershipByGroupId(groupId));
          }
        }
      }
    }
    return groupMembershipMap;
  }

  /**
   * Builds a minimal book for computing grades: calculation items, settings, formulas and the GB1
   * formula, with no students or grades. Settings come straight from the DAO with no security
   * check. Categories are loaded only when the settings use category weighting, and reading those
   * settings here forces the settings supplier to run immediately.
   */
  BookData getBookDataForCalculation(Id courseId) throws GradebookException, PersistenceRuntimeException
  {
    BookData bookData = new BookData(courseId);
    bookData.setGradableItems(GradableItemDAO.get().loadCourseGradebookForCalculation(courseId));
    bookData.overrideGradebookSettingsSupplier(() -> (_gradebookSettingsDAO.getSettingsForCourse(courseId)));
    bookData.setCumulativeGradingFormulas(CumulativeGradingFormulaDAO.get().loadByCourseId(courseId));
    if (bookData.getGradebookSettings().getWeightType() == GradebookSettings.WeightType.CATEGORY)
    {
      //If the grade book does not use weighted course work dont do this extra query
      bookData.setGradebookTypes(_gradeTypeDAO.getGradebookTypeForCourse(courseId));
    }
    bookData.createGB1Formula();
    return bookData;
  }

  /**
   * Loads one student's grades with cumulative results. When item statistics are requested and
   * none are cached, it loads the whole course instead so the statistics can be computed and
   * cached. With grades-only set, it returns right after grading and skips schemas, grading
   * periods and parent references.
   */
  BookData getBookDataForStudent(BookDataRequest req) throws GradebookException, BbSecurityException, PersistenceRuntimeException
  {
    Id courseId = req.getCourseId();
    Id studentId = req.getStudentId();
    CourseMembership courseMembership = ContextManagerFactory.getInstance().getContext().getCourseMembership();
    // Both ids go through CourseUserInformation.fixDataType before equals, so the student is
    // compared with the context user's membership id. With no context membership the student never
    // counts as the context user.
    boolean studentIsContextUser = (courseMembership != null) &&
                                    CourseUserInformation.fixDataType(studentId).equals(CourseUserInformation.fixDataType(courseMembership.getId()));

    // With checks on, access is allowed when the caller holds ViewCourseGrades, or when the
    // student is the caller and the caller holds ViewUserGrades. Everything else is refused.
    if (_securityCheck && (!studentIsContextUser || !GradebookEntitlement.ViewUserGrades.isEntitled()) && !GradebookEntitlement.ViewCourseGrades
        .isEntitled())
    {
      throw new BbSecurityException();
    }

    boolean forGradesOnly = req.isForGradesOnly();
    // Statistics are considered only when requested and CachedItemStatDAO reports that the course
    // includes them. Cached statistics that already exist are used as they are, and the flag is
    // then cleared so they are not recomputed.
    boolean needsStat = req.isIncludeItemStat() ? CachedItemStatDAO.get().includesStatistics(req.getCourseId()) : false;

    BookData bookData = new BookData(courseId);
    boolean includeReadyToPost = !req.isForPosted();
    if (needsStat)
    {
      Collection<CachedItemStat> stats = CachedItemStatDAO.get().getItemStats(courseId);
      if (!stats.isEmpty()) //some stats exist
      {
        bookData.setItemStats(stats);
        needsStat = false;
      }
    }
    bookData.setCalculateReadyToPostGrade(includeReadyToPost);
    // Grades-only requests load the slimmer calculation set of items. Full requests load the whole
    // gradebook at version 0.
    bookData.setGradableItems(forGradesOnly ? GradableItemDAO.get().loadCourseGradebookForCalculation(courseId) :
        GradableItemDAO.get().loadCourseGradebook(courseId, false, 0, -1));
    List<GradeWithAttemptScore> studentGrades = _gradeDAO.getStudentGrades(studentId, !forGradesOnly, includeReadyToPost, getUserCanViewGradebookGrade());

    // Computing statistics needs every student's grades, so the course's students, attempt
    // statuses and all grades are loaded. For a full request, the comment and feedback fields from
    // the student's own grade rows are then copied onto the matching course-wide entries.
    if (needsStat)
    {
      bookData.setCourseUserInformation(_courseEnrollmentManager.getStudentByCourseAndGrader(courseId, req.getCourseMembership()));
      bookData.setAttemptStatus(_gradeDAO.getAttemptStatus(courseId, 0L));
      List<GradeWithAttemptScore> grades = _gradeDAO.getAllGradesForGradeBook(courseId, 0, false, getUserCanViewGradebookGrade());
      bookData.setGradeWithAttemptScore(grades);
      if (!forGradesOnly)
      {
        for (GradeWithAttemptScore withComments : studentGrades)
        {
          GradeWithAttemptScore gradeWithout = bookData.get(withComments.getCourseUserId(), withComments.getGradableItemId());
          if (gradeWithout != null)
          {
            gradeWithout.setStudentFeedbackComment(withComments.getStudentFeedbackComment());
            gradeWithout.setAttemptFeedback(withComments.getAttemptFeedback());
            gradeWithout.setAttemptFeedbackPublic(withComments.getAttemptFeedbackPublic());
            gradeWithout.setInstructorComments(withComments.getInstructorComments());
          }
        }
      }
    }
    else
    {
      // Without statistics the book holds just this student: a bare CourseUserInformation built
      // from the id, plus that student's grades and attempt status.
      List<CourseUserInformation> studentList = new ArrayList<CourseUserInformation>();
      studentList.add(new CourseUserInformation(studentId));
      bookData.setCourseUserInformation(studentList);
      bookData.setGradeWithAttemptScore(studentGrades);
      bookData.setAttemptStatus(_gradeDAO.getAttemptStatus(courseId, studentId));
    }
    bookData.overrideGradebookSettingsSupplier(() -> (_gradebookSettingsDAO.getSettingsForCourse(courseId)));
    bookData.setCumulativeGradingFormulas(CumulativeGradingFormulaDAO.get().loadByCourseId(courseId));

    // Categories are needed for a full request, or for a grades-only request when weighting is by
    // category.
    if (!forGradesOnly || (bookData.getGradebookSettings().getWeightType() == GradebookSettings.WeightType.CATEGORY))
    {
      bookData.setGradebookTypes(_gradeTypeDAO.getGradebookTypeForCourse(courseId));
    }
    bookData.createGB1Formula();
    bookData.runCumulativeGrading();
    // Statistics are persisted only after cumulative grading has run over the whole course's
    // grades.
    if (needsStat)
    {
      computeAndCacheStats(bookData);
    }
    if (forGradesOnly)
    {
      return bookData;
    }
    GradingSchemaManagerImpl schemaMgr = new GradingSchemaManagerImpl(_securityCheck);
    bookData.setGradingSchemas(schemaMgr.getGradingSchemasWithSymbols(courseId, 0));
    bookData.setGradingPeriods(_gradingPeriodDAO.getGradingPeriodsByCourse(courseId));


    // Set the attempt status of the student
    bookData.setAttemptStatus(_gradeDAO.getAttemptStatus(courseId, studentId));
    bookData.addParentReferences();
    return bookData;
  }

  /**
   * persist all the stats items from the passed bookData
   *
   * @param bookData
   */
  private void computeAndCacheStats(BookData bookData)
  {
    Collection<CachedItemStat> itemStats = bookData.getItemStats();
    CachedItemStatDAO statDAO = CachedItemStatDAO.get();
    // The course's old statistics are deleted before the new ones are stored, so the cache holds
    // only the latest set.
    statDAO.deleteByCourseId(bookData.getBookId());
    for (CachedItemStat itemStat : itemStats)
    {
      statDAO.persist(itemStat);
    }
  }

  /**
   * Loads a single column with every visible student's grades on it. A calculated column is handed
   * to the whole-course loader, because its values need every column, and the result is then
   * narrowed to that one item. Any exception, including security failures from inside, is rethrown
   * as a GradebookException.
   */
  private BookData getBookDataForItem(BookDataRequest req) throws GradebookException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
    BbDatabase db = BbDatabase.getDefaultInstance();
    Id courseId = req.getCourseId();
    Id itemId = req.getItemId();
    long bookVersionNumber = req.getBookVersionNumber();
    boolean showComments = req.isShowComments();

    try
    {
      GradableItem gradebookItem = _gradableItemDAO.loadById(itemId);

      if (gradebookItem.isCalculated())
      {
        BookData bd = getBookDataForCourse(req);
        // Only the item list is narrowed; grades and other data stay as the course loader produced
        // them.
        bd.setGradableItems(Collections.singletonList(gradebookItem));
        return bd;
      }

      BookData bookData = new BookData(courseId);
      bookData.setVersion(BookVersionDAO.get().getBookVersion());
      boolean isSqlServer = db.isSqlServer();

      // Databases other than SQL Server get a read-only transaction for the reads that follow.
      if (!isSqlServer)
      {
        JdbcQueryHelper setReadOnly = new JdbcQueryHelper("SET TRANSACTION READ ONLY");
        setReadOnly.execute();
      }

      List<CourseUserInformation> studentLst = _courseEnrollmentManager.getStudentByCourseAndGrader(courseId, req.getCourseMembership());
      GradingSchemaManagerImpl schemaMgr = new GradingSchemaManagerImpl(_securityCheck);
      List<GradingSchema> gradingSchemaList = schemaMgr.getGradingSchemasWithSymbols(courseId, bookVersionNumber);
      List<Id> hiddenStudentIds = _memberDAO.getHiddenUserIds(courseId);
      List<GradeWithAttemptScore> gradebookLst = _gradeDAO.getGradeBookGradesForItem(itemId, showComments, bookVersionNumber);
      List<GradebookType> gradebookTypeLst = getGradebookTypeForCourse(courseId);
      Map<Id, AttemptStatus> attemptStatus = _gradeDAO.getAttemptStatus(courseId, bookVersionNumber);
      GCStudentInfoManagerImpl studentInfoMgr = new GCStudentInfoManagerImpl(_securityCheck);
      List<GradebookStudentInfoLayout> studentInfoLayout = studentInfoMgr.getStudentInfoLayouts(courseId, true, false);
      // Settings are read eagerly here, and the supplier below just returns the captured object.
      GradebookSettings gradebookSettings = getGradebookSettings(courseId);

      bookData.setCourseUserInformation(studentLst);
      List<GradableItem> gradebookItemLst = new ArrayList<GradableItem>();
      gradebookItemLst.add(0, gradebookItem);
      bookData.setStudentInfoLayout(studentInfoLayout);
      bookData.setGradableItems(gradebookItemLst);
      bookData.setGradeWithAttemptScore(gradebookLst);
      bookData.setHiddenStudentIds(hiddenStudentIds);
      bookData.setGradingSchemas(gradingSchemaList);
      bookData.setGradebookTypes(gradebookTypeLst);
      bookData.setAttemptStatus(attemptStatus);
      bookData.overrideGradebookSettingsSupplier(() -> gradebookSettings);
      bookData.addParentReferences();
      return bookData;

    }
    catch (Exception e)
    {
      throw new GradebookException(e);
    }
  }

  /**
   * Limited graders get only the students assigned to them. Everyone else gets the course's
   * students, narrowed by the given membership ids.
   */
  private List<CourseUserInformation> getStudentList(Id courseId, CourseMembership courseMembership, List<Id> courseMembershipIds)
  {
    if (!LimitedGraderUtil.isLimitedGrader(courseMembership))
    {
      return _memberDAO.getStudentList(courseId, courseMembershipIds);
    }
    else
    {
      return _memberDAO.getStudentListByLimitedGrader(courseMembership.getId(), courseMembershipIds);
    }
  }

  @Override
  public List<GradebookType> getGradebookTypeForCourse(Id courseId) throws PersistenceRuntimeException, BbSecurityException
  {
    // Needs gradebook view rights, while loading a single category needs only metadata view
    // rights.
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
    return _gradeTypeDAO.getGradebookTypeForCourse(courseId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GradebookType getGradebookType(Id id) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebookMetadata(_securityCheck);
    return _gradeTypeDAO.loadById(id);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeUserDefinedGradebookType(Id id, Id courseId) throws BbSecurityException, KeyNotFoundException
  {
    // Deleting a user-defined category needs full gradebook access; the DAO receives the course id
    // along with the category id.
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradeTypeDAO.deleteUserDefinedCategory(id, courseId);
  }

  /**
   * {@inheritDoc}
   *
   * @see blackboard.platform.gradebook2.GradebookManagerCore#handlesNotification(blackboard.platform.gradebook2.GradableItem, boolean,
   *      blackboard.platform.gradebook2.GradableItem)
   */
  @Override
  public void handlesNotification(GradableItem gradeItem, boolean isNewItem, GradableItem oldGradeItem)
  {
    // Acts only on items that have a set id. A failure to clear the course cache is logged and
    // does not stop the saved-item event from being registered.
    if ((gradeItem != null) && (gradeItem.getId() != null) && gradeItem.getId().getIsSet())
    {
      // Clear Nautilus Cache of the course
      try
      {
        NautilusCache.getInstance().clearCacheByCourseId(gradeItem.getCourseId());
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Error occured while clearing the Nautilus Cache by Course Id ", e);
      }

      GradeEventManager.Factory.getInstance().registerGradeableItemSaved(gradeItem, isNewItem, oldGradeItem);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void createOrUpdateNeedsReconciliationNotification(GradableItem gradableItem)
  {
    GradeEventManager.Factory.getInstance().createOrUpdateNeedsReconciliationNotification(gradableItem);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteNeedsReconciliationNotification(GradableItem gradableItem)
  {
    GradeEventManager.Factory.getInstance().deleteNeedsReconciliationNotification(gradableItem);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void updateGradebookItemLayout(final Id itemId, final Id gradingPeriodId, final int position, final Id categoryId, final boolean visibleInBook, final boolean visibleInAllGradingPeriods)
      throws BbSecurityException
  {
    // Layout changes need full gradebook access and go straight to the DAO as one update.
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradableItemDAO.updateLayout(itemId,  gradingPeriodId,  position,  categoryId,  visibleInBook, visibleInAllGradingPeriods);
  }

  @Override
  public Map<String, Object> importGradebook(CsvGradebookData gradebookData, List<CsvGradableItem> gradableItems, Id courseId,
      Set<SimpleGradeInfo> gradeChangeSet)
      throws BbSecurityException
  {
    // Uses the upload's text grading schema for new columns and passes no course, so the
    // Ultra-only steps are skipped.
    GradingSchema schema = gradebookData.getTextGradingSchema();
    return importGradebook(gradableItems, courseId, schema, gradeChangeSet, null);
  }

  /**
   * Imports parsed CSV columns. Columns without a valid id are created, renamed titles are saved,
   * and each column's grades are written through importItemGrades. A failure on one column is
   * logged and its title recorded, and the loop goes on. The result map reports new titles,
   * renamed titles, the number of grade updates, error titles and the ids of saved columns.
   */
  @Override
  public Map<String, Object> importGradebook(List<CsvGradableItem> gradableItems, Id courseId, GradingSchema schema,
      Set<SimpleGradeInfo> gradeChangeSet, Course course) throws BbSecurityException
  {

    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    Id contextCourseId = ContextManagerFactory.getInstance().getContext().getCourseId();
    // Passes only when courseId equals the context course and, if a course object is given, its id
    // equals both. For example, with no course object and courseId matching the context, the
    // import proceeds.
    if (course != null && (!course.getId().equals(courseId) || !course.getId().equals(contextCourseId)) || !contextCourseId.equals(courseId))
    {
      throw new BbSecurityException("course id doesn't match");
    }
    boolean isUltra = (course != null && course.getUltraStatus().isUltra());

    // Title lists are built as comma-joined strings, created on first use. An empty list is
    // reported as "" in the result.
    StringBuilder newItem = null, titleMod = null;
    int gradeupdate = 0;
    StringBuilder errorItem = null;
    List<String> savedItems = null; // ids of the saved items

    GradableItemManagerImpl itemMgr = new GradableItemManagerImpl(_securityCheck);
    GradeManager gradeMgr = new GradeManagerImpl(_securityCheck);
    AttemptManager attemptMgr = new AttemptManagerImpl(_securityCheck);
    for (CsvGradableItem gradableItem : gradableItems)
    {
      // A column is processed when it has an id that is either unset (a new column) or belongs to
      // a loaded, non-deleted item. Anything else goes straight into the error titles.
      if ((gradableItem.getId() != null)
          && (gradableItem.getId().equals(Id.UNSET_ID) || ((gradableItem.getItem() != null) && !gradableItem.getItem().isDeleted())))
      {
        GradableItem t = gradableItem.getItem();

        if ((t != null) && !courseId.equals(t.getCourseId()))
        {
          // Thrown before the per-column try block, so a column from another course ends the whole
          // import instead of being recorded as an error title.
          throw new BbSecurityException("The course id of item: " + t.getDisplayColumnName() + "doesn't match");
        }
        try
        {
          // A new column starts with zero points, scorable, visible to students, not calculated,
          // with no category or due date, and with the supplied schema when one was given.
          if (!Id.isValid(gradableItem.getId()))
          {
            t = new GradableItem();
            t.setTitle(gradableItem.getTitle());
            t.setCourseId(courseId);
            t.setDateAdded(Calendar.getInstance());
            t.setDueDate(null);
            t.setPointsBigDecimal(BigDecimal.ZERO);
            t.setScorable(true);
            t.setVisibleToStudents(true);
            t.setCalculatedInd(GradableItem.CalculationType.NON_CALCULATED);
            t.setCategoryId(null);

            if (schema != null)
            {
              t.setGradingSchema(schema);
              t.setGradingSchemaId(schema.getId());
            }

            t.setUserCreatedColumn(true);
            t.setHideAttempt(false);
            t.setId(Id.UNSET_ID);


            // For Ultra courses the first category whose title matches the given key is used,
            // points default to 100, and the schema is picked from the uploaded values, replacing
            // any schema set above when a match is found.
            if (isUltra)
            {
              // Ultra courses: put the new item in the assignment category, with 100 points and a schema matching the grades
              String assignment = "Assignment.name";

              List<GradebookType> types = GradebookTypeDAO.get().getGradebookTypeByCourseAndTitle(courseId, assignment);
              if (types.size() > 0)
              {
                t.setCategoryId(types.get(0).getId());
                t.setCategory(types.get(0).getTitle());

              }
              // default the points possible to 100
              t.setPointsBigDecimal(GradeFormat.ONE_HUNDRED);

              GradingSchema newItemSchema = determineNewItemSchema(gradableItem, courseId);
              if (newItemSchema != null)
              {
                t.setGradingSchema(newItemSchema);
                t.setGradingSchemaId(newItemSchema.getId());
              }
            }

            itemMgr.persistGradebookItem(t);

            if (newItem != null)
            {
              newItem.append(',').append(gradableItem.getTitle());
            }
            else
            {
              newItem = new StringBuilder(gradableItem.getTitle());
            }
          }

          // A renamed column is persisted a second time with its new display title. Its grades are
          // imported even when it was neither new nor renamed.
          if (gradableItem.isTitleModified())
          {
            t.setDisplayTitle(gradableItem.getTitle());
            itemMgr.persistGradebookItem(t);
            if (titleMod != null)
            {
              titleMod.append(',').append(gradableItem.getTitle());
            }
            else
            {
              titleMod = new StringBuilder(gradableItem.getTitle());
            }

          }
          gradeupdate += importItemGrades(gradeChangeSet, gradeMgr, attemptMgr, gradableItem, t, isUltra);
          if (savedItems == null) {
            savedItems = new ArrayList<>();
          }
          // Relies on persistence having given a newly created item its id, since the external id
          // string is reported back.
          savedItems.add(t.getId().getExternalString());
        }
        catch (Exception e)
        {
          if (errorItem != null)
          {
            errorItem.append(',').append(gradableItem.getTitle());
          }
          else
          {
            errorItem = new StringBuilder(gradableItem.getTitle());
          }
          LogServiceFactory.getInstance().logError("Error occured while processing upload ", e);
        }
      }
      else
      {
        if (errorItem != null)
        {
          errorItem.append(',').append(gradableItem.getTitle());
        }
        else
        {
          errorItem = new StringBuilder(gradableItem.getTitle());
        }
      }
      
    }


    // "savedItemsIds" holds a list of id strings, or "" when nothing was saved, so readers must
    // handle both types.
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("newItem", newItem == null ? "" : newItem.toString());
    map.put("titleMod", titleMod == null ? "" : titleMod.toString());
    map.put("gradeUpdate", gradeupdate);
    map.put("errorItem", errorItem == null ? "" : errorItem.toString());
    map.put("savedItemsIds", savedItems == null ? "" : savedItems);

    return map;
  }

  /**
   * Imports item grades. {@code gradeChangeSet} is populated with changed grades, if it is provided.
   *
   * @param gradeChangeSet change-grade collector, allowed to be {@code null}
   * @param gradeMgr grade manager
   * @param attemptMgr attempt manager
   * @param csvItem grades information
   * @param item grade column
   * @param isUltra flag indicating an Ultra course
   * @return number of grade updates
   * @throws BbSecurityException when security check fails
   */
  private int importItemGrades(Set<SimpleGradeInfo> gradeChangeSet,
                               GradeManager gradeMgr,
                               AttemptManager attemptMgr,
                               CsvGradableItem csvItem,
                               GradableItem item, boolean isUltra) throws BbSecurityException
  {
    // Writes every CSV grade that has a score or text. The path depends on the column's
    // null-handling rule, the override flag, which comments are present, and on Ultra external
    // columns. Returns how many grades were handled; grades skipped by a null-handling rule are
    // not counted.
    int gradeUpdated = 0;
    for (CsvGrade grade : csvItem.getGrades())
    {
      if ((grade.getAttemptScoreBigDecimal() != null) || (grade.getTextInput() != null))
      {
        // The score is the CSV number when present. Otherwise, for a TEXT schema, the text is
        // parsed as a number, and for other schemas it stays zero. For example, "85" under a text
        // schema gives 85, "A" gives null, and "A" under a score schema gives 0.
        BigDecimal scoreBD = BigDecimal.ZERO;
        GradingSchema gradingSchema = item.getGradingSchema();

        if (grade.getAttemptScoreBigDecimal() != null)
        {
          scoreBD = grade.getAttemptScoreBigDecimal();
        }
        else if ((gradingSchema != null) && BaseGradingSchema.Type.TEXT.equals(gradingSchema.getScaleType()))
        {
          try
          {
            scoreBD = new BigDecimal(grade.getTextInput());
          }catch(NumberFormatException e){
            scoreBD = null;
          }
        }

        Id gradeDetailId = null;

        // Grades that are null but have attempts are handled by the column's rule unless it is
        // OVERRIDE. NEEDS_GRADING and DELETE call clearAll with false and true respectively; any
        // other rule skips the grade without counting it.
        if (grade.isNullWithAttempts() && !CsvGradableItem.NullHandlingRule.OVERRIDE.equals(csvItem.getNullHandlingRule()))
        {
          switch (csvItem.getNullHandlingRule())
          {
            case NEEDS_GRADING:
              gradeMgr.clearAll(false, grade.getCourseUserId(), item.getId(), true);
              break;

            case DELETE:
              gradeMgr.clearAll(true, grade.getCourseUserId(), item.getId(), true);
              break;

            default:
              continue;
          }
        }
        else if (!grade.isDoOverride())
        {
          AttemptDetail attemptDetail = attemptMgr.toAttemptDetail(
              grade.getCourseUserId(),
              item.getId(),
              grade.getAttemptId(),
              scoreBD,
              grade.getTextInput(),
              grade.getInstructorComments(),
              grade.getStudentFeedbackComment());

          // Ultra attempts are left as needing grading, while other courses mark them completed.
          // The comment flags passed below are true only for non-empty comments.
          AttemptStatus status = isUltra ? AttemptStatus.NEEDS_GRADING : AttemptStatus.COMPLETED;
          attemptDetail.setStatus(status);

          attemptMgr.updateAttemptGrade(
              attemptDetail,
              grade.getCourseUserId(),
              item.getId(),
              (CoreGradedRubricRequest)null,
              false,
              !StringUtil.isEmptyEx(grade.getInstructorComments()),
              !StringUtil.isEmptyEx(grade.getStudentFeedbackComment()));
        }
        else if (grade.getInstructorComments() != null && grade.getStudentFeedbackComment() != null)
        {
          gradeDetailId = gradeMgr.updateOverride(
              grade.getCourseUserId(),
              item.getId(),
              scoreBD,
              grade.getTextInput(),
              grade.getInstructorComments(),
              grade.getStudentFeedbackComment(),
              true, !isUltra);
        }
        else if (grade.getInstructorComments() != null)
        {
          gradeDetailId = gradeMgr.updateOverride(
              grade.getCourseUserId(),
              item.getId(),
              scoreBD,
              grade.getTextInput(),
              grade.getInstructorComments(),
              false, true, !isUltra);
        }
        else if (grade.getStudentFeedbackComment() != null)
        {
          gradeDetailId = gradeMgr.updateOverride(
              grade.getCourseUserId(),
              item.getId(),
              scoreBD,
              grade.getTextInput(),
              grade.getStudentFeedbackComment(),
              true, true, !isUltra);
        }
        else if(item.isCalculated() && item.getIsExternalGrade() && isUltra)
        {
          // External grade column: set the performance code, remove the grade detail, or store the value as a grade.

          if(grade.getPerfCodeId()!= null)
          {
            // Found a performance code for a grade, so first create or get the grade id and then add perf code to that gradeDetail
            Id gradeId = gradeMgr.getOrCreateGradeId(grade.getCourseUserId(), item.getId());
            // Creates or fetches the grade for this student and column, then stores the
            // performance code on its detail through the detail-based override.
            GradeDetail gd = gradeMgr.getGradeDetailById(gradeId);
            gd.setPerfCodeId(grade.getPerfCodeId());
            gradeMgr.updateOverride(gd, gd.isExempt(), false, false, false);
          }
          else if("-".equals(grade.getTextInput()))
          {
            // '-' means the grade detail, together with its perf code, is removed
            GradeDetail gd= _gradeDetailDAO.getGradeDetail(item.getId(), grade.getCourseUserId());
            // The "-" text deletes the student's existing grade detail on this column, if there is
            // one, and produces no change record.
            if(gd!=null)
              GradeDetailDAO.get().deleteById(gd.getId());
          }
          else
          {
            // Otherwise the value is treated as a normal grade.
            gradeDetailId = gradeMgr.updateOverride(
                grade.getCourseUserId(),
                item.getId(),
                scoreBD,
                grade.getTextInput(),
                true);
          }

        }
        else
        {
          gradeDetailId = gradeMgr.updateOverride(
              grade.getCourseUserId(),
              item.getId(),
              scoreBD,
              grade.getTextInput(),
              !isUltra);
        }

        // Counts every grade that got here, including deletions and performance-code updates.
        gradeUpdated++;

        // Only the override paths return a grade detail id, so attempt updates, clears and
        // performance-code changes never reach the change set.
        if (gradeDetailId != null && grade.getCourseUserId() != null && item.getId() != null)
        {
          SimpleGradeInfo gradeInfo = new SimpleGradeInfo(item.getId(), gradeDetailId, grade.getCourseUserId());

          if (gradeChangeSet != null)
          {
            gradeChangeSet.add(gradeInfo);
          }
        }

      }
    }

    return gradeUpdated;
  }

  /**
   * Picks a tabular schema when any grade's text fails to parse as a number in the current locale,
   * otherwise a score schema. Scanning stops at the first failure. If the course has no schema of
   * that type, null is returned and the item keeps its earlier schema.
   */
  private GradingSchema determineNewItemSchema(CsvGradableItem csvItem, Id courseId) throws BbSecurityException
  {
    GradebookManager _gbMgr = GradebookManagerFactory.getInstance();
    List<GradingSchema> schemas = _gbMgr.getGradingSchemas(courseId);
    boolean isContainLetter = false;
    for (CsvGrade grade : csvItem.getGrades())
    {
      // can we parse a number from what we've been given
      try
      {
        LocaleManagerFactory.getInstance().getLocale().parseNumberAsBigDecimal(grade.getTextInput());
      }
      catch (NumberFormatException e)
      {
        isContainLetter = true;
        break;
      }
    }
    // If it's a letter we should pick a tabular schema
    return isContainLetter ? getGradingSchemaByType(schemas, BaseGradingSchema.Type.TABULAR)
        : getGradingSchemaByType(schemas, BaseGradingSchema.Type.SCORE);
  }

  private GradingSchema getGradingSchemaByType(List<GradingSchema> schemas, BaseGradingSchema.Type type)
  {
    // Returns the first schema of the type in list order, or null when none matches.
    for (GradingSchema schema : schemas)
    {
      if (schema.getScaleType().equals(type))
      {
        return schema;
      }
    }

    return null;
  }

  @Override
  public void persist(GradebookType category) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // Saving a category needs full gradebook access.
    GradebookTypeDAO.get().persist(category);
  }

  @Override
  public GradebookSettings getGradebookSettings(Id courseId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewGradebookMetadata(_securityCheck);
    // Reading settings needs only metadata view rights, which is why the loaders can pass this
    // method to BookData as a supplier.
    return _gradebookSettingsDAO.getSettingsForCourse(courseId);
  }

  @Override
  public void updateNumFrozenColumnsSetting(Id courseId, int numFrozenColumns) throws BbSecurityException
  {
    // updating the gradebook setting requires full gradebook access.
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // Only the frozen-column count is written; other settings are left as they are.
    _gradebookSettingsDAO.updateNumFrozenColumnsSetting(courseId, numFrozenColumns);
  }

  @Override
  public List<GroupView> getGroups(Id courseId, boolean includeMemberships)
  {
    // Both branches list the course's groups; only the first also loads their members.
    if (includeMemberships)
    {
      return _groupDAO.getGroupsByCourseWithMembers(courseId);
    }
    else
    {
      return _groupDAO.getGroupsByCourse(courseId);
    }

  }

  /**
   * Get Map with Course Information for Reports
   */
  @Override
  public Map<String, Object> getInfoForReport(Id courseId, boolean isOrg) throws BbSecurityException
  {
    // Report data: the institution name, teaching-role users grouped by organization or course
    // role name, and the course's groups. Users with an empty role name are left out, and the
    // group entry is added only when at least one group exists.
    GradebookSecurityUtil.checkCanViewGradebook(_securityCheck);
    Map<String, Object> map = new HashMap<String, Object>();

    // Teaching Roles
    map.put("insName", _memberDAO.getInsName());
    List<CourseUserInformation> lst = _memberDAO.getTeachingRoleList(courseId);
    HashMap<String, List<CourseUserInformation>> teachingCourseRoles = new HashMap<String, List<CourseUserInformation>>();
    for (CourseUserInformation user : lst)
    {
      String roleName;

      if (isOrg)
        roleName = user.getOrgRoleName();
      else
        roleName = user.getCourseRoleName();

      if (StringUtil.notEmpty(roleName))
      {
        if (!teachingCourseRoles.containsKey(roleName))
        {
          List<CourseUserInformation> users = new ArrayList<CourseUserInformation>();
          users.add(user);
          teachingCourseRoles.put(roleName, users);
        }
        else
        {
          teachingCourseRoles.get(roleName).add(user);
        }
      }
    }
    map.put("usersByTeachingRoleName", teachingCourseRoles);

    List<Group> groupList = GroupDAO.get().loadByCourseId(courseId, false);
    if (groupList != null && !groupList.isEmpty())
    {
      map.put("groupList", groupList);

    }
    return map;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleGradeAttemptNotification(Id gradeItemId, Id attemptId, Id courseUserId, boolean autoGrade)
  {
    AttemptDetail attempt = null;
    // An unset id or a failed load leaves the attempt null. The overload below then treats the
    // call as a grade-detail change, which fires only when a grade detail exists.
    if (attemptId != null && attemptId.getIsSet())
    {
      try
      {
        attempt = _attemptDAO.loadById(attemptId);
      }
      catch (PersistenceException pe)
      {
        LogServiceFactory.getInstance().log(
            "Error finding attempt with id:  " + attemptId.toExternalString() + ". Exception: " + pe.getMessage(), LogService.Verbosity.ERROR);
      }
    }

    handleGradeAttemptNotification(gradeItemId, attempt, courseUserId, autoGrade);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleGradeSubmissionAttemptNotification(Id gradeItemId, SubmissionAttempt attempt, Id courseUserId, boolean autoGrade)
  {
    // Group attempts raise a group event. Every other submission attempt is handled as an
    // individual attempt.
    if (!attempt.isTheActualGroupAttempt())
    {
      handleGradeAttemptNotification(gradeItemId, (AttemptDetail) attempt, courseUserId, autoGrade);
    }
    else
    {
      GradeEventManager.Factory.getInstance().registerGroupGradeAttemptChanged((GroupAttempt) attempt);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleGradeAttemptNotification(Id gradeItemId, AttemptDetail attempt, Id courseUserId, boolean autoGrade)
  {
    try
    {
      // With an attempt, an attempt-changed event is registered, with the membership loaded only
      // when its id is set. Without an attempt but with an existing grade, the grade-detail
      // notification runs instead. Otherwise nothing happens and persistence errors are only
      // logged.
      GradeDetail grade = _gradeDetailDAO.getGradeDetail(gradeItemId, courseUserId);

      GradableItem gradableItem = _gradableItemDAO.loadById(gradeItemId);
      if (gradableItem != null && attempt != null)
      {
        CourseMembership courseUser = null;
        if (courseUserId != null && courseUserId.getIsSet())
        {
          courseUser = CourseMembershipDbLoader.Default.getInstance().loadById(courseUserId);
        }
        GradeEventManager.Factory.getInstance().registerGradeAttemptChanged(gradableItem, attempt, courseUser, grade, autoGrade);
      }
      else if (attempt == null && grade != null)
      {
        // If the passed in attempt is null, then
        // handle a different notification type for a grade detail with no attempt
        handleGradeDetailNotification(gradableItem, grade, courseUserId);
      }
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().log("Error handling Grade Attempt notification for grade column id:  "
            + (null == gradeItemId ? "null" : gradeItemId.toExternalString())
            + ", and course user: " + (null == courseUserId ? "null" : courseUserId.toExternalString())
            + ", and attempt id: " + (null == attempt ? "null" : attempt.getId().toExternalString())
            + ". Exception: " + pe.getMessage(),
          LogService.Verbosity.ERROR);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleClearAttemptNotification(Id gradeItemId, Id attemptId, Id courseUserId)
  {
    try
    {
      // The grade detail is what finds the remaining attempts. A lookup failure counts as no
      // remaining attempts, and the cleared event is registered either way.
      GradeDetail grade = _gradeDetailDAO.getGradeDetail(gradeItemId, courseUserId);

      GradableItem gradableItem = _gradableItemDAO.loadById(gradeItemId);
      if (gradableItem != null && Id.isValid(attemptId))
      {
        CourseMembership courseUser = null;
        boolean hasAttemptsRemaining = false;
        if (courseUserId != null && courseUserId.getIsSet())
        {
          courseUser = CourseMembershipDbLoader.Default.getInstance().loadById(courseUserId);
        }
        try
        {
          List<AttemptDetail> attemptsRemaining = _attemptDAO.getAttemptsOrderedByDate(grade.getId());
          hasAttemptsRemaining = attemptsRemaining != null && attemptsRemaining.size() > 0;
        }
        catch (PersistenceRuntimeException pre)
        {
          hasAttemptsRemaining = false;
        }

        GradeEventManager.Factory.getInstance().registerAttemptCleared(gradableItem, attemptId, courseUser, hasAttemptsRemaining);
      }
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().log(
          "Error handling Grade Attempt notification for grade column id:  " + gradeItemId.toExternalString()
            + ", and course user: " + courseUserId.toExternalString()
            + ", and attempt id: " + attemptId.toExternalString()
            + ". Exception: " + pe.getMessage(),
          LogService.Verbosity.ERROR);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleGradeDetailNotification(Id gradeItemId, Id gradeDetailId, Id courseUserId)
  {
    try
    {
      // Loads the grade detail, then the column, before the private handler decides whether an
      // event is due. Load failures are logged, not thrown.
      GradeDetail gradeDetail = _gradeDetailDAO.loadById(gradeDetailId);
      handleGradeDetailNotification(gradeItemId, gradeDetail, courseUserId);
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().log(
          "Error handling Grade Detailed notification for grade column id:  " + gradeItemId.toExternalString()
            + ", and course user: " + courseUserId.toExternalString()
            + ", and grade detail id: " + gradeDetailId.toExternalString()
            + ". Exception: " + pe.getMessage(),
          LogService.Verbosity.ERROR);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleGradeDetailNotification(Id gradeItemId, GradeDetail gradeDetail, Id courseUserId)
  {
    try
    {
      GradableItem gradableItem = _gradableItemDAO.loadById(gradeItemId);
      handleGradeDetailNotification(gradableItem, gradeDetail, courseUserId);
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().log(
          "Error handling Grade Detailed notification for grade column id:  " + gradeItemId.toExternalString()
            + ", and course user: " + courseUserId.toExternalString()
            + ", and grade detail id: " + gradeDetail.getId().toExternalString()
            + ". Exception: " + pe.getMessage(),
          LogService.Verbosity.ERROR);
    }
  }

  /**
   * Students who cannot see the column get no event, so hidden columns raise no grade-detail
   * notification.
   */
  private void handleGradeDetailNotification(GradableItem gradableItem, GradeDetail gradeDetail, Id courseUserId)
      throws KeyNotFoundException, PersistenceException
  {
    // Registers a grade detail changed event only when the column is visible to students.
    if (gradableItem != null && gradableItem.isVisibleToStudents())
    {
      CourseMembership courseUser = CourseMembershipDbLoader.Default.getInstance().loadById(courseUserId);
      GradeEventManager.Factory.getInstance().registerGradeDetailChanged(gradableItem, gradeDetail, courseUser);
    }
  }

  @Override
  public void handleGradeDetailsNotification(GradableItem gradableItem, List<GradeDetail> gradeDetails)
  {
    GradeEventManager.Factory.getInstance().registerGradeDetailsChanged(gradableItem, gradeDetails);
  }

  @Override
  public void handleGradeItemDeleteNotification(GradableItem gradeItem)
  {
    GradeEventManager.Factory.getInstance().registerGradeColumnRemoved(gradeItem);
  }

  @Override
  public void handleClearAttemptGradeNotification(Id gradeItemId, Id attemptDetailId, Id courseUserId)
  {
    try
    {
      // An event is registered only when the column loads and both the attempt id and the course
      // user id are valid.
      GradableItem gradableItem = _gradableItemDAO.loadById(gradeItemId);
      if (gradableItem != null && Id.isValid(attemptDetailId) && Id.isValid(courseUserId))
      {
        CourseMembership courseUser = CourseMembershipDbLoader.Default.getInstance().loadById(courseUserId);
        GradeDetail grade = _gradeDetailDAO.getGradeDetail(gradeItemId, courseUserId);
        GradeEventManager.Factory.getInstance().registerGradeAttemptCleared(gradableItem, attemptDetailId, grade.getId(), courseUser);
      }
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().log(
          "Error handling Clear Attempt Grade notification for grade column id:  " + gradeItemId.toExternalString()
            + ", and course user: " + courseUserId.toExternalString()
            + ", and attempt id: " + attemptDetailId.toExternalString()
            + ". Exception: " + pe.getMessage(),
          LogService.Verbosity.ERROR);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deanonymizeItemIfReleasable(Id itemId, boolean performInNewThread)
  {
    // Wraps every failure, after logging it with the item id, in a GradebookException.
    try
    {
      GradableItem item = _gradableItemDAO.loadById(itemId);
      deanonymizeItemIfReleasable(item, performInNewThread);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("deanonymizeItem.  itemId = " + itemId.toExternalString(), e);
      throw new GradebookException(e);
    }
  }

  @Override
  public void deanonymizeItemIfReleasable(GradableItem item, boolean performInNewThread)
      throws BbSecurityException
  {
    // The access check runs before the null test, so a denied caller fails even for a null item.
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    if (item == null)
    {
      return;
    }

    GradableItem gradableItem = item;
    Id itemId = item.getId();

    // Released only while the item is anonymous and the DAO reports it ready. In the background
    // branch the task pool does the work and this method returns before it finishes.
    if (item.isAnonymousGrading() && _gradableItemDAO.readyForAnonymousRelease(itemId))
    {

      if(performInNewThread)
      {
        LongRunningTaskThreadPoolService threadPool = LongRunningTaskThreadPoolServiceFactory.getInstance();
        threadPool.executeTask(new DeanonymizeItemIfReleasableThread(item), false);
      }
      else
      {
        deanonymizeItemIfReleasable(gradableItem);
      }
    }
  }

  /**
   * Clears the anonymous flag and release date and saves the item through a manager without
   * security checks. It then turns staged individual attempts, then staged group attempts, into
   * regular ones.
   */
  private void deanonymizeItemIfReleasable(GradableItem gradableItem) throws BbSecurityException
  {
    gradableItem.setAnonymousGrading(Boolean.FALSE);
    gradableItem.setAnonymousGradingReleaseDate(null);
    GradebookManager gradebookManager = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    gradebookManager.persistGradebookItem(gradableItem);
    deanonymizeAttempts(gradableItem.getId());
    deanonymizeGroupAttempts(gradableItem.getId());
  }

  /**
   * {@inheritDoc}
   *
   * @see blackboard.platform.gradebook2.GradebookManagerCore#deanonymizeItemAttemptsUnconditionally(Id)
   */
  @Override
  public void deanonymizeItemAttemptsUnconditionally(Id itemId) throws BbSecurityException
  {
    // Unlike the releasable path, this converts staged attempts without checking readiness and
    // leaves the item's anonymous settings unchanged.
    GradebookSecurityUtil.checkDeAnonymizeAccess(_securityCheck);
    deanonymizeAttempts(itemId);
    deanonymizeGroupAttempts(itemId);
  }

  /**
   * Turns each staged anonymous attempt of the item into a regular attempt, sends the attempt notification
   * and deletes the staging record.
   * @param itemId
   */
  private void deanonymizeAttempts(Id itemId)
  {
    // A null list means nothing is staged. Each staging record is deleted only after its attempt
    // was converted and notified. The first failure throws and stops the loop, leaving that record
    // and any later ones in place.
    List<AttemptStagedGrading> anonAttempts = _attemptStagedGradingDAO.loadByGradableItemId(itemId, true);
    if (null == anonAttempts)
    {
      return;
    }
    for (AttemptStagedGrading asg : anonAttempts)
    {
      try
      {
        // Make/persist the attempt
        AttemptDetail attempt = _attemptDAO.deanonymizeAttempt(asg);
        GradeDetail grade = _gradeDetailDAO.loadById(attempt.getGradeId());
        handleGradeAttemptNotification(itemId, attempt, grade.getCourseUserId(), false);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("deanonymizeAttempts.  itemId = " + itemId.toExternalString(), e);
        throw new GradebookException(e);
      }
      // delete the staging records
      GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().deleteStagedAttempt(asg.getId());
    }
  }

  /**
   * Turns each staged anonymous group attempt of the item into a regular group attempt and deletes the staging record.
   * @param itemId
   */
  private void deanonymizeGroupAttempts(Id itemId)
  {
    // Same order as for individual attempts, but no notification is sent for group attempts.
    List<GroupAttemptStagedGrading> anonGroupAttempts = _groupAttemptStagedGradingDAO.loadByGradableItemId(itemId, true);
    if (null == anonGroupAttempts)
    {
      return;
    }
    for(GroupAttemptStagedGrading gasg : anonGroupAttempts)
    {
      try
      {
        // Make/persist the attempt
        _groupAttemptDAO.deanonymizeGroupAttempt(gasg);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("deanonymizeGroupAttempts.  itemId = " + itemId.toExternalString(), e);
        throw new GradebookException(e);
      }
      // delete the staging records
      GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().deleteStagedAttempt(gasg.getId());
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see blackboard.platform.gradebook2.GradebookManagerCore#deanonymizeAllReleasableItems()
   */
  @Override
  public void deanonymizeAllReleasableItems()
  {
    // A failure on one item is logged and the loop moves on to the next item.
    for (Id itemId : GradableItemDAO.get().getAnonymousReleasable())
    {
      try
      {
        deanonymizeItemIfReleasable(itemId, false);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("deanonymizeAllReleasableItems ", e);
      }
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see blackboard.platform.gradebook2.GradebookManagerCore#canGraderViewOtherGrading(blackboard.platform.gradebook2.GradableItem, blackboard.persist.Id)
   */
  @Override
  public boolean canGraderViewOtherGrading(GradableItem gradableItem, Id graderUserId)
  {
    // A null or non-delegated item lets any grader see other grading. For delegated grading, the
    // grader's own entry decides; a grader not in the set falls back to the reconcile permission.
    if (null != gradableItem)
    {
      if (gradableItem.isDelegatedGrading())
      {
        Set<DelegatedGrader> dgSet = gradableItem.getDelegatedGraders();
        for (DelegatedGrader dg : dgSet)
        {
          if (dg.getUserId().equals(graderUserId))
          {
            return dg.isCanViewOthers();
          }
        }
        // else, fall through
        return GradebookSecurityUtil.userCanReconcileGrades(graderUserId, gradableItem);
      }
    }
    // else, true
    return true;
  }

  /**
   * Gets the status of the gradebook for "enable automatic zero".
   */
  @Override
  public Boolean getEnableAutomaticZero(Id courseId)
  {
    // Reads the flag straight from the DAO, with no security check.
    return _gradebookSettingsDAO.getEnableAutomaticZero(courseId);
  }

  /**
   * Sets the status of the gradebook for the "enable automatic zero" feature and notifies the registered
   * gradebook settings changed event handlers.
   */
  @Override
  public void setEnableAutomaticZero(Id courseId, Boolean enableAutomaticZero, boolean retainAutoZero) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // The setting is saved before handlers run. True calls automaticZeroEnabled. Any other value,
    // including null, calls automaticZeroDisabled unless retainAutoZero is set, in which case no
    // handler is called.
    _gradebookSettingsDAO.updateEnableAutomaticZero(courseId, enableAutomaticZero);

    Collection<GradebookSettingsChangedEventHandler> handlers = ExtensionRegistryFactory.getInstance().
      getExtensions("blackboard.platform.gradebookSettingsChangedEventHandler");
    for(GradebookSettingsChangedEventHandler handler : handlers)
    {
      try
      {
        if(Boolean.TRUE.equals(enableAutomaticZero))
        {
          handler.automaticZeroEnabled(courseId);
        }
        else if(!retainAutoZero)
        {
          handler.automaticZeroDisabled(courseId);
        }  
      } 
      catch(Throwable e)
      {
        // A failing handler is logged and the rest still run; checkForThreadDeath is called first
        // so thread death is not swallowed.
        ExceptionUtil.checkForThreadDeath(e);
        LogServiceFactory.getInstance().logError("Error occurred while handling automatic zero setting changed event", e);
      }
    }
  }

  /**
   * helper class to deanonymize an item in a new background thread
   */
  private class DeanonymizeItemIfReleasableThread implements Callable<Object>
  {
    /**
     * The item to release, captured when the task is created and used when the pool runs it.
     */
    private final GradableItem _gradableItem;

    public DeanonymizeItemIfReleasableThread(GradableItem gradableItem)
    {
      _gradableItem  = gradableItem;
    }

    @Override
    public Object call() throws Exception
    {
      // Runs on a pool thread, so the connection is reset before the item is persisted and its
      // attempts converted.
      ConnectionManager.getDefaultInstance().resetConnection();
      deanonymizeItemIfReleasable(_gradableItem);
      return null;
    }
  }
}
