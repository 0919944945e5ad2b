package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.db.BbDatabase;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.CountMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMapDelegate;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.performancecode.PerformanceCode;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Data access for grades with their attempt scores
 *
 */
public class GradeDAO extends SimpleDAO<GradeWithAttemptScore>
{
  private static DbObjectMap ALL_GRADEBOOK_GRADES_WITHOUT_COMMENTS;
  private static final int INITIAL_NEW_LIST_SIZE = 100;


  private static final GradeDAO INSTANCE = new GradeDAO();

  public GradeDAO()
  {
    super(GradeWithAttemptScore.class, "Grade");
  }

  public static GradeDAO get()
  {
    return INSTANCE;
  }

  private DAOSupport<GradeWithAttemptScore> getGradeWithAttemptScoreDAOSupport(boolean isIncludeAllCommentsAndFeedback)
  {
    // With comments requested, the shared full map is used as it is.
    if (isIncludeAllCommentsAndFeedback)
    {
      return getDAOSupport();
    }
    else
    {
      // The comment-free map is built once, on first use, and then shared by every later call as a
      // static field. It is a clone of the full grade map with the instructor comment, student
      // feedback and attempt feedback mappings removed. The full map itself is never changed.
      if (ALL_GRADEBOOK_GRADES_WITHOUT_COMMENTS == null)
      {
        // only clone if not exist
        DbObjectMap map = (DbObjectMap) getDAOSupport().getMap().clone();
        map.removeMapping("instructorComments");
        map.removeMapping("studentFeedbackComment");
        map.removeMapping("attemptFeedback");
        map.removeMapping("attemptFeedbackPublic");
        ALL_GRADEBOOK_GRADES_WITHOUT_COMMENTS = map;
      }
      return new DAOSupport<>(ALL_GRADEBOOK_GRADES_WITHOUT_COMMENTS);
    }
  }

  /**
   * Get all the grades from a gradable item
   * @param gradableItemId
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<GradeWithAttemptScore> getAllGradesByGrabableItem(Id gradableItemId) throws PersistenceRuntimeException
  {
    final SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());

    final Criteria crit = q.getCriteria();
    final CriterionBuilder activityBuilder = crit.createBuilder();

    crit.add(activityBuilder.equal("gradableItemId", gradableItemId));

    return getDAOSupport().loadList(q);
  }

  /**
   * Returns all GradeDetail objects for the given gradable item ID
   * in cases where showComments is false then Instructor comments
   * and student feedback comments for each Grade are not returned
   * @param gradableItemId the id we want to get grades for
   * @param showComments whether or not to show the instructor comments and student feedback fields
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<GradeWithAttemptScore> getGradeBookGradesForItem(Id gradableItemId, boolean showComments) throws PersistenceRuntimeException
  {
    return getGradeBookGradesForItem(gradableItemId, showComments, 0);
  }

  /**
   * Determine if at least one grade of this gradable item has a manual grade.
   * @param gradableItemId the gradable item id
   * @return true if a grade of this gradable item has a manual grade
   * @throws PersistenceRuntimeException
   */
  public boolean hasGradeForItem(Id gradableItemId) throws PersistenceRuntimeException
  {
    // This goes through the grade manager rather than this DAO's own queries, and asks for grades
    // without comments.
    return GradebookManagerFactory.getGradeManager().getGradesForItem(gradableItemId, false).stream()
        .anyMatch(gs -> gs.getManualGrade() != null);
  }

  /**
   * Returns all GradeDetail objects for the given gradable item ID that have a version ID greater than the
   * given version.<br><br>
   *
   * in cases where showComments is false then Instructor comments
   * and student feedback comments for each Grade are not returned
   *
   * @param gradableItemId the id we want to get grades for
   * @param showComments whether or not to show the instructor comments and student feedback fields
   * @param version The version to check against. If 0, does nothing.
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<GradeWithAttemptScore> getGradeBookGradesForItem(Id gradableItemId, boolean showComments, long version) throws PersistenceRuntimeException
  {
    DbObjectMap map = null;

    final DAOSupport<GradeWithAttemptScore> daoSupportWithOUTComments = getGradeWithAttemptScoreDAOSupport(showComments);
    map = daoSupportWithOUTComments.getMap();

    final SimpleSelectQuery q = new SimpleSelectQuery(map);

    final Criteria crit = q.getCriteria();
    final CriterionBuilder activityBuilder = crit.createBuilder();

    crit.add(activityBuilder.equal("gradableItemId", gradableItemId));
    // Only a positive version adds the version filter; 0 or a negative value loads every grade for
    // the item.
    if(version > 0)
    {
      crit.add(activityBuilder.greaterThan("version", version));
    }

    return getDAOSupport().loadList(q);
  }


  /**
   * Gets all of the grades for a gradebook
   *
   * @param bookId the gradebook id
   * @param version the last known version we have cached.
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<GradeWithAttemptScore> getAllGradesForGradeBook(Id bookId, long version, boolean includeReadyToPost) throws PersistenceRuntimeException
  {
    return getAllGradesForGradeBook(bookId, version, includeReadyToPost, true);
  }

  /**
   * Gets all of the grades for a gradebook.
   *
   * @param bookId the gradebook id
   * @param version the last known version of gradebook
   * @param includeReadyToPost include ready to post flag
   * @param userIsEntitledToViewGrades determine whether or not to populate score and grade details
   * @return
   */
  public List<GradeWithAttemptScore> getAllGradesForGradeBook(Id bookId, long version, boolean includeReadyToPost,
      boolean userIsEntitledToViewGrades)
  {
    if (version == 0)
    {
      // version 0 means there is no cached version, so all grades are loaded for every grading
      // period instead of only the modified ones.
      return getAllGradesForGradeBook(bookId, null, false, includeReadyToPost, userIsEntitledToViewGrades);
    }

    final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_modified_grades");
    query.setValue("course_id", bookId);
    query.setValue("version", version);
    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId());

    // Modified grades are always mapped without comments and feedback, whatever the caller's
    // settings.
    query.addMap(getGradeWithAttemptScoreDAOSupport(false).getMap());

    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<>(INITIAL_NEW_LIST_SIZE);
    query.setResultHandler((qry, rst) ->
    {
      DbUnmarshaller um = ((ExternalSelectQuery) qry).getUnmarshaller();

      while (rst.next())
      {
        GradeWithAttemptScore grade = (GradeWithAttemptScore) um.unmarshall();
        grade.setCanGrade(DbUtil.getBoolean(rst, "can_grade"));
        // Score data is cleared after unmarshalling, so it is loaded and then dropped for users
        // who may not view grades.
        if (!userIsEntitledToViewGrades)
        {
          grade.removeGradeScoreData();
        }
        listOfGrades.add(grade);
      }

      // The handler returns a copy of the collected grades. The method itself returns
      // listOfGrades, which the handler filled.
      return Arrays.asList(listOfGrades.toArray());
    }
        );

    try
    {
      query.run();
      return listOfGrades;
    } catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public List<GradeWithAttemptScore> getAllGradesForGradeBook(Id bookId, Id gradingPeriodId, boolean includeReadyToPost) throws PersistenceRuntimeException
  {
    return getAllGradesForGradeBook(bookId, gradingPeriodId, false, includeReadyToPost);
  }

  /**
   *
   * @param bookId - gradebook Id
   * @param gradingPeriodId - grading period id
   * @param forComputedGradeRefresh - get grades for computed grade refresh
   * @param includeReadyToPost - set readytopost value if true
   * @return list of Grades
   * @throws PersistenceRuntimeException
   */
  public List<GradeWithAttemptScore> getAllGradesForGradeBook(Id bookId, Id gradingPeriodId, boolean forComputedGradeRefresh, boolean includeReadyToPost) throws PersistenceRuntimeException
  {
    return getAllGradesForGradeBook(bookId, gradingPeriodId, forComputedGradeRefresh, includeReadyToPost, true);
  }

  /**
  *
  * @param bookId - gradebook Id
  * @param gradingPeriodId - grading period id
  * @param forComputedGradeRefresh - get grades for computed grade refresh
  * @param includeReadyToPost - set readytopost value if true
  * @param userIsEntitledToViewGrades - if true, populate score and grade details. Otherwise, don't
  * @return list of Grades
  * @throws PersistenceRuntimeException
  */
 public List<GradeWithAttemptScore> getAllGradesForGradeBook(Id bookId, Id gradingPeriodId, boolean forComputedGradeRefresh, boolean includeReadyToPost, boolean userIsEntitledToViewGrades) throws PersistenceRuntimeException
 {
   final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_all_grades");
   query.setValue("course_id", bookId);

   // A null or invalid grading period id loads grades from all periods. The grading_period_id
   // value is bound only when the filter is on.
   if (Id.isValid(gradingPeriodId))
   {
     query.setVariable("with_grading_period", true);
     query.setValue("grading_period_id", gradingPeriodId);
   }
   else
   {
     query.setVariable("with_grading_period", false);
   }

   query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId());
   query.setVariable("onlyIfNeedsCalcGradeUpdate", forComputedGradeRefresh);
   query.setVariable("include_ready_to_post", includeReadyToPost);

   final List<GradeWithAttemptScore> listOfGrades = new ArrayList<>(INITIAL_NEW_LIST_SIZE);
   query.setResultHandler((loadedQuery, rst) ->
   {
     JdbcQueryHelper getAllGrades = new JdbcQueryHelper(rst);
     while (getAllGrades.next())
     {
       GradeWithAttemptScore grade = new GradeWithAttemptScore();
       grade.setBookPk1(bookId);
       // Map to columns in main working set
       grade.setId(getAllGrades.getId(1, GradeWithAttemptScore.DATA_TYPE));
       grade.setGradableItemId(getAllGrades.getId(2, GradableItem.DATA_TYPE));
       grade.setGradingPeriod(getAllGrades.getId(3, GradingPeriod.DATA_TYPE));
       grade.setCourseUserId(getAllGrades.getId(4, CourseUserInformation.DATA_TYPE));
       grade.setAttemptId(getAllGrades.getId(5, AttemptDetail.DATA_TYPE));
       grade.setStatus(getAllGrades.getString(6));
       grade.setAttemptStatus(getAllGrades.getInt(7));

       // Score and grade columns are skipped entirely for users who may not view grades.
       // removeGradeScoreData below also clears any score data that could have been set another
       // way.
       if (userIsEntitledToViewGrades)
       {
         grade.setAttemptScoreBigDecimal(getAllGrades.getBigDecimal(8));
         grade.setAttemptGrade(getAllGrades.getString(9));
       }

       grade.setLastAttemptDate(getAllGrades.getCalendar(10));
       grade.setAttemptLastGradedDate(getAllGrades.getCalendar(11));

       if (userIsEntitledToViewGrades)
       {
         grade.setManualScore(getAllGrades.getBigDecimal(12));
         grade.setManualGrade(getAllGrades.getString(13));
       }

       grade.setOverrideDate(getAllGrades.getCalendar(14));
       grade.setExempt(getAllGrades.getYesNo(15));
       grade.setExcluded(getAllGrades.getYesNo(16));
       grade.setHasExemptAttempt(getAllGrades.getYesNo(17));
       grade.setAttemptCardinality(getAllGrades.getString(18));
       grade.setVersion(getAllGrades.getRowVersion(19));
       grade.setCanGrade(getAllGrades.getYesNo(20));
       grade.setGradedAnonymously(getAllGrades.getYesNo(21, false));
       
       if (userIsEntitledToViewGrades)
       {
         grade.setPendingManualScore(getAllGrades.getBigDecimal(22));
         grade.setPendingManualGrade(getAllGrades.getString(23));
       }
       
       // From column 24 on, positions depend on includeReadyToPost. With it, ready-to-post is
       // column 24 and the performance code is column 25. Without it, the performance code is
       // column 24. The query's column order must match this.
       int pos = 24;
       if (includeReadyToPost)
       {
         grade.setReadyToPost(getAllGrades.getYesNo(pos, false));
         pos++;
       }
       grade.setPerfCodeId(getAllGrades.getId(pos, PerformanceCode.DATA_TYPE));
       
       if (!userIsEntitledToViewGrades)
       {
         grade.removeGradeScoreData();
       }

       listOfGrades.add(grade);
     }

     // Grades are collected into listOfGrades and returned from that list. The handler's own
     // return value is not used by this method.
     return Collections.emptyList();
   }
       );
   try
   {
     query.run();
     return listOfGrades;
   } catch (PersistenceException e)
   {
     throw new RuntimeException(e);
   }
 }


  /**
   * Gets the grades of a gradebook for a refresh of the calculated grades
   *
   * @return
   * @throws PersistenceRuntimeException
   */

  public List<GradeWithAttemptScore> getGradesForCalculatedGradesRefresh(Id bookId)
      throws PersistenceRuntimeException
  {
    return getAllGradesForGradeBook(bookId, null, true, false);
  }

  /**
   * Get User attempt status info.
   * @param courseId Course id
   * @param version Version of the course
   * @return Map keyed by GradeDetail id with value of AttemptStatus object
   * @throws PersistenceRuntimeException
   */
  public Map<Id, AttemptStatus> getAttemptStatus(Id courseId, long version) throws PersistenceRuntimeException
  {
    return getAttemptStatus(courseId, version, null, null, null);
  }

  public AttemptStatus getGradeAttemptStatus(Id itemId, Id studentId) throws PersistenceRuntimeException
  {
    // version 0 means no delta filter. Since the item id is valid, the query is narrowed to that
    // single item.
    final Map<Id,AttemptStatus> statuses = getAttemptStatus(null, 0, studentId, itemId, null);
    
    if (statuses.isEmpty())
    {
      return null;
    }
    else
    {
      // Any entry is returned here. The map is a HashMap, so if more than one grade matches, which
      // one comes back is not defined.
      return statuses.values().iterator().next();
    }
  }
  
  public Map<Id, AttemptStatus> getAttemptStatus(Id courseId, Id studentId) throws PersistenceRuntimeException
  {
    return getAttemptStatus(courseId, 0, studentId, null, null);
  }

  /**
   * Get User attempt status info.
   * @param courseId Course id
   * @param version Version of the course
   * @param bookData the bookData to be updated
   * @return Map keyed by GradeDetail id with value of AttemptStatus object
   * @throws PersistenceRuntimeException
   */
  private Map<Id, AttemptStatus> getAttemptStatus(Id courseId, long version, Id studentId, Id itemId, BookData bookData) throws PersistenceRuntimeException
  {
    final Map<Id, Boolean> needsReconcileMap = new HashMap<>();
    final String queryKey = "gradebook2/gradebook/gradebook.get_attempt_status_by_course";
    final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryKey);
    if(Id.isValid(itemId))
    {
      query.setVariable("forSingleItem", true);
      query.setValue("item_id", itemId);
    }
    else
    {
      query.setValue("course_id", courseId);
    }
    if (version > 0)
    {
      query.setValue("version", version);
      query.setVariable("delta", true);
    }
    else if(Id.isValid(studentId))
    {
      query.setVariable("delta", false);
      query.setVariable("forSingleStudent", true);
      query.setValue("student_id", studentId);
    }
    else
    {
      query.setVariable("delta", false);
      query.setVariable("forSingleStudent", false);
    }
    final Context context = ContextManagerFactory.getInstance().getContext();
    query.setValue("grader_user_id", context.getUserId());
    query.setResultHandler(new ResultHandler()
     {
       DbObjectMap _objectMap = AnnotationMappingFactory.getMap(AttemptDetail.class);

       public List<Object> processResults(final SelectQuery innerQuery, final ResultSet rst) throws SQLException, PersistenceException
       {
         final Map<Id, AttemptStatus> result = new HashMap<Id, AttemptStatus>();
         while (rst.next())
         {
           AttemptStatus status = (AttemptStatus)_objectMap.getMapping("status").unmarshall(null, rst, "");
           final Id gradeId = Id.generateId(GradeWithAttemptScore.DATA_TYPE, rst.getLong("pk1"));
           // needsReconcileMap is written for every row, including rows skipped by the priority
           // check below. The value for a grade therefore comes from the last row returned for it.
           needsReconcileMap.put(gradeId, DbUtil.getInteger(rst, "needs_reconcile", 0) > 0);
           final AttemptStatus prevStatus = result.get(gradeId);
           //Needs grading status has higher priority and is not overridden by other status
           if (prevStatus != null && prevStatus.equals(AttemptStatus.NEEDS_GRADING))
           {
             continue;
           }
           result.put(gradeId, status);
         }
         final List<Object> results = new ArrayList<Object>();
         results.add(result);
         return results;
       }
     });

    try
    {
      query.run();
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException(e);
    }

    // bookData is non-null only when this is called through setBookDataAttemptStatus. The
    // reconcile maps are attached to it after the query has run, because the query is what fills
    // needsReconcileMap.
    if (bookData != null)
    {
      final GradableItem gradableItem = GradableItemDAO.get().getGradableItemByIdAndCourse(courseId, itemId);
      if (GradebookSecurityUtil.userCanReconcileGrades(context.getUserId(), gradableItem))
      {
        final Map<Id, Id> attemptIdsAndGradeIds = getAttemptIdsAndGradeIds(courseId);
        if (attemptIdsAndGradeIds != null)
        {
          bookData.setAttemptNeedsReconcile(attemptIdsAndGradeIds);
        }
      }
      bookData.setNeedsReconcile(needsReconcileMap);
    }

    // The handler hands back a one-element list holding the status map, so the map is read from
    // the finished query.
    List<Map<Id, AttemptStatus>> results = new QueryLoader<Map<Id, AttemptStatus>>().getResults(query);
    if (results == null || results.isEmpty())
    {
      return null;
    }
    return results.get(0);
  }

  /**
   * Retrieve all attempt Ids that have delegated grades in the given course.
   *
   * @param courseId the course id
   * @return the attempt Ids that have delegated grades, pointing to their grade ids
   */
  private Map<Id, Id> getAttemptIdsAndGradeIds(Id courseId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_all_graded_delegated_attempts");
    query.setValue("course_id", courseId);

    final Map<Id, Id> attemptIdsAndGradeIds = new HashMap<>();

    query.setResultHandler((loadedQuery, rst) ->
    {
      JdbcQueryHelper helper = new JdbcQueryHelper(rst);
      while (helper.next())
      {
        attemptIdsAndGradeIds.put(helper.getId(1, AttemptDetail.DATA_TYPE), helper.getId(2, GradeWithAttemptScore.DATA_TYPE));
      }

      return Collections.emptyList();
    });

    try
    {
      query.run();
      return attemptIdsAndGradeIds;
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Get the grade of a course user for a gradable item
   * @param gradeableItemId the item we want info for
   * @param courseUserId the course user we want info for
   * @return the GradeDetail object
   * @throws blackboard.persist.KeyNotFoundException
   */
  public GradeWithAttemptScore getGrade(Id gradeableItemId, Id courseUserId) throws KeyNotFoundException
  {
    final SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());

    final Criteria crit = q.getCriteria();
    final CriterionBuilder activityBuilder = crit.createBuilder();

    crit.add(activityBuilder.equal("gradableItemId", gradeableItemId));
    crit.add(activityBuilder.equal("courseUserId", courseUserId));

    return getDAOSupport().load(q);
  }

  public Id getGradeId(Id courseUserId, Id itemId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_grade_id");
    query.setResultHandler
        ((innerQuery, rst) ->
        {
          List<Object> rowResults = new ArrayList<>();
            if (rst.next())
            {
              rowResults.add(rst.getLong(1));
            }

            return rowResults;
        }
        );
    query.setValue("item_id", itemId);
    query.setValue("course_user_id", courseUserId);

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    List<Long> results = new QueryLoader< Long >().getResults(query);
    // An empty result means no grade exists yet for this user and item, and null is returned.
    if (results.isEmpty())
    {
      return null;
    }

    try
    {
      return Id.generateId(GradeDetail.DATA_TYPE, results.get(0));
    } catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Map<Id, GradeWithAttemptScore> getGradesByIds(Set<Id> gradeIds)
  {
    // A null or empty id set returns an immutable empty map without touching the database.
    if (gradeIds == null || gradeIds.isEmpty())
    {
      return Collections.emptyMap();
    }

    final Map<Id, GradeWithAttemptScore> grades = new HashMap<>();

    QueryUtil.createGroupsForInClause(gradeIds).stream().forEach(idSubList ->
    {
      // One "?" is generated per id in each group, for example "(?,?,?)" for three ids. This keeps
      // every value a bound parameter. The ids are split into groups by
      // QueryUtil.createGroupsForInClause, and the query runs once per group.
      String inClause = idSubList.stream().map(id -> "?").collect(Collectors.joining(",", "(", ")"));
      JdbcQueryHelper query = new JdbcQueryHelper("select pk1, attempt_grade, manual_grade, gradebook_main_pk1, book_pk1"
          + " from gb2_score_and_attempt_vw" + " where pk1 in " + inClause +
          " and (attempt_grade is not null or manual_grade is not null) and pending_manual_grade is null");

      try
      {
        // JDBC parameter indexes start at 1. The counter is atomic so the lambda can increment it,
        // since a captured local must be effectively final.
        final AtomicInteger index = new AtomicInteger();
        idSubList.stream().forEach(id -> query.setId(index.incrementAndGet(), id));
        query.executeQuery();
        while (query.next())
        {
          int pos = 1;
          final GradeWithAttemptScore grade = new GradeWithAttemptScore();
          grade.setId(query.getId(pos++, GradeWithAttemptScore.DATA_TYPE));
          grade.setAttemptGrade(query.getString(pos++));
          grade.setManualGrade(query.getString(pos++));
          grade.setGradableItemId(query.getId(pos++, GradableItem.DATA_TYPE));
          grade.setBookPk1(query.getId(pos++, Course.DATA_TYPE));

          grades.put(grade.getId(), grade);
        }
      } finally
      {
        query.close();
      }
    });

    return grades;
  }

  /**
   * Returns all GradeDetail objects for the given course user ID
   * in cases where showComments is false then Instructor comments
   * and student feedback comments are not returned
   * @param studentId the course user id we want to get grades for
   * @param showComments whether or not to include the instructor comments and student feedback fields
   * @param includeReadyToPost whether or not to include ready to post information
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<GradeWithAttemptScore> getStudentGrades(Id studentId, boolean showComments, boolean includeReadyToPost)
  {
    return getStudentGrades(studentId, showComments, includeReadyToPost, true);
  }

  /**
   * Returns all GradeDetail objects for the given course user ID
   * in cases where showComments is false then Instructor comments
   * and student feedback comments are not returned
   * @param studentId the course user id we want to get grades for
   * @param showComments whether or not to include the instructor comments and student feedback fields
   * @param includeReadyToPost whether or not to include ready to post information
   * @param userIsEntitledToViewGrades whether or not to include grade/score data
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<GradeWithAttemptScore> getStudentGrades(Id studentId, boolean showComments, boolean includeReadyToPost,
      boolean userIsEntitledToViewGrades)
  {
    DbObjectMap map = getGradeWithAttemptScoreDAOSupport(showComments).getMap();

    final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.getFullStudentGrades");
    query.setValue("course_user_id", studentId);
    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId());
    query.setVariable("include_ready_to_post", includeReadyToPost);

    query.addMap(map);

    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<>(INITIAL_NEW_LIST_SIZE);
    query.setResultHandler((qry, rst) ->
    {
      DbUnmarshaller um = ((ExternalSelectQuery) qry).getUnmarshaller();

      while (rst.next())
      {
        GradeWithAttemptScore grade = (GradeWithAttemptScore) um.unmarshall();
        grade.setCanGrade(DbUtil.getBoolean(rst, "can_grade"));
        grade.setAnonymousGrading(DbUtil.getBoolean(rst, "anonymous_grading_ind", false));

        if (!userIsEntitledToViewGrades)
        {
          grade.removeGradeScoreData();
        }

        listOfGrades.add(grade);
      }

      return Arrays.asList(listOfGrades.toArray());
    }
        );

    try
    {
      query.run();
      return listOfGrades;
    } catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Gets the grades of a user across all courses
   *
   * @param userId the user id
   * @param lastGradedDate if greater than 1, only grades graded after this time are returned
   * @return			list of grade detail objects for all courses for the userId
   *
   */
  public List<GradeWithAttemptScore> getStudentGrades(Id userId, long lastGradedDate)
  {
    return getStudentGrades(userId, lastGradedDate, false);
  }
  public List<GradeWithAttemptScore> getStudentGrades(Id userId, long lastGradedDate, boolean getFeedback)
  {
    final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.getStudentGrades");
    query.setValue("user_id", userId);

    // Values of 1 or less, including 0, mean no date filter. Larger values are epoch milliseconds.
    final boolean checkAgainstGivenDate = lastGradedDate > 1;
    if (checkAgainstGivenDate)
    {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(lastGradedDate);
      query.setValue("lastGradedDate", cal);
    }
    query.setVariable("checkLastGradedDate", checkAgainstGivenDate);
    query.setVariable("getFeedback", getFeedback);

    final boolean feedback = getFeedback;
    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<>();
    query.setResultHandler((loadedQuery, rst) ->
    {
      JdbcQueryHelper getAllGrades = new JdbcQueryHelper(rst);
      while (getAllGrades.next())
      {
        // Map to columns in main working set
        int pos = 1;
        GradeWithAttemptScore grade = new GradeWithAttemptScore();
        grade.setId(getAllGrades.getId(pos++, GradeWithAttemptScore.DATA_TYPE));
        grade.setGradableItemId(getAllGrades.getId(pos++, GradableItem.DATA_TYPE));
        grade.setCourseUserId(getAllGrades.getId(pos++, CourseUserInformation.DATA_TYPE));
        grade.setAttemptGrade(getAllGrades.getString(pos++));
        grade.setAttemptLastGradedDate(getAllGrades.getCalendar(pos++));
        grade.setManualGrade(getAllGrades.getString(pos++));

        GradableItem item = new GradableItem();
        item.setCourseId(getAllGrades.getId(pos++, Course.DATA_TYPE));
        item.setTitle(getAllGrades.getString(pos++));
        item.setDisplayTitle(getAllGrades.getString(pos++));
        grade.setOverrideDate(getAllGrades.getCalendar(pos++));
        grade.setAttemptId(getAllGrades.getId(pos++, AttemptDetail.DATA_TYPE));
        grade.setAttemptGrade(getAllGrades.getString(pos++));
        grade.setAttemptScoreBigDecimal(getAllGrades.getBigDecimal(pos++));
        item.setPointsBigDecimal(getAllGrades.getBigDecimal(pos++));
        item.setGradingSchemaId(getAllGrades.getId(pos++, GradingSchema.DATA_TYPE));
        grade.setAttemptStatus(getAllGrades.getInt(pos++));
        grade.setGradableItem(item);
        grade.setBookPk1(item.getCourseId());
        grade.setManualScore(getAllGrades.getBigDecimal(pos++));


        // The feedback column is present and read only when getFeedback is set, and it comes after
        // the manual score.
        if (feedback)
        {
          grade.setAttemptFeedback(new FormattedText(getAllGrades.getString(pos++), null));
          grade.setAttemptFeedbackPublic(true);
        }
        listOfGrades.add(grade);
      }
      return Collections.emptyList();
    }
        );

    try
    {
      query.run();
      return listOfGrades;
    } catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  public Map<Id, Calendar> getLastGradedDateInCourse(Id userId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.getLastGradedDate");
    query.setValue("user_id", userId);

    final Map<Id, Calendar> lastGradedDates = new HashMap<>();
    query.setResultHandler((loadedQuery, rst) ->
    {
      JdbcQueryHelper getAllDates = new JdbcQueryHelper(rst);
      while (getAllDates.next())
      {
        lastGradedDates.put(getAllDates.getId(1, Course.DATA_TYPE), getAllDates.getCalendar(2));
      }

      return Collections.emptyList();
    }
        );

    try
    {
      query.run();
      return lastGradedDates;
    } catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  public List<Id> getUnavailableColumnIds(Id userId)
  {
    String queryString = "SELECT gb.pk1 FROM gradebook_grade gb  INNER JOIN course_users cu ON gb.course_users_pk1=cu.pk1  INNER JOIN gradebook_main gm ON gm.pk1 = gb.gradebook_main_pk1 AND cu.crsmain_pk1 = gm.crsmain_pk1  WHERE ( gm.deleted_ind = 'Y' or gm.visible_ind = 'N' ) and cu.users_pk1 = ? ";
    JdbcQueryHelper query = new JdbcQueryHelper(queryString);
    query.setId(1, userId);
    return query.getAllIds(GradeWithAttemptScore.DATA_TYPE);
  }

  /**
   * Gets a list of course PK1's that have activity that the user hasn't seen yet.
   *
   * @param userId the user id
   * @return a list of course PK1's that have activity that the user hasn't seen yet.
   */
  public List<Id> getGradeActivityCount(Id userId, long lastViewTime)
  {
    String queryString = " SELECT cu.crsmain_pk1 "
        + " FROM course_users cu "
    // joins for grade overrides
        + " INNER JOIN gradebook_grade gb ON ( gb.course_users_pk1 = cu.pk1 and gb.status=1 ) "
        + " INNER JOIN gradebook_main gm ON ( gb.gradebook_main_pk1 = gm.pk1 AND gm.visible_ind = 'Y' "
        + "AND cu.crsmain_pk1 = gm.crsmain_pk1 ) "

        + " WHERE cu.users_pk1 = ? "
        + " AND cu.row_status = 0 "
        + " AND cu.available_ind = 'Y' "
        + " AND cu.role = 'S' "
        + " AND gb.exempt_ind = 'N' "
        + " AND gm.deleted_ind = 'N' ";

    // The two date placeholders exist only under this same condition. That is why indexes 2 and 3
    // are bound only when lastViewTime is greater than 1, both to the same instant.
    if (lastViewTime > 1)
    {
      queryString += "    AND ( gb.last_override_date > ? "
          // subquery for attempt Last Graded Date or First Graded Date
          + " OR EXISTS ( "
          + " SELECT 1 FROM attempt a "
          + " WHERE a.gradebook_grade_pk1 = gb.pk1 "
          + " AND COALESCE (a.last_graded_date , a.first_graded_date ,a.date_modified , a.attempt_date ) > ? "
          + " ) "
          + " ) ";
    }
    JdbcQueryHelper query = new JdbcQueryHelper(queryString);
    query.setId(1, userId);
    if (lastViewTime > 1)
    {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(lastViewTime);
      query.setCalendar(2, cal);
      query.setCalendar(3, cal);
    }
    return query.getAllIds(Course.DATA_TYPE);
  }

  public boolean hasAttemptInProgress(Id gradeId)
  {
    // Any attempt whose status is neither 6 nor 7 counts as in progress.
    final String sql = "select count(1) from attempt where gradebook_grade_pk1=? and status<>6 and status<>7";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradeId);
    return query.getFirstInt(0).intValue() > 0;
  }

  public int numGradesInCourse(Id courseId)
  {
    final String sql = "select count(1) from gradebook_grade gg inner join gradebook_main gm on gm.pk1 = gg.gradebook_main_pk1 "
        +" where gm.crsmain_pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, courseId);
    return query.getFirstInt(0);
  }
  
  /**
   * Determines whether a given gradable item has any grades, meaning an attempt or override has
   * been set.
   *
   * @param gradableItemId The ID of the gradable item.
   * @return True if this gradable item has any grades; otherwise false.
   */
  public boolean hasGrades(Id gradableItemId)
  {
    final String sql = "select count( 1 ) from gradebook_grade where gradebook_main_pk1 = ? and "
        + "( last_attempt_pk1 is not null or exempt_attempt_ind = 'Y' or manual_grade is not null or exempt_ind = 'Y' )";
    JdbcQueryHelper query = new JdbcQueryHelper( sql );
    query.setId( 1, gradableItemId );
    return query.getFirstInt( 0 ) > 0;
  }

  /**
   * Determines whether or not a particular grade has an exemption set.
   * @param gradeId
   * @return
   */
  public boolean isExempted(Id gradeId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("select exempt_ind from gradebook_grade where pk1 = ?");
    query.setId(1,  gradeId);
    return query.getFirstYesNo(false);
  }

  /**
   * Does a check to make sure that the course ID and gradebook main PK1 match.<br />
   *   Also makes sure that the gradable item isn't calculated and the course user
   *   is valid for the context course.
   *   
   * @param courseId
   * @param gradableItemId
   * @return
   */
  public boolean isValidCombination(Id courseId, Id gradableItemId, Id courseMembershipId)
  {
    String sql = "select gm.pk1 from gradebook_main gm where gm.pk1 = ? " +
                 "and (calculated_ind = 'N' or (gm.pk1 in (select public_item_pk1 from gradebook_settings gs, course_main cm " +
                                                          "where gs.crsmain_pk1 = cm.pk1 " +
                                                          "and gs.crsmain_pk1 = ? " +
                                                          "and cm.ultra_status IN ('U','P')))) " + 
                 "and deleted_ind= 'N' and gm.crsmain_pk1 = ? " +
                 "and gm.crsmain_pk1 in (select crsmain_pk1 from course_users cu where cu.pk1 = ?)";
    
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);
    // courseId fills two placeholders: the public item subquery and the item's own course check.
    query.setId(2, courseId);
    query.setId(3, courseId);
    query.setId(4, courseMembershipId);

    try
    {
      query.executeQuery();
      // The combination is valid only if at least one row comes back. No columns are read.
      return query.next();
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Gets the total number of gradebook grade records for an item.
   * @param itemId The ID of the item we're interested in.
   * @return The total number of grades for the item.
   */
  public int getCountOfGradeRecords(Id itemId)
  {
    String sql = "select count(1) from gradebook_grade where gradebook_main_pk1=? and " +
                 "(last_attempt_pk1 is not null or manual_grade is not null or exempt_ind is not null)";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, itemId);

    try
    {
      query.executeQuery();
      // A count query always returns exactly one row, so the first row is read without checking
      // next().
      query.next();
      return query.getInt(1);
    }
    finally
    {
      query.close();
    }
  }



  /**
   * Set user attempt status info on the bookData
   * @param bookData the bookData to be updated
   * @param courseId Course id
   * @param version Version of the course
   */
  public void setBookDataAttemptStatus(BookData bookData, Id courseId, long version)
  {
    bookData.setAttemptStatus(getAttemptStatus(courseId, version, null, null, bookData));
  }

  /**
   * Gets Grades from students in list of columns
   * @param studentMembershipIds the course memberships
   * @param columnIds lis of gradebook item id
   * @param version version that we are currently on as a previous check point
   * @param isIncludeInstructorFeedback include instructor feedback in the grades
   * @returns list of grade detail objects for a list of students
   */
  public List<GradeWithAttemptScore> getGradesWithoutAnonymous(List<Id> studentMembershipIds,
                                                                List<Id> columnIds,
                                                                long version,
                                                                boolean isPosted,
                                                                boolean isIncludeInstructorFeedback)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_modified_grades_from_students_columns");

    String tableName = "gb2_score_and_attempt_vw";
    // Unposted grades are read from a different view. The same name is passed both to the criteria
    // map and to the query as gradeTableName, so the two stay in step.
    if (!isPosted)
    {
      tableName = "gb2_up_score_and_attempt_vw";
    }

    final DbBbObjectMap gradeWithScoredbMap = new DbBbObjectMap(GradeWithAttemptScore.class, tableName);
    gradeWithScoredbMap.addMapping(new IdMapping("courseUsersId", CourseMembership.DATA_TYPE, "course_users_pk1", Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));

    Criteria studentMembershipCriteria = null;
    // An empty id list leaves the criteria null, which the query receives as no student filter.
    // The same applies to the column ids below.
    if (!studentMembershipIds.isEmpty())
    {
      studentMembershipCriteria = QueryUtil.createInCriteria(gradeWithScoredbMap, "v", "courseUsersId", studentMembershipIds);
    }
    query.setVariable("studentmembership_ids", studentMembershipCriteria);

    final DbBbObjectMap gradeDbMap = new DbBbObjectMap(GradableItem.class, "gradebook_main");
    gradeDbMap.addMapping(new IdMapping("columnId", GradableItem.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));
    Criteria columnCriteria = null;
    if (!columnIds.isEmpty())
    {
      columnCriteria = QueryUtil.createInCriteria(gradeDbMap, "gm", "columnId", columnIds);
    }
    query.setVariable("column_ids", columnCriteria);

    query.setValue("version", version);
    query.setVariable("gradeTableName", tableName);
    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId());
    query.addMap(getGradeWithAttemptScoreDAOSupport(isIncludeInstructorFeedback).getMap());

    // The statement preparer binds the IN-clause values of both criteria. A null entry stands for
    // a filter that is off.
    query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), new Criteria[]{studentMembershipCriteria, columnCriteria}));

    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<>(INITIAL_NEW_LIST_SIZE);

    query.setResultHandler
        ((qry, rst) ->
        {
          DbUnmarshaller um = ((ExternalSelectQuery) qry).getUnmarshaller();

          while (rst.next())
          {
            GradeWithAttemptScore grade = (GradeWithAttemptScore)um.unmarshall();
            grade.setCanGrade(DbUtil.getBoolean(rst, "can_grade"));
            
            listOfGrades.add(grade);
          }

          return Arrays.asList(listOfGrades.toArray());
        }
        );

    try
    {
      query.run();
      return listOfGrades;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

  }
  
  

  /**
   * Gets Grades from students
   * @param studentMembershipIds the course memberships
   * @param version version that we are currently on as a previous check point
   * @param isIncludeInstructorFeedback include instructor feedback in the grades
   * @returns list of grade detail objects for a list of students
   */
  public List<GradeWithAttemptScore> getAllGradesForStudents(List<Id> studentMembershipIds,
                                                                long version,
                                                                boolean isPosted,
                                                                boolean isIncludeInstructorFeedback)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_all_grades_from_students");
    
    String tableName = "gb2_score_and_attempt_vw";
    if (!isPosted)
    {
      tableName = "gb2_up_score_and_attempt_vw";
    }
    
    final DbBbObjectMap dbMap = new DbBbObjectMap(GradeWithAttemptScore.class, tableName);
    dbMap.addMapping( new IdMapping("courseUsersId", CourseMembership.DATA_TYPE, "course_users_pk1", Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));

    Criteria studentMembershipCriteria = null;
    if (!studentMembershipIds.isEmpty())
    {
      studentMembershipCriteria = QueryUtil.createInCriteria(dbMap, null, "courseUsersId", studentMembershipIds);
    }
    query.setVariable("studentmembership_ids", studentMembershipCriteria);

    query.setValue("grader_user_id", ContextManagerFactory.getInstance().getContext().getUserId());
    query.setVariable("gradeTableName", tableName);

    query.setValue("version", version);
    query.addMap(getGradeWithAttemptScoreDAOSupport(isIncludeInstructorFeedback).getMap());

    query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), new Criteria[]{studentMembershipCriteria}));

    final List<GradeWithAttemptScore> listOfGrades = new ArrayList<>(INITIAL_NEW_LIST_SIZE);
    

    query.setResultHandler
        ((qry, rst) ->
        {
          DbUnmarshaller um = ((ExternalSelectQuery) qry).getUnmarshaller();

          while (rst.next())
          {
            GradeWithAttemptScore grade = (GradeWithAttemptScore) um.unmarshall();
            grade.setCanGrade(DbUtil.getBoolean(rst, "can_grade"));
            
            listOfGrades.add(grade);
          }

          return Arrays.asList(listOfGrades.toArray());
        }
        );

    try
    {
      query.run();
      return listOfGrades;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Map<Id, Integer> getGradeAttemptCount(List<Id> gradeIds)
  {
    return getGradeAttemptCount(gradeIds, "gradebook2/gradebook/gradebook.get_grades_attempt_count");
  }

  public Map<Id, Integer> getGradeNeedingsGradingAttemptCount(List<Id> gradeIds)
  {
    return getGradeAttemptCount(gradeIds, "gradebook2/gradebook/gradebook.get_grades_needs_grading_attempt_count");
  }

  private Map<Id, Integer> getGradeAttemptCount(List<Id> gradeIds, String externalSql)
  {
    final Map<Id, Integer> attemptCount = new HashMap<>();
    // A null or empty list returns an empty mutable map without running a query. Grades that have
    // no attempts are absent from the result rather than mapped to 0.
    if (gradeIds == null || gradeIds.size() == 0)
    {
      return attemptCount;
    }

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(externalSql);
    final DbBbObjectMap attemptMap = new DbBbObjectMap(AttemptDetail.class, "attempt");
    attemptMap.addMapping(new IdMapping("gradebook_grade_pk1", GradeDetail.DATA_TYPE, "gradebook_grade_pk1",
                                         Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));
    Criteria attemptGradeCriteria = QueryUtil.createInCriteria(attemptMap, null, "gradebook_grade_pk1", gradeIds);
    query.setVariable("grade_ids", attemptGradeCriteria);
    query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), new Criteria[]{attemptGradeCriteria}));

    query.setResultHandler((loadedQuery, rst) ->
    {
      JdbcQueryHelper ret = new JdbcQueryHelper(rst);
      while (ret.next())
      {
        attemptCount.put(ret.getId(1, GradeWithAttemptScore.DATA_TYPE), ret.getInt(2));
      }

      return Collections.emptyList();
    }
        );

    try
    {
      query.run();
      return attemptCount;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Get the latest last graded date for the given gradeIds
   * @param gradeIds
   * @return
   */
  public Map<Id, Date>getGradeAttemptLastDate(List<Id> gradeIds)
  {
    final Map<Id, Date> attemptsDate = new HashMap<>();

    if (gradeIds == null || gradeIds.size() == 0)
    {
      return attemptsDate;
    }


    final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_grades_last_attempt_date");
    final DbBbObjectMap attemptMap = new DbBbObjectMap(AttemptDetail.class, "attempt");
    attemptMap.addMapping(new IdMapping("gradebook_grade_pk1", GradeDetail.DATA_TYPE, "gradebook_grade_pk1",
        Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));
    final Criteria attemptGradeCriteria = QueryUtil.createInCriteria(attemptMap, null, "gradebook_grade_pk1", gradeIds);
    query.setVariable("grade_ids", attemptGradeCriteria);
    query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), new Criteria[]{attemptGradeCriteria}));

    query.setResultHandler((loadedQuery, rst) ->
    {
      JdbcQueryHelper ret = new JdbcQueryHelper(rst);
      while (ret.next())
      {
        // Each grade keeps one date. If a grade came back in several rows, the last row would
        // replace the earlier ones.
        attemptsDate.put(ret.getId(1, GradeWithAttemptScore.DATA_TYPE), ret.getCalendar(2).getTime());
      }

      return Collections.emptyList();
    }
        );


    try
    {
      query.run();
      return attemptsDate;
    } catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  
  public interface AttemptCount
  {
    AttemptCount groupBy(String columnName);

    AttemptCount buildCriterion(Function<CriterionBuilder, Criterion> supplier);

    int getCount(Predicate<Map<String, Object>> function);
  }

  public AttemptCount getAttemptCount()
  {
    final DbObjectMap attemptMap = AnnotationMappingFactory.getMap(AttemptDetail.class);
    final List<Mapping> mappings = new LinkedList<>();
    // getCount reads each row's total under the key "count". That key is the name this count
    // mapping gives itself, so any rename must match there. Each groupBy adds its column to the
    // same mapping list, so the grouping values come back in the row map next to the count.
    mappings.add(new CountMapping(null, attemptMap.getMapping("id")));

    final List<Map<String, Object>> results = new LinkedList<>();
    final SimpleSelectQuery query = new SimpleSelectQuery(new DbObjectMapDelegate(attemptMap)
    {
      @Override
      public String getSelectColumnListSql(String strTableAlias, BbDatabase database)
      {
        return MappingUtils.getSelectColumnListSql(getMappingList(), strTableAlias, database);
      }

      @Override
      public List<Mapping> getMappingList()
      {
        return mappings;
      }
    })
    {
      @Override
      protected void processRow(ResultSet rst) throws SQLException, PersistenceException
      {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        mappings.stream().forEach(ExceptionUtil.uncheckedConsumer(m ->
        {
          Object value = m.unmarshall(getContainer(), rst, null);
          // Null column values are left out of the row map because ImmutableMap rejects null
          // values. A filter must therefore treat a missing key as a null column.
          if(value != null)
          {
            builder.put(m.getName(), value);
          }
        }));
        results.add(builder.build());
      }
    };

    // The query runs at most once, on the first getCount call, because the supplier is memoized.
    // Later getCount calls only re-filter the same cached rows. A groupBy or buildCriterion made
    // after the first getCount no longer changes what was loaded. If the query throws a
    // PersistenceException, the supplier returns false and the results stay empty, so every count
    // comes out as 0.
    final Supplier<Boolean> execute = Suppliers.memoize(() ->
    {
      try
      {
        query.run();
      }
      catch (PersistenceException e)
      {
        return false;
      }
      return true;
    });

    return new AttemptCount()
    {
      // groupBy adds the column both to the selected mappings and to GROUP BY, so each result row
      // carries its group values.
      public AttemptCount groupBy(String columnName)
      {
        mappings.add(attemptMap.getMapping(columnName));
        query.getGroupBy().add(columnName);
        return this;
      }

      @Override
      public AttemptCount buildCriterion(Function<CriterionBuilder, Criterion> supplier)
      {
        query.getCriteria().add(supplier.apply(query.getCriteria().createBuilder()));
        return this;
      }

      public int getCount(Predicate<Map<String, Object>> filter)
      {
        execute.get();
        // Each row holds the count for one group. Summing the rows that pass the filter gives the
        // total for the selected groups; for example, rows with counts 3 and 4 that both match
        // give 7.
        return results.parallelStream()
            .filter(filter)
            .map(m -> (Integer) m.get("count"))
            .collect(Collectors.summingInt(Integer::intValue));
      }
    };
  }
}
