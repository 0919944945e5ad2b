package blackboard.platform.gradebook2;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.platform.gradebook2.cumulative.BookDataForCumulativeGrading;
import blackboard.platform.gradebook2.cumulative.CyclicDependencyException;
import blackboard.platform.gradebook2.cumulative.ItemGrading;
import blackboard.platform.gradebook2.cumulative.OldGB1WeightedTotalTranslator;
import blackboard.platform.gradebook2.cumulative.Result;
import blackboard.platform.gradebook2.impl.AttemptStagedGradingDAO;
import blackboard.platform.gradebook2.impl.CachedItemStat;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.GradeFormat;

import com.google.common.base.Functions;
import com.google.common.base.Suppliers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Main container object for gradebook data.
 */
public class BookData implements BookDataForCumulativeGrading
{

  /** Fake student id with an artificially high key, used when computing the max points possible of calculated columns. */
  private final static Id  FAKED_STUDENT_FOR_MAX_POINTS;

  /**
   * The fake student's key is Integer.MAX_VALUE, so it is kept apart from the students in the real
   * score maps. Setup failures are rethrown unchecked, because a static initializer cannot throw
   * checked exceptions.
   */
  static
  {
    try
    {
      FAKED_STUDENT_FOR_MAX_POINTS = Id.generateId(CourseUserInformation.DATA_TYPE, Integer.MAX_VALUE);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }


  private final boolean _itemsOrdered = false;

  /**
   * The gradebook book (course id) this data is for.
   */
  private final Id _bookId;

  /**
   * Version of the book.
   */
  private long _version;

  /**
   * When false, this bookData object does NOT come with all grades. This flag is used as an indicator for our client code to do the grades writting job accordingly.
   */
  private boolean _containsAllGrades = true;

  /**
   * Flag for whether or not to fill in the calculateReadyToPostGrade on the attempt.
   */
  private boolean _calculateReadyToPostGrade = false;

  /**
   * A map of attempt ids and their status.
   */
  private Map<Id, AttemptStatus> _attemptStatus = null;

  /**
   * Indicates per column if pre-commit reconcile grades worker needs to track the old grade data.
   */
  private Map<Id, Boolean> _needsReconcile = null;

  /**
   * Indicates which sub attempts need reconcile.
   */
  private Map<Id, Id> _attemptNeedsReconcile = null;

  /**
   * A map of attempt ids and their matching group member views.
   */
  private Map<Id, List<GroupMembershipView>> _groupMemberships = null;

  /**
   * Those Maps are built on-demand. They are actually a 'view' of _courseUserInformation, the gradable items and _gradeWithAttemptScore.
   */
  private Map<Id, List<GradeWithAttemptScore>> _gradesByItemId;
  private Map<Id, CourseUserInformation> _courseUserInformationMap;
  private Map<Id, List<Id>> _itemIdsByCategoryIdMap;
  private Map<Id, GradableItem> _itemsByIdMap;
  private Map<Id, CachedItemStat> _itemStatsMap;
  private Map<Id, Map<Id, GradeWithAttemptScore>> _scoreByStudentAndItemMap;

  /**
   * map by student and item for the count of ungraded items for calculated columns
   */
  private Map<Id, Map<Id, Integer>> _ungradedItemCountByStudentAndItemMap;

  /**
   * List gradable items supplier
   */
  private Supplier<List<GradableItem>> _gradableItemsSupplier = () -> null;
  /**
   * List cumulative grading formulas supplier
   */
  private Supplier<List<CumulativeGradingFormula>> _formulasSupplier = () -> null;

  private List<CourseUserInformation> _courseUserInformation;
  private List<Id> _hiddenStudentIds;
  private List<GradeWithAttemptScore> _gradeWithAttemptScore;
  private List<GradingSchema> _gradingSchemas;
  private List<GradebookType> _gradebookTypeLst;

  private List<GradebookStudentInfoLayout> _studentInfoLayout;
  private List<GradingPeriod> _gradingPeriods;
  private List<GradebookCustomView> _customViews;
  private List<Id> _customViewIds;

  private Collection<CachedItemStat> _itemStats;

  /**
   * List of Id of cumulative grading item that have a cyclic dependency
   */
  private Set<Id> _corruptedCumulativeItems;


  private Collection<GradeWithAttemptScore> _computedGrades;

  private boolean _userTSandHashInitialized = false;

  /**
   * The latest modification time among all course users
   */
  private Date _lastUserModificationDate;

  /**
   * The hash of all course user ids
   */
  private long _allUsersHash;

  /** supplier of the {@link GridColorScheme} for this course */
  private Supplier<GridColorScheme> _gridColorScheme = () -> null;

  /** Supplier of the {@link GradebookSettings} of this course */
  private Supplier<GradebookSettings> _gradebookSettings = () -> null;

  /** Prepares the GradeableItem objects in gradableItemsSupplier with additional information before sending them
   * out of this BookData instance
   */
  private Consumer<GradableItem> _gradableItemPreparer = col -> { };


  public BookData(Id bookId)
  {
    _bookId = bookId;
  }

  public void setCourseUserInformation(final CourseUserInformation courseUserInformation)
  {
    _courseUserInformation = new ArrayList<>();
    _courseUserInformation.add(courseUserInformation);
  }

  public void setCourseUserInformation(final Id courseMemberId)
  {
    // this is to get the course user information not the membership
    setCourseUserInformation(new CourseUserInformation(courseMemberId));
  }

  public void setCourseUserInformation(final List<CourseUserInformation> courseUserInformation)
  {
    _courseUserInformation = courseUserInformation;
  }

  public void setGradableItems(final List<GradableItem> gradableItems)
  {
    // Each call to getGradableItems runs the preparer over every item again, so the preparer must
    // give the same result when it is applied more than once.
    _gradableItemsSupplier = () ->
    {
      gradableItems.forEach(_gradableItemPreparer);
      return gradableItems;
    };
  }
  public void setGradableItems(final Supplier<List<GradableItem>> gradableItemsSupplier)
  {
    _gradableItemsSupplier = gradableItemsSupplier;
  }

  public void setGradeWithAttemptScore(final List<GradeWithAttemptScore> gradeWithAttemptScore)
  {
    // need to invalidate the lazy maps built from the grades
    _gradesByItemId = null;
    _scoreByStudentAndItemMap = null;
    _gradeWithAttemptScore = gradeWithAttemptScore;
    // Statuses set earlier through setAttemptStatus are copied onto the new grades; the call does
    // nothing when either the grades or the status map is empty.
    updateGradeAttemptStatuses();
    // Items are looked up by id so each grade gets its item object; a grade whose item id is not
    // in the list gets null. Collectors.toMap throws on two items with the same id, and a null
    // item list is treated as empty.
    Map<Id, GradableItem> items = Optional.ofNullable(getGradableItems()).orElse(Collections.emptyList()).stream().collect(Collectors.toMap(GradableItem::getId, Functions.identity()));
    _gradeWithAttemptScore.stream().forEach(o -> o.setGradableItem(items.get(o.getGradableItemId())));
  }

  /**
   * Retrieves the gradeDetail for modified grades
   */
  public List<GradeDetail> getGradeDetail()
  {
    List<Id> gradeIds = getGradeWithAttemptScore().stream()
                                                  .map(GradeWithAttemptScore::getId)
                                                  .filter(Objects::nonNull)
                                                  .map(ExceptionUtil.uncheckedMapper(id -> Id.generateId(GradeDetail.DATA_TYPE, id.getExternalString())))
                                                  .collect(Collectors.toList());
    return GradeDetailDAO.get().loadByIds(gradeIds);
  }

  public void setVersion(final long version)
  {
    this._version = version;
  }

  public Id getBookId()
  {
    return _bookId;
  }

  public List<CourseUserInformation> getCourseUserInformation()
  {
    return _courseUserInformation;
  }

  public CourseUserInformation getCourseUserInformation(final Id studentId)
  {
    if (_courseUserInformationMap == null)
    {
      Map<Id, CourseUserInformation> courseUserInformationMap = new HashMap<>();
      for (CourseUserInformation user : _courseUserInformation)
      {
        courseUserInformationMap.put(user.getId(), user);
      }
      _courseUserInformationMap = courseUserInformationMap;
    }
    return _courseUserInformationMap.get(studentId);
  }

  @Override
  public List<GradableItem> getGradableItems()
  {
    return _gradableItemsSupplier.get();
  }

  public List<GradeWithAttemptScore> getGradeWithAttemptScore()
  {
    return _gradeWithAttemptScore;
  }

  public long getVersion()
  {
    return _version;
  }

  public List<GradingSchema> getGradingSchemas()
  {
    return _gradingSchemas;
  }

  public void setGradingSchemas(final List<GradingSchema> gradingSchemas)
  {
    this._gradingSchemas = gradingSchemas;
  }

  public Map<Id, Map<Id, Integer>> getUngradedItemCountByStudentAndItemMap()
  {
    return _ungradedItemCountByStudentAndItemMap;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("[bookID(CourseId):").append(_bookId.getExternalString()).append("]");
    sb.append("[version:").append(_version).append("]");
    sb.append("[gradableItems:").append(getGradableItems()).append("]");
    sb.append("[courseUserInfo:").append(_courseUserInformation).append("]");
    sb.append("[gradeWithAttemptScore:").append(_gradeWithAttemptScore).append("]");
    return sb.toString();
  }

  public List<GradebookType> getGradebookTypes()
  {
    return _gradebookTypeLst;
  }

  public GradebookType getGradebookType(final Id id)
  {
    if (_gradebookTypeLst == null) { return null; }
    for (GradebookType cat : _gradebookTypeLst)
    {
      if (cat.getId().equals(id)) { return cat; }
    }
    return null;
  }

  public void setGradebookTypes(final List<GradebookType> gradebookTypeLst)
  {
    this._gradebookTypeLst = gradebookTypeLst;
  }

  public Map<Id, AttemptStatus> getAttemptStatus()
  {
    return _attemptStatus;
  }

  public void setAttemptStatus(final Map<Id, AttemptStatus> attemptStatus)
  {
    _attemptStatus = attemptStatus;

    // we need to update all grades to have the proper AttemptStatus value
    updateGradeAttemptStatuses();
  }

  /**
   * For each grades, make sure we set the proper value.
   */
  private void updateGradeAttemptStatuses()
  {
    if (CollectionUtils.isNotEmpty(_gradeWithAttemptScore) && MapUtils.isNotEmpty(_attemptStatus))
    {
      for (GradeWithAttemptScore grade : _gradeWithAttemptScore)
      {
        if (_attemptStatus.containsKey(grade.getId()))
          grade.setGradeAttemptStatus(_attemptStatus.get(grade.getId()));
      }
    }
  }

  public void setContainsAllGrades(final boolean containsAllGrade)
  {
    this._containsAllGrades = containsAllGrade;
  }

  public boolean isContainsAllGrades()
  {
    return _containsAllGrades;
  }

  public void addParentReferences()
  {
    Map<Id, GradingSchema> schemaMap = getSchemaMap();
    Map<Id, GradableItem> itemMap = getItemMap(schemaMap);
    if (_gradeWithAttemptScore != null)
    {
      for (GradeWithAttemptScore score : _gradeWithAttemptScore)
      {
        score.setGradableItem(itemMap.get(score.getGradableItemId()));
      }
    }
  }

  private Map<Id, GradingSchema> getSchemaMap()
  {
    Map<Id, GradingSchema> map = new HashMap<>();
    if (_gradingSchemas != null)
    {
      for (GradingSchema schema : _gradingSchemas)
      {
        map.put(schema.getId(), schema);
      }
    }
    return map;
  }

  private Map<Id, GradableItem> getItemMap(final Map<Id, GradingSchema> schemaMap)
  {
    Map<Id, GradableItem> map = new HashMap<>();
    for (GradableItem item : getGradableItems())
    {
      map.put(item.getId(), item);
      item.setGradingSchema(schemaMap.get(item.getGradingSchemaId()));
    }
    return map;
  }

  public List<Id> getHiddenStudentIds()
  {
    return _hiddenStudentIds;
  }

  public void setHiddenStudentIds(final List<Id> hiddenStudentIds)
  {
    this._hiddenStudentIds = hiddenStudentIds;
  }

  public List<GradingPeriod> getGradingPeriods()
  {
    return _gradingPeriods;
  }

  public GradingPeriod getGradingPeriod(final Id id)
  {
    if (_gradingPeriods == null) { return null; }
    for (GradingPeriod gp : _gradingPeriods)
    {
      if (gp.getId().equals(id)) { return gp; }
    }
    return null;
  }

  public void setGradingPeriods(final List<GradingPeriod> gradingPeriods)
  {
    this._gradingPeriods = gradingPeriods;
  }

  public List<GradebookStudentInfoLayout> getStudentInfoLayout()
  {
    return _studentInfoLayout;
  }

  public void setStudentInfoLayout(final List<GradebookStudentInfoLayout> studentInfoLayout)
  {
    this._studentInfoLayout = studentInfoLayout;
  }

  public GradebookSettings getGradebookSettings()
  {
    return _gradebookSettings.get();
  }

  /**
   *  creates a memoized supplier of gradebook settings
   */
  public void setGradebookSettings(final GradebookSettings gradebookSettings)
  {
    overrideGradebookSettingsSupplier(() -> gradebookSettings);
  }

  /**
   * creates a memoized supplier of gradebook settings based on a given supplier
   */
  public void overrideGradebookSettingsSupplier(Supplier<GradebookSettings> gradebookSettings)
  {
    // The settings are memoized, so the wrapped supplier runs at most once and later reads return
    // the same object.
    _gradebookSettings = Suppliers.memoize(gradebookSettings::get);
    // The preparer is chained with andThen, so each call adds one more step. Each step reads the
    // current _gradebookSettings field, so it uses the latest supplier.
    _gradableItemPreparer = _gradableItemPreparer.andThen(col ->
                                                          {
                                                            // Only the column whose id equals the settings'
                                                            // public item id is marked as the external grade.
                                                            // This needs settings to be present when items are
                                                            // prepared.
                                                            col.setIsExternalGrade(Objects.equals(col.getId(), _gradebookSettings.get().getPublicItemId()));
                                                            if (col.getIsExternalGrade())
                                                            {
                                                              // the external grade column takes the public-forced setting
                                                              col.setIsPublicForced(_gradebookSettings.get()
                                                                                                      .isPublicForced());
                                                            }
                                                          });
  }

  @Override
  public void addCalculatedResult(Id studentId, Id itemId, Result result)
  {
    GradeWithAttemptScore computedScore = new GradeWithAttemptScore();
    computedScore.setId(null);
    computedScore.setBookPk1(_bookId);
    computedScore.setGradableItemId(itemId);
    computedScore.setCourseUserId(studentId);
    if (result != null)
    {
      if (!result.isNullScore())
      {
        computedScore.setManualGrade(result.getScoreString());
        computedScore.setManualScore(result.getScoreBigDecimal());
      }
      computedScore.setPointsPossible(result.getPointsPossibleBigDecimal());
      computedScore.setCorrupt(result.isCorrupt());
    }
    // The map is built from the grades on first use. Later calls update the cached map and the
    // list together, so the two stay in step without a rebuild.
    Map<Id, GradeWithAttemptScore> studentScores = getScoreByStudentAndItemMap().get(studentId);
    if (studentScores == null)
    {
      studentScores = new HashMap<>();
      getScoreByStudentAndItemMap().put(studentId, studentScores);
    }
    studentScores.put(itemId, computedScore);
    // This appends to the caller's grade list, so that list must be modifiable.
    _gradeWithAttemptScore.add(computedScore);
    // _computedGrades is non-null only after runCumulativeGrading has started, so results added
    // outside a run are not collected here.
    if (null != _computedGrades)
    {
      _computedGrades.add(computedScore);
    }
  }

  @Override
  public GradeWithAttemptScore get(Id studentId, Id itemId)
  {
    // If the student id is not the primary key then the map will always return null, so we have to adjust it here.
    studentId = CourseUserInformation.fixDataType(studentId);
    Map<Id, GradeWithAttemptScore> studentScores = getScoreByStudentAndItemMap().get(studentId);
    if (studentScores == null) { return null; }
    return studentScores.get(itemId);
  }

  @Override
  public Integer getUngradedItemCount(Id studentId, Id itemId)
  {
    // If the student id is not the primary key then the map will always return null, so we have to adjust it here.
    studentId = CourseUserInformation.fixDataType(studentId);
    if (_ungradedItemCountByStudentAndItemMap != null)
    {
      return _ungradedItemCountByStudentAndItemMap.get(studentId) != null ? _ungradedItemCountByStudentAndItemMap.get(studentId).get(
          itemId) : null;
    }
    return null;
  }

  @Override
  public Map<Id, GradeWithAttemptScore> getByStudent(final Id studentId)
  {
    // If the student id is not the primary key then the map will always return null, so we have to adjust it here
    Id correctId = CourseUserInformation.fixDataType(studentId);
    return getScoreByStudentAndItemMap().get(correctId);
  }

  @Override
  public List<Id> getCategoryGradeItems(final Id categoryId)
  {
    List<Id> ids = getItemIdsByCategoryIdMap().get(categoryId);
    if (ids == null) { return Collections.emptyList(); }
    return ids;
  }

  @Override
  public CumulativeGradingFormula getFormula(final Id itemId)
  {
    for (CumulativeGradingFormula formula : getCumulativeGradingFormulas())
    {
      if (formula.getItemId().equals(itemId))
      {
        return formula;
      }
    }
    return null;
  }

  @Override
  public GradableItem getItem(final Id id)
  {
    return getItemByIdMap().get(id);
  }



  @Override
  public void setFormulaFilterForCumulativeGrading(Predicate<CumulativeGradingFormula> filter)
  {
    _formulaFilter = _formulaFilter.and(filter);
  }

  @Override
  public BigDecimal computeCustomCumulativeGradingIfAbsent(String formula, Properties variables, BiFunction<String, Properties, BigDecimal> supplier)
  {
    // The cache exists only while runCumulativeGrading is running. Outside a run, every call
    // evaluates again.
    if (_resultCacheForCustomCumulativeGrading == null)
    {
      return supplier.apply(formula, variables);
    }
    else
    {
      // The key joins the formula text and the variables' string form with a separator. Two
      // evaluations share one cached result only when both strings match.
      return _resultCacheForCustomCumulativeGrading.computeIfAbsent(formula + "<!---->" + variables.toString(), k -> supplier.apply(formula, variables));
    }
  }

  /**
   * Each call to setFormulaFilterForCumulativeGrading ANDs in one more filter, so filters only
   * narrow the set and can never be removed.
   */
  Predicate<CumulativeGradingFormula> _formulaFilter = (f) -> true;

  private Map<String, BigDecimal> _resultCacheForCustomCumulativeGrading;


  @Override
  public void runCumulativeGrading()
  {
    _computedGrades = new ArrayList<>();
    // A trimmed book holds only some grades, so only the students who have a grade here are
    // evaluated, not the whole roster.
    List<CourseUserInformation> allUsers = !_containsAllGrades ? buildUserListFromGradesInBookData() : _courseUserInformation;
    if (_ungradedItemCountByStudentAndItemMap == null)
    {
      _ungradedItemCountByStudentAndItemMap = new HashMap<>();
    }
    try
    {
      // Cache custom cumulative grading results for the duration of this run.
      _resultCacheForCustomCumulativeGrading = new HashMap<>();

      getCumulativeGradingFormulas()
          .stream()
          .filter(_formulaFilter)
          .forEach(formula ->
                   {
                     try
                     {
                       ItemGrading grading = new ItemGrading(formula.getItemId());
                       // This is the set of items the calculated column depends on. It is used
                       // below to count that student's ungraded inputs.
                       Set<Id> calculatedItemIdSet = grading.getCumulativeItemIdSet(this, new HashSet<>());

                       for (blackboard.platform.gradebook2.CourseUserInformation user : allUsers)
                       {
                         // evaluate the calculated column, then record the count of its ungraded items
                         grading.evaluate(user.getId(), this, new HashSet<>());
                         Map<Id, Integer> itemIdUngradedCountMap = _ungradedItemCountByStudentAndItemMap.get(user.getId());
                         if (itemIdUngradedCountMap == null)
                         {
                           itemIdUngradedCountMap = new HashMap<>();
                           _ungradedItemCountByStudentAndItemMap.put(user.getId(), itemIdUngradedCountMap);
                         }
                         // The count uses the score map after evaluate has run for this user.
                         itemIdUngradedCountMap.put(grading.getItemId(), getUngradedItemCount(user.getId(), calculatedItemIdSet));
                       }
                     }
                     catch (CyclicDependencyException e)
                     {
                       // A formula with a dependency cycle is recorded and skipped. The other
                       // formulas are still evaluated.
                       if (_corruptedCumulativeItems == null)
                       {
                         _corruptedCumulativeItems = new HashSet<>();
                       }
                       _corruptedCumulativeItems.add(formula.getItemId());
                     }
                   });
    }
    finally
    {
      _resultCacheForCustomCumulativeGrading = null;
    }
  }

  /**
   * Null means the student has no grades at all. Otherwise, an item counts as ungraded when it has
   * no grade or a null grade. For example, 3 dependent items with one grade present gives 2.
   */
  private Integer getUngradedItemCount(Id studentId, Set<Id> itemIds)
  {
    if (studentId == null || itemIds == null) { return null; }
    // If the student id is not the primary key then the map will always return null, we have to adjust it here.
    studentId = CourseUserInformation.fixDataType(studentId);
    Map<Id, GradeWithAttemptScore> studentScores = getScoreByStudentAndItemMap().get(studentId);
    if (studentScores == null) { return null; }
    Integer count = 0;
    for (Id itemId : itemIds)
    {
      if (studentScores.get(itemId) == null || studentScores.get(itemId).isNullGrade())
      {
        count++;
      }
    }
    return count;
  }

  public Integer getItemCountOfCalculatedItem(Id itemId)
  {
    Set<Id> calculatedItemIdSet = null;
    try
    {
      ItemGrading grading = new ItemGrading(itemId);
      calculatedItemIdSet = grading.getCumulativeItemIdSet(this, new HashSet<>());
    }
    catch (CyclicDependencyException e)
    {
      if (_corruptedCumulativeItems == null)
      {
        _corruptedCumulativeItems = new HashSet<>();
      }
      _corruptedCumulativeItems.add(itemId);
    }
    // Null is returned when the item is part of a cycle, not zero.
    return calculatedItemIdSet != null ? calculatedItemIdSet.size() : null;
  }

  public List<CourseUserInformation> buildUserListFromGradesInBookData()
  {
    // build a distinct user list from grades in this bookdata.
    List<CourseUserInformation> allUsers = new ArrayList<>();
    Set<Long> alreadyIn = new HashSet<>();
    for (GradeWithAttemptScore grade : _gradeWithAttemptScore)
    {
      // This assumes every course user id is a PkId. The numeric key is used to remove duplicates.
      Long studentId = ((PkId) grade.getCourseUserId()).getKey();
      if (alreadyIn.add(studentId))
      {
        allUsers.add(new CourseUserInformation(grade.getCourseUserId()));
      }
    }
    return allUsers;
  }

  @Override
  public Collection<GradeWithAttemptScore> getComputedGrades()
  {
    return _computedGrades;
  }

  /**
   * Computing calculated columns max possible points consist of the following steps:
   * - Create a grade at max possible points for each scorable but not calculated column, for a fake student.
   * - Create a new BookData holding these grades, the formulas and the gradable items.
   * - Evaluate each formula for the fake student in the new BookData.
   * - The points possible of each result become the max points possible of the calculated column.
   */
  public void computeCalculatedColumnsMaxPointsPossible()
  {
    List<GradeWithAttemptScore> maxGrades = new ArrayList<>();
    for (GradableItem item : getGradableItems())
    {
      if (item.isScorable() && !item.isCalculated())
      {
        GradeWithAttemptScore grade = new GradeWithAttemptScore();
        grade.setCourseUserId(FAKED_STUDENT_FOR_MAX_POINTS);
        grade.setPointsPossible(item.getPointsBigDecimal());
        grade.setManualScore(item.getPointsBigDecimal());
        grade.setManualGrade(item.getPointsBigDecimal().toPlainString());
        grade.setGradableItemId(item.getId());
        grade.setGradableItem(item);
        maxGrades.add(grade);
      }
    }
    // A separate BookData holds only the fake student's full-points grades. Evaluating formulas
    // against it leaves this book's real grades and score maps unchanged.
    BookData bookData = new BookData(_bookId);
    bookData.setGradeWithAttemptScore(maxGrades);
    // The formula list and the item list are shared with this book, not copied.
    bookData.setCumulativeGradingFormulas(getCumulativeGradingFormulas());
    bookData.setGradableItems(getGradableItems());

    getCumulativeGradingFormulas()
      .stream()
      .filter(_formulaFilter)
      .forEach(formula ->
               {
                 try
                 {
                   ItemGrading grading = new ItemGrading(formula.getItemId());
                   Result result = grading.evaluate(FAKED_STUDENT_FOR_MAX_POINTS, bookData, new HashSet<>());
                   // A formula with no result keeps its current points.
                   if (null == result) { return; }
                   GradableItem calculatedItem = getItemByIdMap().get(formula.getItemId());
                   // A corrupt result sets the points to zero. Valid results are stored at scale
                   // 15 using the gradebook rounding mode.
                   calculatedItem.setPointsBigDecimal(null != result && !result.isCorrupt() ? result.getPointsPossibleBigDecimal().setScale(15, GradeFormat.ROUNDING_MODE) : BigDecimal.ZERO);
                 }
                 catch (CyclicDependencyException e)
                 {
                   if (_corruptedCumulativeItems == null)
                   {
                     _corruptedCumulativeItems = new HashSet<>();
                   }
                   _corruptedCumulativeItems.add(formula.getItemId());
                 }
                 catch (Exception e)
                 {
                   LogServiceFactory.getInstance().logError("could not compute max points for "+formula.getItemId(),e);
                 }
               });
  }

  private Map<Id, Map<Id, GradeWithAttemptScore>> getScoreByStudentAndItemMap()
  {
    if (_scoreByStudentAndItemMap != null) { return _scoreByStudentAndItemMap; }

    Map<Id, Map<Id, GradeWithAttemptScore>> map = new HashMap<>();
    // If two grades share a student and an item, the later one in the list wins.
    for (GradeWithAttemptScore score : _gradeWithAttemptScore)
    {
      Map<Id, GradeWithAttemptScore> studentMap = map.get(score.getCourseUserId());
      if (studentMap == null)
      {
        studentMap = new HashMap<>();
        map.put(score.getCourseUserId(), studentMap);
      }
      studentMap.put(score.getGradableItemId(), score);
    }
    _scoreByStudentAndItemMap = map;
    return _scoreByStudentAndItemMap;
  }

  private Map<Id, List<Id>> getItemIdsByCategoryIdMap()
  {
    if (_itemIdsByCategoryIdMap != null) { return _itemIdsByCategoryIdMap; }
    Map<Id, List<Id>> map = new HashMap<>();
    for (GradableItem item : getGradableItems())
    {
      List<Id> itemIds = map.get(item.getCategoryId());
      if (itemIds == null)
      {
        itemIds = new ArrayList<>();
        map.put(item.getCategoryId(), itemIds);
      }
      itemIds.add(item.getId());
    }
    _itemIdsByCategoryIdMap = map;
    return map;
  }

  private Map<Id, GradableItem> getItemByIdMap()
  {
    if (_itemsByIdMap != null) { return _itemsByIdMap; }

    Map<Id, GradableItem> map = new HashMap<>();
    for (GradableItem item : getGradableItems())
    {
      map.put(item.getId(), item);
    }
    _itemsByIdMap = map;
    return map;
  }


  /**
   * @return cumulative grading formulas
   */
  public List<CumulativeGradingFormula> getCumulativeGradingFormulas()
  {
    return _formulasSupplier.get();
  }

  public void setCumulativeGradingFormulas(List<CumulativeGradingFormula> formulas)
  {
    _formulasSupplier = () -> formulas;
  }

  /**
   * @param formulasSupplier - supplier of cumulative grading formulas
   */
  public void setCumulativeGradingFormulas(Supplier<List<CumulativeGradingFormula>> formulasSupplier)
  {
    _formulasSupplier = formulasSupplier;
  }

  public List<GradebookCustomView> getCustomViews()
  {
    return _customViews;
  }

  public void setCustomViews(final List<GradebookCustomView> customViews)
  {
    this._customViews = customViews;
  }

  public List<Id> getCustomViewIds()
  {
    return _customViewIds;
  }

  public void setCustomViewIds(final List<Id> customViewIds)
  {
    this._customViewIds = customViewIds;
  }

  /**
   * Set the supplier used to get the grid color scheme.
   *
   * @param colorScheme the supplier of the grid color scheme for this bookdata
   */
  public void overrideGridColorSchemeSupplier(Supplier<GridColorScheme> colorScheme)
  {
    _gridColorScheme = colorScheme;
  }

  /**
   * @return the effective GridColorScheme object for this gradebook bookdata
   */
  public GridColorScheme getGridColorScheme()
  {
    return _gridColorScheme.get();
  }

  /**
   * Orders the grades by student id, as some calculations on the bookData require.
   */
  public void orderGradesByStudentId()
  {
    // This sorts the caller's list in place, which requires Id to be Comparable.
    Collections.sort(_gradeWithAttemptScore, (o1, o2) -> o1.getCourseUserId().compareTo(o2.getCourseUserId()));
  }

  /**
   * Adds old GB1 total and weighted total formulas for calculated items that have no formula yet.
   */
  public void createGB1Formula()
  {
    for (GradableItem item : getGradableItems())
    {
      if (item.getCalculatedInd() != GradableItem.CalculationType.NON_CALCULATED && getFormula(item.getId()) == null)
      {
        // do we find a total column?
        if (item.getCalculatedInd() == GradableItem.CalculationType.TOTAL)
        {
          CumulativeGradingFormula total = OldGB1WeightedTotalTranslator.get().getTotal(item.getId());
          // The formula is added to the supplied list, so the supplier must return a mutable list
          // that it keeps returning. A supplier that rebuilds its list on each call would lose the
          // new formula.
          getCumulativeGradingFormulas().add(total);
        }
        else
        {
          // Any weight type other than CATEGORY falls through to item weighting.
          if (_gradebookSettings.get().getWeightType() == GradebookSettings.WeightType.CATEGORY)
          {
            CumulativeGradingFormula weighted = OldGB1WeightedTotalTranslator.get()
                                                                             .getCategoryWeighted(item.getId(),
                                                                                                  getGradebookTypes());
            getCumulativeGradingFormulas().add(weighted);
          }
          else
          { // Should be "GradebookSettings.WeightType.ITEM)"
            CumulativeGradingFormula weighted = OldGB1WeightedTotalTranslator.get()
                                                                             .getItemWeighted(item.getId(),
                                                                                              getGradableItems());
            getCumulativeGradingFormulas().add(weighted);
          }
        }
      }
    }
  }

  /**
   * Return list of cumulative grading Item ID that have a cyclic dependency
   * @return set of Item ID
   */
  public Set<Id> getCorruptedCumulativeItems()
  {
    if (_corruptedCumulativeItems == null)
    {
      return Collections.emptySet();
    }
    return _corruptedCumulativeItems;
  }

  public Map<Id, List<GroupMembershipView>> getGroupMemberships()
  {
    return _groupMemberships;
  }

  public void setGroupMemberships(Map<Id, List<GroupMembershipView>> groupMemberships)
  {
    this._groupMemberships = groupMemberships;
  }

  /**
   * Order the item by position. However since grading periods have their own positions, there is
   * a ordering both by the grading period position and the item position. Within
   * a Grading period, it is ordering by position. Items without a grading period go last.
   */
  public void orderItemByPosition()
  {
    for (GradableItem item : getGradableItems())
    {
      // set a high value to the initial grading period
      int offset = 100000;
      if (item.getGradingPeriodId() != null)
      {
        GradingPeriod gp = getGradingPeriod(item.getGradingPeriodId());
        if (gp != null)
          offset = gp.getPosition() * 2000;
      }
      // This changes the item's stored position permanently. Calling the method twice adds the
      // offset again.
      item.setPosition(offset + item.getPosition());
    }
    // Subtraction is safe here only while positions stay far from int overflow. The sort is in
    // place on the supplied list.
    Collections.sort(getGradableItems(), (o1, o2) -> (o1.getPosition() - o2.getPosition()));
  }

  /**
   * Retrieves the map of all grades by graded item (across all students).  This can be empty
   * for books with no grades
   *
   * @return the map
   */
  public Map<Id, List<GradeWithAttemptScore>> getGradesByItemId()
  {
    if (_gradesByItemId != null) { return _gradesByItemId; }

    Map<Id, List<GradeWithAttemptScore>> gradesByItemId = new HashMap<>();
    for (GradeWithAttemptScore grade : _gradeWithAttemptScore)
    {
      List<GradeWithAttemptScore> grades = gradesByItemId.get(grade.getGradableItemId());
      if (grades == null)
      {
        grades = new ArrayList<>();
        gradesByItemId.put(grade.getGradableItemId(), grades);
      }
      grades.add(grade);
    }
    _gradesByItemId = gradesByItemId;
    return gradesByItemId;
  }

  /**
   * Supplies prepared item stats; when not set they are computed from the grades
   *
   * @param itemStats
   */
  public void setItemStats(final Collection<CachedItemStat> itemStats)
  {
    _itemStats = itemStats;
  }

  public CachedItemStat getItemStats(final Id itemId)
  {
    if (_itemStatsMap == null)
    {
      _itemStatsMap = CachedItemStat.toItemStatsByItemId(getItemStats());
    }

    return _itemStatsMap.get(itemId);
  }

  /**
   * Retrieves the most recent modification time of the course users
   * @return the epoch date when the user information is missing from the bookdata
   */
  public Date getLastCourseUserUpdateDate()
  {
    // The epoch is returned when no users are set. This result is not cached, so it can change
    // once users are added.
    if (_courseUserInformation == null) { return new Date(0); } // we need to return something
    if (!_userTSandHashInitialized)
    {
      initUserHashAndLastActivityDate();
    }

    return _lastUserModificationDate;
  }

  /**
   * Gets a hash of the course user ids
   * @return the hash that is 0 when no user information is available
   */
  public long getAllUsersHash()
  {
    if (_courseUserInformation == null) { return 0L; } // we need to return something
    if (!_userTSandHashInitialized)
    {
      initUserHashAndLastActivityDate();
    }

    return _allUsersHash;
  }

  private void initUserHashAndLastActivityDate()
  {
    // iterate over all users to compute a hash code and get the max date
    Date currentMaxDate = new Date(0);

    long hash = 0;


    for (CourseUserInformation userInfo : _courseUserInformation)
    {
      // The sum depends only on which keys are present, not their order. The 100000 per user makes
      // the count of users affect the result. For example, keys 5 and 7 give 200012. Adding or
      // removing users after the first call is not seen, because the result is cached.
      hash = hash + 100000 + ((PkId) userInfo.getId()).getKey();

      // This assumes every user has a last modify time.
      if (currentMaxDate.getTime() < userInfo.getLastModifyTime().getTime())
      {
        currentMaxDate = userInfo.getLastModifyTime();
      }
    }

    _allUsersHash = hash;
    _lastUserModificationDate = currentMaxDate;
    _userTSandHashInitialized = true;
  }

  public Collection<CachedItemStat> getItemStats()
  {
    // return if prepared
    if (_itemStats != null) { return _itemStats; }

    // Stats read each grade's item to check anonymous grading, so parent references must be set
    // before the loop.
    addParentReferences();
    Collection<CachedItemStat> itemStats = new ArrayList<>();
    Calendar now = Calendar.getInstance();

    // create a stat for each item
    for (Map.Entry<Id, List<GradeWithAttemptScore>> entry : getGradesByItemId().entrySet())
    {
      if (entry.getValue().isEmpty()) { continue; }

      CachedItemStat stat = computeStats(getBookId(), entry.getKey(), now, entry.getValue());
      if (stat != null) { itemStats.add(stat); }
    }

    _itemStats = itemStats;
    return itemStats;
  }

  private CachedItemStat computeStats(final Id courseId, final Id itemId, final Calendar dateCreated, final List<GradeWithAttemptScore> grades)
  {
    BigDecimal sumBD = BigDecimal.ZERO;
    int count = 0;

    List<BigDecimal> scoresBD = new ArrayList<>();

    for (GradeWithAttemptScore grade : grades)
    {
      BigDecimal scoreValueBD = grade.getScoreValueBigDecimal();
      if (grade.getGradableItem().isAnonymousGrading())
      {
        // For anonymous-grading items, the staged anonymous score replaces the grade's score when
        // one exists. This does one database load per grade.
        AttemptStagedGrading stagedGrading = AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(grade.getAttemptId());
        if (stagedGrading != null)
        {
          scoreValueBD = stagedGrading.getScoreBigDecimal();
        }
      }

      // Exempt grades, grades without a score, grades without points possible, and zero points
      // possible are left out. This also keeps the division below from dividing by zero.
      if (grade.isExempted() || scoreValueBD == null || grade.getPointsPossibleBigDecimal() == null) { continue; }

      if (grade.getPointsPossibleBigDecimal().compareTo(BigDecimal.ZERO) == 0) { continue; }

      CourseUserInformation userInfo = getCourseUserInformation(grade.getCourseUserId());
      // Only available, known course users count.
      if (userInfo == null || !userInfo.isAvailable()) { continue; }


      GradableItem item = getItem(itemId);
      // Calculated columns are converted to percentages so that students with different points
      // possible are comparable. For example, 45 of 60 gives 75.000000000000000.
      if (item.isCalculated())
      {
        BigDecimal oneHundred = GradeFormat.ONE_HUNDRED;
        BigDecimal normalizedScoreTimesOneHundred = scoreValueBD.multiply(oneHundred);

        BigDecimal normalizedScoreBD = normalizedScoreTimesOneHundred.divide(grade.getPointsPossibleBigDecimal(),
                                                                             15,
                                                                             GradeFormat.ROUNDING_MODE);

        // Multiplying and then dividing by 100 at scale 15 leaves the value unchanged apart from
        // rescaling.
        BigDecimal roundedNormalizedScoreBD = normalizedScoreBD.multiply(oneHundred).divide(oneHundred,
                                                                                            15,
                                                                                            GradeFormat.ROUNDING_MODE);

        scoresBD.add(roundedNormalizedScoreBD);
        sumBD = sumBD.add(roundedNormalizedScoreBD);
      }
      else
      {
        sumBD = sumBD.add(scoreValueBD);
        scoresBD.add(scoreValueBD);
      }

      count++;
    }

    // An item whose grades are all filtered out gets no stat.
    if (count == 0) { return null; }
    CachedItemStat itemStat = new CachedItemStat();
    itemStat.setCourseId(courseId);
    itemStat.setGradableItemId(itemId);
    itemStat.setDateCreated(dateCreated);

    if (count == 1)
    {
      itemStat.setMean(sumBD);
      itemStat.setMedian(sumBD);
      return itemStat;
    }

    // compute the mean
    itemStat.setMean(sumBD.divide(BigDecimal.valueOf(count), GradeFormat.ROUNDING_MODE));

    // compute median
    Collections.sort(scoresBD);
    int midPoint = count / 2;
    // For example, 4 scores use the average of indexes 1 and 2, and 5 scores use index 2.
    if ((midPoint * 2) == count)
    {  // even, take average of middle values
      BigDecimal midpoint1Score = scoresBD.get(midPoint - 1);
      BigDecimal midpoint2Score = scoresBD.get(midPoint);
      BigDecimal medianValue = midpoint1Score.add(midpoint2Score).divide(BigDecimal.valueOf(2),
                                                                         15,
                                                                         GradeFormat.ROUNDING_MODE);
      itemStat.setMedian(medianValue);
    } // odd, take the middle
    else
    {
      BigDecimal medianScore = scoresBD.get(midPoint);
      itemStat.setMedian(medianScore);
    }

    return itemStat;
  }

  /**
   * Strips from this bookData all grades not changed since the given book version.
   *
   * @param bookVersion - the version of previous bookData transmitted to client side.
   */
  public void trimUnchangedGrades(final long bookVersion)
  {
    // Version 0 means the client has no earlier copy, so everything is kept. In that case the book
    // still counts as holding all grades.
    if (bookVersion == 0 || _gradeWithAttemptScore == null) return;

    Iterator<GradeWithAttemptScore> iter = _gradeWithAttemptScore.iterator();
    while (iter.hasNext())
    {
      GradeWithAttemptScore grade = iter.next();
      // remove grades whose version is not newer than the book version; grades with version zero are kept
      if (grade.getVersion() != 0 && grade.getVersion() <= bookVersion)
        iter.remove();
    }
    // Even if nothing was removed, the book is now marked partial, so cumulative grading uses only
    // the students in the grades.
    _containsAllGrades = false;
  }

  /**
   * When the course is a child course, maps the grades to the child course memberships
   * and removes the grades of students that are not in the child course.
   *
   * @param courseId - maybe this course is actually a child course
   */
  public void filterStudentsForChildCourse(Id courseId)
  {
    // if courseId isn't valid we can't really do anything with this
    if (!Id.isValid(courseId))
    {
      return;
    }
    try
    {
      // this data is only relevant if the course has a parent course
      try
      {
        // Courses without a parent course, and courses with no parent record at all, are left
        // unchanged.
        if (null == CourseCourseDbLoader.Default.getInstance().loadParent(courseId))
        {
          return;
        }
      }
      catch (KeyNotFoundException e)
      {
        return;
      }
      CourseMembershipDbLoaderEx cml = CourseMembershipDbLoaderEx.Default.getInstance();
      // retrieve the parent course membership -> child course membership mappings
      Map<CourseMembership, CourseMembership> crsMemIdMappings = cml.loadParentToChildStudentMembershipMap(courseId);
      // grades that don't belong to children will be added here to be removed
      List<GradeWithAttemptScore> toRemove = new ArrayList<>();
      // set this to true if we match a grade to a course membership
      boolean found = false;
      for (GradeWithAttemptScore grade : _gradeWithAttemptScore)
      {
        // first save the parent course membership
        Id parentCourseMemId = grade.getCourseUserId();
        // regenerate the id as a course membership id
        parentCourseMemId = Id.generateId(CourseMembership.DATA_TYPE, parentCourseMemId.getExternalString());
        // check if there is a child membership for the grade's parent membership
        for (Map.Entry<CourseMembership, CourseMembership> entry : crsMemIdMappings.entrySet())
        {
          // the entry key is the parent course membership, we should have a match
          if (parentCourseMemId.equals(entry.getKey().getId()))
          {
            // set the new ID - the child course membership
            grade.setCourseUserId(entry.getValue().getId());
            found = true;
            break;
          }
        }
        if (found)
        {
          // The flag is reset for the next grade.
          found = false;
        }
        else
        {
          // we didn't find it so we should remove the grade
          toRemove.add(grade);
        }
      }
      // remove all the grades that don't belong to children
      for (GradeWithAttemptScore grade : toRemove)
      {
        // Removals happen after the loop, so the list is never changed while it is being iterated.
        _gradeWithAttemptScore.remove(grade);
      }
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Map<Id, Boolean> getNeedsReconcile()
  {
    return _needsReconcile;
  }

  public void setNeedsReconcile(Map<Id, Boolean> needsReconcile)
  {
    this._needsReconcile = needsReconcile;
  }

  public Map<Id, Id> getAttemptNeedsReconcile()
  {
    return _attemptNeedsReconcile;
  }

  public void setAttemptNeedsReconcile(Map<Id, Id> attemptNeedsReconcile)
  {
    this._attemptNeedsReconcile = attemptNeedsReconcile;
  }

  @Override
  public boolean isCalculateReadyToPostGrade()
  {
    return _calculateReadyToPostGrade;
  }

  public void setCalculateReadyToPostGrade(boolean calculateReadyToPostGrade)
  {
    _calculateReadyToPostGrade = calculateReadyToPostGrade;
  }

}
