package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.JoinColumnOptimizedSimpleSelectQuery;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleCountQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMapWrapper;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Reference;
import blackboard.platform.security.impl.SimpleProcedureQuery;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

/**
 * Data access object class for retrieving/saving GradeDetail objects.
 *
 */
public final class GradeDetailDAO extends SimpleDAO<GradeDetail>
{
  private static final String GRADEBOOK_GRADE_ALIAS = "g";


  private static final String COURSE_USERS_ALIAS = "c";


  private static final String GRADEBOOK_SETTIINGS_ALIAS = "s";


  /** Constructor */
  private GradeDetailDAO()
  {
    // Mapped under the name GradeDetail.
    super(GradeDetail.class, "GradeDetail");
  }

  public static GradeDetailDAO get()
  {
    // A new instance per call. The DAO holds no state of its own.
    return new GradeDetailDAO();
  }

  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }


  public void updateGrade(Id gradeId)
  {
    // Runs the update_gradebook_grade stored procedure with the grade's primary key as its only
    // input.
    SimpleProcedureQuery q = new SimpleProcedureQuery("update_gradebook_grade");
    q.addInputParameter(new IdMapping("gradebook_grade_pk1", GradeDetail.DATA_TYPE, "gradebook_grade_pk1",
        Mapping.Use.INPUT, Mapping.Use.INPUT, false), gradeId);
    getDAOSupport().execute(q);
  }


  /**
   * Retrieves all GradeDetail objects for a particular course, by courseId.
   * 
   * @param courseId The Id of the course for which you want to retrieve the GradeDetail objects
   * 
   * @return List<GradeDetail> The list of GradeDetail objects for this course
   * 
   * @throws IllegalArgumentException if courseId is not valid
   */
  public List<GradeDetail> getGradeDetailByCourse(Id courseId)
  {
    if (!Id.isValid(courseId))
    {
      throw new IllegalArgumentException("courseId=" + courseId);
    }

    return getGradeDetailByCourseQuery(getDAOSupport().getMap(), courseId);
  }

  /**
   * Retrieves all of the GradeDetail corresponding the list of Content.
   * 
   * @param contentIds The list of content Id's identifying for which we want the GradeDetail
   * 
   * @return List<GradeDetail> The list of GradeDetail corresponding to this list of Content Id's.
   */
  public List<GradeDetail> getGradeDetailsByContents(List<Id> contentIds)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "gg");
    query.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "gm", "id", "gradableItemId", false);
    query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.MAP, "cc", "id", "gm", "courseContentId", false);

    Criteria criteria = query.getCriteria();
    CriterionBuilder cb = null;

    cb = criteria.createBuilder("cc");
    criteria.add(cb.in("id", contentIds.toArray()));

    cb = criteria.createBuilder("gg");
    // Only grades without a posted or pending manual override and not exempt qualify, so an
    // overridden grade is never returned.
    criteria.add(cb.isNull("manualGrade"));
    criteria.add(cb.isNull("pendingManualGrade"));
    criteria.add(cb.equal("exempt", Boolean.valueOf(false)));

    query.setSingleObject(true);

    return getDAOSupport().loadList(query);
  }

  /**
   * Retrieves all GradeDetail objects for a particular course, by courseId.
   * 
   * @param courseId The Id of the course for which you want to retrieve the GradeDetail objects
   * 
   * @return List<GradeDetail> The list of GradeDetail objects for this course
   * 
   * @throws IllegalArgumentException if courseId is not valid
   */
  public List<GradeDetail> getEligibleAutoZeroGradeDetailByCourse(Id courseId)
  {
    if (!Id.isValid(courseId))
    {
      throw new IllegalArgumentException("courseId=" + courseId);
    }

    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    q.setSingleObject(true);

    SimpleJoinQuery.Join j = q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "m", false);

    Criteria c = j.getCriteria();

    CriterionBuilder m = c.createBuilder("m");
    c.add(m.equal("courseId", courseId));
    c.add(m.equal("deleted", Boolean.valueOf(false)));
    // Compared against the current time when the query is built.
    c.add(m.lessThan("due_date", Calendar.getInstance()));

    // Correlates the join to the grade row, so only grades on live items in this course whose due
    // date has passed are returned.
    c.add(m.equal("id", new Reference(GRADEBOOK_GRADE_ALIAS, "gradableItemId")));

    Criteria mainCriteria = q.getCriteria();
    CriterionBuilder cb = q.getCriteria().createBuilder(GRADEBOOK_GRADE_ALIAS);
    mainCriteria.add(cb.isNull("manualGrade"));
    mainCriteria.add(cb.isNull("pendingManualGrade"));
    mainCriteria.add(cb.equal("exempt", Boolean.valueOf(false)));

    return getDAOSupport().loadList(q);
  }


  /**
   * Fetch the GradeDetails of the group attempt that have an Automatic Zero.
   * @param groupAttemptId - Group attempt Id
   * @return The GradeDetails of the group attempt that have an Automatic Zero.
   */
  public List<GradeDetail> getGradeDetailsWithAutomaticZeroByGroupAttemptId(Id groupAttemptId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "gg");

    SimpleJoinQuery.Join join = query.addJoin(SimpleJoinQuery.JoinType.Inner, AttemptDAO.get().getMap(), "a", false);

    Criteria c = join.getCriteria();
    CriterionBuilder a = c.createBuilder("a");
    c.add(a.equal("groupAttemptId", groupAttemptId));
    // Links each attempt to its grade. The automatic zero condition is placed on the join
    // criteria, not the main criteria.
    c.add(a.equal("gradeId", new Reference("gg", "id")));

    CriterionBuilder gg = c.createBuilder("gg");
    c.add(gg.equal("automaticZero", Boolean.valueOf(true)));

    query.setSingleObject(true);

    return getDAOSupport().loadList(query);
  }

  /**
   * Retrieves GradeDetail objects for a course only loading the minimal fields required for archive.
   * 
   * @param courseId The Id of the course for which you want to retrieve the GradeDetail objects
   * 
   * @return List<GradeDetail> The list of GradeDetail objects for this course
   * 
   * @throws IllegalArgumentException if courseId is not valid
   */
  public List<GradeDetail> getGradeDetailForArchivingByCourse(Id courseId)
  {
    if (!Id.isValid(courseId))
    {
      throw new IllegalArgumentException("courseId=" + courseId);
    }

    String[] fields = { "id", "gradableItemId", "courseUserId", "exempt", "excluded", "manualGrade", "manualScore",
        "instructorComments", "studentComments", "overrideDate", "pendingManualGrade", "pendingManualScoreBD",
        "perfCodeId", "automaticZero" };
    // Only these columns are loaded and the other fields stay unset, so the result suits archive
    // export and not a general read.
    DbObjectMap map = new FilteredDbObjectMap(getDAOSupport().getMap(), fields);

    return getGradeDetailByCourseQuery(map, courseId);
  }

  private List<GradeDetail> getGradeDetailByCourseQuery(DbObjectMap map, Id courseId)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(map, "g");
    q.setSingleObject(true);

    SimpleJoinQuery.Join j = q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "m", false);

    Criteria c = j.getCriteria();

    CriterionBuilder m = c.createBuilder("m");
    c.add(m.equal("courseId", courseId));
    c.add(m.equal("deleted", Boolean.valueOf(false)));

    // Ties the joined item to the grade row so deleted items are left out.
    c.add(m.equal("id", new Reference("g", "gradableItemId")));

    return getDAOSupport().loadList(q);
  }

  /**
   * Retrieves all GradeDetail objects with an Automatic Zero for a course, by courseId.
   * 
   * @param courseId The Id of the course for which you want to retrieve the GradeDetail objects
   * 
   * @return List<GradeDetail> The list of GradeDetail objects for this course
   * 
   * @throws IllegalArgumentException if courseId is not valid
   */
  public List<GradeDetail> getGradeDetailsWithAutomaticZeroByCourse(Id courseId)
  {
    if (!Id.isValid(courseId))
    {
      throw new IllegalArgumentException("courseId=" + courseId);
    }

    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "g");
    q.setSingleObject(true);
    Criteria gc = q.getCriteria();
    gc.add(gc.createBuilder("g").equal("automaticZero", Boolean.TRUE));

    SimpleJoinQuery.Join j = q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "m", false);

    Criteria c = j.getCriteria();

    CriterionBuilder m = c.createBuilder("m");
    c.add(m.equal("courseId", courseId));
    c.add(m.equal("deleted", Boolean.valueOf(false)));

    c.add(m.equal("id", new Reference("g", "gradableItemId")));

    return getDAOSupport().loadList(q);
  }

  /**
   * Retrieves all GradeDetail objects related to a course membership in a course.
   * 
   * @param courseId The Id of the course for which you want to retrieve the GradeDetail objects
   * @param membershipId The Id of the course membership for which you want to retrieve the GradeDetail objects
   * @param autoZeroOnly whether only GradeDetail objects with an Automatic Zero are wanted
   * 
   * @return List<GradeDetail> The list of GradeDetail objects for this membership and course
   */
  public List<GradeDetail> getAllRelatedGradeDetailsByCourseMembership(Id courseId, Id membershipId,
      boolean autoZeroOnly)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.get_grade_details_by_membership", getDAOSupport().getMap(), "g");

    query.setValue("courseId", courseId);
    query.setValue("membershipId", membershipId);
    // Passed as a query variable, not a bound value, so it shapes the external query text.
    query.setVariable("autoZeroOnly", autoZeroOnly);

    return getDAOSupport().loadList(query);
  }


  /**
   * Returns the GradeDetail associated with this attempt.
   * 
   * @param attemptId
   */
  public GradeDetail getGradeDetailByAttempt(Id attemptId)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "g");
    q.setSingleObject(true);

    SimpleJoinQuery.Join j = q.addJoin(SimpleJoinQuery.JoinType.Inner, AttemptDAO.get().getMap(), "a", false);

    Criteria c = j.getCriteria();

    CriterionBuilder a = c.createBuilder("a");
    c.add(a.equal("id", attemptId));
    c.add(a.equal("gradeId", new Reference("g", "id")));

    try
    {
      // The attempt's grade id gives at most one grade. A missing match returns null instead of
      // throwing.
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Returns GradeDetails associated with the given attempt ids.  This is an optimized implementation
   * of {@link #getGradeDetailByAttempt(Id)} for callers which want to look up multiple grades.
   * 
   * @param attemptIds
   * @return
   */
  public List<GradeDetail> getGradeDetailsByAttempts(List<Id> attemptIds)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "g");
    q.setSingleObject(true);

    // A grade appears once per matching attempt, so two attempts on one grade give duplicate rows.
    q.addJoin(SimpleJoinQuery.JoinType.Inner, AttemptDAO.get().getMap(), "a", "gradeId", "id", false);

    Criteria c = q.getCriteria();

    c.add(c.createBuilder("a").in("id", attemptIds.toArray()));

    return getDAOSupport().loadList(q);
  }


  /**
   * Super light-weight grade, loading only the gradable item id and the course user id.
   * 
   * @param attemptId
   */
  public GradeDetail getSuperLightGradeDetailByAttempt(Id attemptId)
  {
    DbObjectMap map = getDAOSupport().getMap();
    // Only the item and course user ids are filled in on the returned object.
    map = new FilteredDbObjectMap(map, new String[] { "gradableItemId", "courseUserId" });
    SimpleJoinQuery q = new SimpleJoinQuery(map, "g");
    q.setSingleObject(true);

    SimpleJoinQuery.Join j = q.addJoin(SimpleJoinQuery.JoinType.Inner, AttemptDAO.get().getMap(), "a", false);

    Criteria c = j.getCriteria();

    CriterionBuilder a = c.createBuilder("a");
    c.add(a.equal("id", attemptId));
    c.add(a.equal("gradeId", new Reference("g", "id")));

    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  public GradeDetail getGradeDetail(Id gradableItemId, Id courseUserId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());

    q.addWhere("gradableItemId", gradableItemId);
    q.addWhere("courseUserId", courseUserId);

    try
    {
      // A grade is unique per item and course user. When none exists, null is returned.
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Get a grade detail item by gradable item id and user id.
   * 
   * @param gradableItemId gradable item id
   * @param userId userId
   * @return GradeDetail
   */
  public GradeDetail getGradeDetailByItemAndUserId(Id gradableItemId, Id userId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);

    SimpleJoinQuery.Join j = query.addJoin(SimpleJoinQuery.JoinType.Inner,
        AnnotationMappingFactory.getMap(CourseUserInformation.class), COURSE_USERS_ALIAS, "id", "courseUserId", false);
    Criteria joinCriteria = j.getCriteria();

    CriterionBuilder m = joinCriteria.createBuilder(COURSE_USERS_ALIAS);
    joinCriteria.add(m.equal("userId", userId));

    Criteria mainCriteria = query.getCriteria();
    CriterionBuilder g = mainCriteria.createBuilder(GRADEBOOK_GRADE_ALIAS);
    mainCriteria.add(g.equal("gradableItemId", gradableItemId));

    try
    {
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Get all grade details for a user by his user id.
   * 
   * @param userId - userId
   * @param queryPreparer - an operator that allows for additional query configuration (excluding columns)
   * @return list of GradeDetail
   */
  public List<GradeDetail> getGradeDetailsByUserId(Id userId, Consumer<SimpleJoinQuery> queryPreparer)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);

    SimpleJoinQuery.Join j = query.addJoin(SimpleJoinQuery.JoinType.Inner,
        AnnotationMappingFactory.getMap(CourseUserInformation.class), COURSE_USERS_ALIAS, "id", "courseUserId", false);
    Criteria joinCriteria = j.getCriteria();

    CriterionBuilder m = joinCriteria.createBuilder(COURSE_USERS_ALIAS);
    joinCriteria.add(m.equal("userId", userId));

    // The caller may adjust the query, for example excluding columns, before it runs. A null
    // preparer is allowed.
    if (queryPreparer != null)
      queryPreparer.accept(query);

    return getDAOSupport().loadList(query);
  }

  /**
   * Load all grade details for a course by its course id. Only grade details associated
   * with a gradable item that is marked as externally graded are returned.
   * 
   * @param courseId - course id. Cannot be null.
   * @return list of GradeDetail
   */
  public List<GradeDetail> getGradeDetailForExternalGradeByCourseId(Id courseId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);

    SimpleJoinQuery.Join joinToSettings = query.addJoin(SimpleJoinQuery.JoinType.Inner,
        AnnotationMappingFactory.getMap(GradebookSettings.class), GRADEBOOK_SETTIINGS_ALIAS, "publicItemId",
        "gradableItemId", false);
    Criteria joinCriteria = joinToSettings.getCriteria();

    CriterionBuilder m = joinCriteria.createBuilder(GRADEBOOK_SETTIINGS_ALIAS);
    joinCriteria.add(m.equal("courseId", courseId));

    return getDAOSupport().loadList(query);
  }

  /**
   * Load all grade details for a user by his user id. Only grade details associated
   * with a gradable item that is marked as externally graded are returned.
   * 
   * @param userId - user id. Cannot be null.
   * @return list of GradeDetail
   */
  public List<GradeDetail> getGradeDetailForExternalGradeByUserId(Id userId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    query.setSingleObject(true);

    query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(GradebookSettings.class),
        GRADEBOOK_SETTIINGS_ALIAS, "publicItemId", "gradableItemId", false);

    SimpleJoinQuery.Join joinToCourseUsers = query.addJoin(SimpleJoinQuery.JoinType.Inner,
        AnnotationMappingFactory.getMap(CourseUserInformation.class), COURSE_USERS_ALIAS, "id", "courseUserId", false);

    Criteria joinCriteria = joinToCourseUsers.getCriteria();

    CriterionBuilder m = joinCriteria.createBuilder(COURSE_USERS_ALIAS);
    joinCriteria.add(m.equal("userId", userId));

    return getDAOSupport().loadList(query);
  }

  /**
   * @param gradableItemId
   * @param courseUserIds
   * @return grade details
   * @throws PersistenceRuntimeException
   */
  public List<GradeDetail> getGradeDetailByItemIdAndCourseUserIds(Id gradableItemId, Id[] courseUserIds)
      throws PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), GRADEBOOK_GRADE_ALIAS);
    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder(GRADEBOOK_GRADE_ALIAS);
    // Elements of the array become the in-list. The cast passes the array itself as the varargs.
    criteria.add(builder.in("courseUserId", (Object[]) courseUserIds));
    criteria.add(builder.equal("gradableItemId", gradableItemId));
    return getDAOSupport().loadList(query);
  }


  /**
   * Find details of items specified by ids
   * 
   * @param gradableItemIds Ids of items
   * @param courseUserIds Ids of course users
   * @return List of grade details
   */
  public List<GradeDetail> getGradeDetailsByItemIdsAndCourseUserIds(List<Id> gradableItemIds, List<Id> courseUserIds)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());

    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder();
    // Matches every item and course user pairing from both lists. These are not matched pairwise.
    criteria.add(builder.in("courseUserId", courseUserIds.toArray()));
    criteria.add(builder.in("gradableItemId", gradableItemIds.toArray()));

    return getDAOSupport().loadList(query);
  }


  /**
   * This method is used to fetch all grades for a course user. Gradable items marked as anonymous are
   * excluded.
   * 
   * @param courseUserId
   * @return List of grades
   */
  public List<GradeDetail> getGradeDetailByCourseUser(Id courseUserId)
  {
    return getGradeDetailByCourseUser(courseUserId, false, false, false);
  }


  /**
   * This method is used to construct a query to fetch gradeDetails for a courseUser. It takes care to see if the user
   * is the same as the current logged in user or not. If the user is not the same, the query excludes the gradable item
   * is marked as 'Anonymous'
   * 
   * @param courseUserId
   * @param isSameUser
   * @param includeGradableItem whether the gradable items are loaded with the grade details
   * @param includeAttempts whether the attempts are loaded with the grade details
   * @return List<GradeDetail>
   */
  public List<GradeDetail> getGradeDetailByCourseUser(Id courseUserId, boolean isSameUser,
      boolean includeGradableItem, boolean includeAttempts)
  {
    // Gradable items are fetched with the grade details. It prevents the grade detail loader
    // from performing an additional query to fetch the items. Instead of referencing a 
    // gradable item from the grade detail and creating a collection of them, they are made available
    // as a secondary list so they can be referenced later. 
    List<GradableItem> gradableItems = new LinkedList<>();

    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "g")
    {
      @Override
      protected Object transformRow(List<Object> objects)
      {
        GradeDetail detail = (GradeDetail) objects.get(0);

        // The gradable item is the second row object only when the join was added with
        // includeGradableItem true. Each item is also collected so its score provider can be
        // attached after loading.
        if (includeGradableItem && objects.size() > 1)
        {
          GradableItem gItem = (GradableItem) objects.get(1);
          detail.setGradableItem(gItem);
          gradableItems.add(gItem);
        }
        return detail;
      }
    };

    // Not single-object, so each row carries the joined gradable item as well and transformRow
    // decides what to return.
    q.setSingleObject(false);
    q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "m", "id", "gradableItemId",
        includeGradableItem);

    Criteria c = q.getCriteria();

    c.add(c.createBuilder("g").equal("courseUserId", courseUserId));
    c.add(c.createBuilder("m").equal("deleted", false));

    if (!isSameUser)
    {
      // Exclude the gradable items graded anonymously
      c.add(c.createBuilder("m").equal("anonymousGrading", false));
    }

    List<GradeDetail> gradeDetails = getDAOSupport().loadList(q);

    // Load score providers
    Supplier<Map<String, ScoreProvider>> scoreProvidersSupplier = Suppliers.memoize(
        () -> ScoreProviderDAO.get().getAll().stream().collect(
            Collectors.toMap(ScoreProvider::getHandle, Function.identity())));

    // Set the score providers to the fetched gradable items
    gradableItems.stream().forEach(item -> item.setScoreProviderSupplier(
        Suppliers.memoize(() -> scoreProvidersSupplier.get().get(item.getScoreProviderHandle()))));

    if (!includeAttempts)
    {
      return gradeDetails;
    }

    SimpleJoinQuery attemptQuery = new SimpleJoinQuery(AnnotationMappingFactory.getMap(AttemptDetail.class), "a");

    // We need to sort them to get the attempt history
    attemptQuery.getOrderBy().add(attemptQuery.getOrderBy().ascending("attemptDate"));

    SimpleJoinQuery.Join gradeJoin =
        attemptQuery.addJoin(SimpleJoinQuery.JoinType.Inner, getDAOSupport().getMap(), "gd", "id", "gradeId", false);

    gradeJoin.getCriteria().add(gradeJoin.getCriteria().equal("courseUserId", courseUserId));
    attemptQuery.setSingleObject(true);

    Map<Id, List<AttemptDetail>> attemptsMap = new DAOSupport<>(AttemptDetail.class).loadList(attemptQuery).stream()
        .collect(Collectors.groupingBy(AttemptDetail::getGradeId));

    // Grades with no attempts get an empty list rather than null.
    gradeDetails.forEach(g -> g.setAttempts(attemptsMap.getOrDefault(g.getId(), Collections.emptyList())));

    return gradeDetails;

  }

  public List<GradeDetail> getGradeDetails(Id gradeableItemId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradeableItemId);

    return getDAOSupport().loadList(q);
  }


  /**
   * Helper method to load a list of GradeDetailData by the holding gradable item.
   * @param gradeableItemId Id of the gradable item.
   * @return
   */
  public List<GradeDetail> getGradeDetailsWithCourseMembership(Id gradeableItemId)
  {
    SimpleSelectQuery q = new JoinColumnOptimizedSimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradeableItemId);
    return getDAOSupport().loadList(q);
  }


  /**
   * Helper method to return a list of GradeDetailData by the parent gradable item associated and the presence
   * of an Automatic Zero.
   * @param gradeableItemId Id of the gradable item.
   * @return
   */
  public List<GradeDetail> getGradeDetailsWithAutomaticZero(Id gradeableItemId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradeableItemId);
    q.addWhere("automaticZero", true);
    return getDAOSupport().loadList(q);
  }


  /**
   * Returns the number of GradeDetails are there for that particular gradableItemId
   * 
   * @param gradeableItemId
   * @return
   * @throws PersistenceException
   */
  public Integer getGradeDetailsCount(Id gradeableItemId) throws PersistenceException
  {
    SimpleCountQuery query = new SimpleCountQuery(getDAOSupport().getMap(), "g");

    Criteria criteria = query.getCriteria();
    criteria.add(criteria.equal("gradableItemId", gradeableItemId));

    return getDAOSupport().loadResult(query, Integer.class);
  }

  /**
   *  Helper method to return a List<GradeDetail> with all Grades for the corresponding gradableItemId.
   * @param gradeableItemId Id of the gradable item.
   * @param courseId Id of the course to be scoped by.
   * @param getChildMemIds whether to get the childCM ids or not.
   * @return
   * @throws PersistenceException
   */
  public List<GradeDetail> getGradeDetails(Id gradeableItemId, Id courseId, boolean getChildMemIds)
      throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "g");
    query.setSingleObject(true);

    query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory
        .getMap(CourseUserInformation.class), "c", "id", "courseUserId", false);

    Criteria c = query.getCriteria();
    c.add(c.createBuilder("g").equal("gradableItemId", gradeableItemId));
    // Matches members enrolled directly in the course and members whose child course is this
    // course.
    c.add(c.or(c.createBuilder("c").equal("childCourseId", courseId), c.createBuilder("c").equal("courseId", courseId)));

    List<GradeDetail> results = getDAOSupport().loadList(query);
    // The child id swap is optional because it runs one membership lookup per grade.
    return (getChildMemIds ? getChildCourseMembershipIds(results, courseId) : results);
  }

  /**
   * Fetches list of {@link GradeDetail} data model corresponding to the given gradable items along with attempts.<br/>
   * <b>Notes:</b> The gradable items and the attempts are lazily looked up by the returned grade details. The attempts
   * of all the returned grade details are loaded with a single query on first access.
   * 
   * @param gradableItems Varargs of gradable items.
   * @return List<GradeDetail> with lazily loaded list of {@link AttemptDetail} attempts.
   */
  public List<GradeDetail> getGradeDetailsWithAttempts(final GradableItem... gradableItems)
  {
    // With no items the in-clause would be empty, so an empty list is returned without querying.
    if (ArrayUtils.isEmpty(gradableItems))
    {
      return Collections.emptyList();
    }
    DbObjectMap mapGradeDetail = getDAOSupport().getMap();
    DbObjectMap mapAttempt = AnnotationMappingFactory.getMap(AttemptDetail.class);
    // Ids are taken from the given items and used in both the grade query and the attempt query,
    // so both cover the same set of items.
    Object[] gradableItemIds = Arrays.asList(gradableItems).stream().map(AbstractIdentifiable::getId).toArray();
    // Memoized lookup of the gradable items by their ids
    Supplier<Map<Id, GradableItem>> gradableItemMap = Suppliers.memoize(() -> Arrays.asList(
        gradableItems).stream().collect(Collectors.toMap(AbstractIdentifiable::getId, Function.identity())));

    // Memoized loader of the attempts of all the grade details, keyed by grade detail id
    Supplier<Map<Id, List<AttemptDetail>>> attemptsLoader =
        Suppliers.memoize(ExceptionUtil.uncheckedSupplier(() -> {
          SimpleJoinQuery attemptQuery = new SimpleJoinQuery(mapAttempt, "a");
          // Join attempts on grade detail ids
          SimpleJoinQuery.Join gradeJoin =
              attemptQuery.addJoin(SimpleJoinQuery.JoinType.Inner, mapGradeDetail, "gd", "id", "gradeId", false);
          gradeJoin.getCriteria().add(gradeJoin.getCriteria().in("gradableItemId", gradableItemIds));
          attemptQuery.setSingleObject(true);
          return new DAOSupport<>(AttemptDetail.class).loadList(attemptQuery).stream().collect(
              Collectors.groupingBy(AttemptDetail::getGradeId));
        })::get);

    // Load all grades as one big table
    SimpleSelectQuery query = new SimpleSelectQuery(mapGradeDetail);
    Criteria c = query.getCriteria();
    c.add(c.createBuilder().in("gradableItemId", gradableItemIds));
    // Now process each grade one by one
    query.setRowHandler(new RowHandler()
    {


      // Every row becomes an anonymous GradeDetail subclass whose attempts and gradable item
      // resolve through the shared memoized suppliers above, instead of through extra queries per
      // grade.
      DbBbObjectMapUnmarshaller gradeDetailUnmarshaller = new DbBbObjectMapUnmarshaller(new DbObjectMapWrapper(
          mapGradeDetail)
      {
        @Override
        public Object newObjectInstance(ResultSet rst, String strTableAlias)
            throws SQLException, PersistenceException
        {
          return new GradeDetail()
          {
            /**
             * Return the number of attempts posted for the student that can be counted.
             */
            @Override
            public long countAttemptsPostedForGrade()
            {
              // Counts attempts whose status ordinal is above 6 and that are not exempt, so each
              // counted attempt adds 1 to the sum. Reordering or inserting constants in the status
              // enum shifts which attempts count.
              return this.getAttempts().parallelStream().mapToInt(
                  ad -> ad.getStatus().ordinal() > 6 && !ad.isExempt() ? 1 : 0).sum();
            }

            @Override
            public GradableItem getGradableItem()
            {
              return gradableItemMap.get().get(this.getGradableItemId());
            }

            @Override
            public List<AttemptDetail> getAttempts()
            {
              // The attempts map is built once by the memoized loader and shared, so every call
              // hands back the same list instance. It is re-parented and re-sorted in place on
              // each call.
              List<AttemptDetail> attempts = attemptsLoader.get().getOrDefault(this.getId(), Collections.emptyList());
              // Set the attempts to reference their parent
              attempts.forEach(atp -> atp.setGradeDetail(this));
              // Sort them in ascending order of the attempt date
              attempts.sort((a0, a1) -> Long.compare(a0.getAttemptDate().getTimeInMillis(),
                  a1.getAttemptDate().getTimeInMillis()));
              return attempts;
            }
          };

        }

      });


      @Override
      public Object processRow(SelectQuery query, ResultSet rst)
          throws SQLException, PersistenceException
      {
        // The unmarshaller is reused across rows, so it must be re-initialised with the current
        // result set row before each unmarshall.
        gradeDetailUnmarshaller.init(query.getContainer(), rst);
        return (GradeDetail) gradeDetailUnmarshaller.unmarshall();
      }

    });
    return getDAOSupport().loadList(query);
  }

  /**
   * Replaces the course user ids of the given grade details with the matching child course membership ids when the
   * course is a child course.
   * @param results
   * @param courseId
   * @return list of grade detail
   * @throws PersistenceException
   */
  private List<GradeDetail> getChildCourseMembershipIds(List<GradeDetail> results, Id courseId)
      throws PersistenceException
  {

    try
    {
      // A course with a parent is a child course. Each grade's course user id, a parent
      // membership, is swapped for the matching membership in the child course. The grade objects
      // are changed in place.
      if (null != CourseCourseDbLoader.Default.getInstance().loadParent(courseId))
      {
        // Child instance
        CourseMembershipDbLoader cml = CourseMembershipDbLoader.Default.getInstance();
        for (GradeDetail grade : results)
        {
          Id parentCourseMemId = grade.getCourseUserId();
          CourseMembership mem = cml.loadByChildCourseIdAndParentCourseMembershipId(courseId, parentCourseMemId);
          grade.setCourseUserId(mem.getId());
        }
      }
    }
    catch (KeyNotFoundException e)
    {
      // handles master
    }
    return results;
  }

  public List<GradeDetail> getOverriddenGradeDetails(Id gradeableItemId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradableItemId", gradeableItemId);
    q.addNotNullWhere("manualGrade");
    return getDAOSupport().loadList(q);
  }

  /**
   * Creates a grade detail with no grade information assigned. A <code>GradeDetail</code> with no
   * <code>manualGrade</code> means we have no override.
   * 
   * @param courseUserId Id of the courseUser/courseMembership to be associated with new GradeDetail
   * @param itemId Id of the associated gradableItem.
   * @return the new <code>GradeDetail</code>
   */
  public GradeDetail createEmptyGrade(Id courseUserId, Id itemId)
  {
    GradeDetail grade = new GradeDetail();
    grade.setCourseUserId(courseUserId);
    grade.setGradableItemId(itemId);

    // Stored with no manual grade, which means no override.
    persist(grade);

    return grade;
  }

  /**
   * Creates a new <code>GradeDetail</code> instance and persists it.
   * 
   * @param courseUserId Id of the course user/course membership to be associated with the new grade.
   * @param itemId Id of the item for which grades are changing.
   * @return the Id of the new grade
   */
  public Id createNullGrade(Id courseUserId, Id itemId)
  {
    return createEmptyGrade(courseUserId, itemId).getId();
  }

  public void persistGrade(GradeDetail gd, boolean exemptChanged, boolean notesChanged, boolean commentsChanged)
  {
    persistGrade(gd, exemptChanged, notesChanged, commentsChanged, true);
  }


  public void persistGrade(GradeDetail gd, boolean exemptChanged, boolean notesChanged, boolean commentsChanged,
      boolean clearCommentsIfRevertOverrides)
  {
    //copy the map in case we need to "null out" its values.
    DbObjectMap map = (DbObjectMap) getMap().clone();
    if (!exemptChanged)
    {
      map.removeMapping("exempt");
    }

    String gradeInput = gd.getManualGrade();
    String pendingGradeInput = gd.getPendingManualGrade();
    // A grade input of "-" or an empty string means revert the override: the manual score and
    // grade are cleared. The pending override is handled the same way below.
    if ("-".equals(gradeInput) || "".equals(gradeInput))
    {
      BigDecimal ms = null;
      gd.setManualScoreBigDecimal(ms);
      gd.setManualGrade(null);
    }

    if ("-".equals(pendingGradeInput) || "".equals(pendingGradeInput))
    {
      gd.setPendingManualScore(null);
      gd.setPendingManualGrade(null);
    }

    //No need for notes/comments change check if either grade is clearing
    if (("-".equals(gradeInput) || "".equals(gradeInput)) || ("-".equals(pendingGradeInput) || "".equals(pendingGradeInput)))
    {
      if (clearCommentsIfRevertOverrides)
      {
        //Instructor/student comments are cleared on revert override
        gd.setInstructorComments(null);
        gd.setStudentComments(null);
      }
    }
    else
    {
      // Otherwise unchanged comments are dropped from the map so their stored values are not
      // overwritten.
      if (!notesChanged)
      {
        map.removeMapping("instructorComments");
      }
      if (!commentsChanged)
      {
        map.removeMapping("studentComments");
      }
    }

    gd.setOverrideDate(Calendar.getInstance());
    (new DAOSupport<GradeDetail>(map)).persist(gd);
    // Cached item statistics for this item are dropped because a grade in it changed.
    CachedItemStatDAO.get().deleteByItemId(gd.getGradableItemId());
  }


  /**
   * Save comments without changing any grade related fields. If comments are changed to null and there is a pending
   * grade, the student comments will NOT be cleared.
   *
   * The cached item stat is deleted when any comments changed.
   *
   * @param gd grade detail
   * @param notesChanged true if instructor comments changed
   * @param commentsChanged true if student comments changed
   */
  @Deprecated
  public void persistGradeComments(GradeDetail gd, boolean notesChanged, boolean commentsChanged)
  {
    List<String> fields = Lists.newArrayList("id");
    if (notesChanged)
    {
      fields.add("instructorComments");
    }
    // Student comments changed to null are skipped while a pending grade exists, so the stored
    // ones are kept.
    if (commentsChanged && (gd.getPendingManualGrade() == null || gd.getStudentComments() != null))
    {
      fields.add("studentComments");
    }

    // Only persist when there are fields besides the id
    if (fields.size() > 1)
    {
      DbObjectMap map = new FilteredDbObjectMap(getMap(), Iterables.toArray(fields, String.class));
      new DAOSupport<GradeDetail>(map).persist(gd);

      CachedItemStatDAO.get().deleteByItemId(gd.getGradableItemId());
    }
  }


  @Deprecated
  public GradeDetail persistGrade(Id gradeId, double score, String textInput, boolean isAutoPost)
  {
    // A double score is converted with BigDecimal.valueOf, so 0.1 becomes exactly 0.1 rather than
    // its binary expansion.
    return persistGrade(gradeId, BigDecimal.valueOf(score), textInput, isAutoPost);
  }

  /**
   * Updates GradeDetail with manual grade and score. This method is used to save grades from attempts.
   * 
   * @param gradeId Id of the existing GradeDetail
   * @param scoreBD new score of grade
   * @param textInput new grade
   * @param isAutoPost Whether this grade is autoposted or pending. If it is pending we store the score in pending.
   */
  public GradeDetail persistGrade(Id gradeId, BigDecimal scoreBD, String textInput, boolean isAutoPost)
  {
    return persistGrade(gradeId, scoreBD, textInput, isAutoPost, true);
  }

  @Deprecated
  public GradeDetail persistGrade(Id gradeId, double score, String textInput, boolean isAutoPost,
      boolean clearCommentsIfRevertOverrides)
  {
    return persistGrade(gradeId, BigDecimal.valueOf(score), textInput, isAutoPost, clearCommentsIfRevertOverrides);
  }

  public GradeDetail persistGrade(Id gradeId, BigDecimal scoreBD, String textInput, boolean isAutoPost,
      boolean clearCommentsIfRevertOverrides)
  {
    // No comments are supplied, so both comment flags are false and stored comments are kept
    // unless a revert clears them.
    return persistGrade(gradeId, scoreBD, textInput, false, null, false, null, isAutoPost,
        clearCommentsIfRevertOverrides);
  }


  @Deprecated
  public GradeDetail persistGrade(Id gradeId, double score, String textInput, FormattedText instructorComments,
      FormattedText studentComments, boolean isAutoPost)
  {
    return persistGrade(gradeId, BigDecimal.valueOf(score), textInput, instructorComments, studentComments,
        isAutoPost);
  }

  /**
   * Updates GradeDetail with manual grade and score along with student and instructor comments. This method is also
   * used from attempts.
   * 
   * @param gradeId Id of the existing GradeDetail
   * @param scoreBD new score of grade
   * @param textInput new grade
   * @param instructorComments New instructor comments of the grade
   * @param studentComments New student comments of the grade.
   * @param isAutoPost Whether this grade is autoposted or pending. If it is pending we store the score in pending.
   */
  public GradeDetail persistGrade(Id gradeId, BigDecimal scoreBD, String textInput, FormattedText instructorComments,
      FormattedText studentComments, boolean isAutoPost)
  {
    return persistGrade(gradeId, scoreBD, textInput, instructorComments, studentComments, isAutoPost, true);
  }

  @Deprecated
  public GradeDetail persistGrade(Id gradeId, double score, String textInput, FormattedText instructorComments,
      FormattedText studentComments, boolean isAutoPost, boolean clearCommentsIfRevertOverrides)
  {
    return persistGrade(gradeId, BigDecimal.valueOf(score), textInput, instructorComments, studentComments,
        isAutoPost, clearCommentsIfRevertOverrides);
  }

  public GradeDetail persistGrade(Id gradeId, BigDecimal scoreBD, String textInput, FormattedText instructorComments,
      FormattedText studentComments, boolean isAutoPost, boolean clearCommentsIfRevertOverrides)
  {
    // Both comment flags are true, so null comments here overwrite stored ones.
    return persistGrade(gradeId, scoreBD, textInput, true, instructorComments, true, studentComments, isAutoPost,
        clearCommentsIfRevertOverrides);
  }

  @Deprecated
  public GradeDetail persistGrade(Id gradeId, double score, String textInput, FormattedText comments,
      boolean isForStudentComments, boolean isAutoPost)
  {
    return persistGrade(gradeId, BigDecimal.valueOf(score), textInput, comments, isForStudentComments, isAutoPost);
  }

  /**
   * Updates GradeDetail with manual grade and score along with instructor or student comments. 
   * 
   * @param gradeId
   * @param scoreBD
   * @param textInput
   * @param comments
   * @param isForStudentComments true indicates that these are student comments
   * @param isAutoPost
   * @return
   */
  public GradeDetail persistGrade(Id gradeId, BigDecimal scoreBD, String textInput, FormattedText comments,
      boolean isForStudentComments, boolean isAutoPost)
  {
    return persistGrade(gradeId, scoreBD, textInput, comments, isForStudentComments, isAutoPost, true);
  }

  @Deprecated
  public GradeDetail persistGrade(Id gradeId, double score, String textInput, FormattedText comments,
      boolean isForStudentComments, boolean isAutoPost, boolean clearCommentsIfRevertOverrides)
  {
    return persistGrade(gradeId, BigDecimal.valueOf(score), textInput, comments, isForStudentComments, isAutoPost,
        clearCommentsIfRevertOverrides);
  }

  public GradeDetail persistGrade(Id gradeId, BigDecimal scoreBD, String textInput, FormattedText comments,
      boolean isForStudentComments, boolean isAutoPost, boolean clearCommentsIfRevertOverrides)
  {
    // Only the chosen comment type is written. The other keeps its stored value.
    if (isForStudentComments)
    {
      return persistGrade(gradeId, scoreBD, textInput, false, null, true, comments, isAutoPost,
          clearCommentsIfRevertOverrides);
    }
    else
    {
      return persistGrade(gradeId, scoreBD, textInput, true, comments, false, null, isAutoPost,
          clearCommentsIfRevertOverrides);
    }
  }

  /**
   * If hasXXXComments is true, then this comments parameter will be used to set the affected comment type. If that flag
   * is false, then the comments parameter will be ignored.
   * 
   * @param gradeId
   * @param scoreBD
   * @param textInput
   * @param hasInstructorComments
   * @param instructorComments
   * @param hasStudentComments
   * @param studentComments
   * @param isAutoPost
   * @param clearCommentsIfRevertOverrides Whether comments should be cleared if override revert
   * @return
   */
  private GradeDetail persistGrade(Id gradeId, BigDecimal scoreBD, String textInput, boolean hasInstructorComments,
      FormattedText instructorComments, boolean hasStudentComments, FormattedText studentComments, boolean isAutoPost,
      boolean clearCommentsIfRevertOverrides)
  {
    GradeDetail grade;
    try
    {
      // The grade row must already exist. A missing id surfaces as an unchecked
      // PersistenceRuntimeException.
      grade = getDAOSupport().loadById(gradeId);
    }
    catch (KeyNotFoundException knfe)
    {
      // grade should exist
      throw new PersistenceRuntimeException(knfe);
    }

    // Any save replaces an automatic zero. Its score and grade are cleared and the flag reset
    // before the new input is applied.
    if (Boolean.TRUE.equals(grade.getAutomaticZero()))
    {
      grade.setManualScoreBigDecimal(null);
      grade.setManualGrade(null);
      grade.setAutomaticZero(Boolean.FALSE);
    }
    // textInput must not be null here. "-" or empty clears both posted and pending values, and the
    // comments too when clearCommentsIfRevertOverrides is true.
    if (textInput.equals("-") || textInput.equals(""))
    {
      BigDecimal ms = null;
      grade.setManualScoreBigDecimal(ms);
      grade.setManualGrade(null);
      grade.setPendingManualScore(null);
      grade.setPendingManualGrade(null);
      if (clearCommentsIfRevertOverrides)
      {
        grade.setStudentComments(null);
        grade.setInstructorComments(null);
      }

      // If there are no posted attempts, grading becomes required
      if (!isAutoPost)
      {
        // For a cleared pending grade with no posted attempts left, the grade is flagged as
        // needing grading. The status from the updated object is written directly with SQL before
        // the full persist.
        long count = AttemptDAO.get().countAttemptsPostedForGrade(gradeId);
        if (count == 0L)
        {
          grade.setGradingRequired(true);
          setStatus(gradeId, grade.getStatus());
        }
      }
    }
    else
    {
      if (isAutoPost)
      {
        // A NaN score is stored as null while the text grade is still saved. A posted grade
        // replaces any pending one.
        grade.setManualScoreBigDecimal(Double.isNaN(scoreBD.doubleValue()) ? null : scoreBD);
        grade.setManualGrade(textInput);
        grade.setPendingManualScore(null);
        grade.setPendingManualGrade(null);
      }
      else
      {
        // A pending grade clears the posted override, so only one of posted and pending holds a
        // value.
        grade.setPendingManualScore(Double.isNaN(scoreBD.doubleValue()) ? null : scoreBD);
        grade.setPendingManualGrade(textInput);
        BigDecimal ms = null;
        grade.setManualScoreBigDecimal(ms);
        grade.setManualGrade(null);
      }

      // Save the comments
      if (hasStudentComments)
      {
        grade.setStudentComments(studentComments);
      }
      if (hasInstructorComments)
      {
        grade.setInstructorComments(instructorComments);
      }
    }

    // clear the perf code
    grade.setPerfCodeId(null);
    grade.setOverrideDate(Calendar.getInstance());

    getDAOSupport().persist(grade);

    // The cached statistic is cleared by grade id here, while the public persistGrade clears it by
    // item id.
    CachedItemStatDAO.get().deleteByGradeId(gradeId);

    return grade;
  }

  public void increaseVersion(Id gradeId)
  {
    // Writes status to itself, changing no data. The row is still updated, so any update-driven
    // versioning on gradebook_grade is triggered.
    JdbcQueryHelper noopUpdate = new JdbcQueryHelper("UPDATE gradebook_grade SET status = status WHERE pk1 = ?");
    noopUpdate.setId(1, gradeId);

    noopUpdate.executeUpdate();
  }

  private void setStatus(Id gradeId, int status)
  {
    JdbcQueryHelper update = new JdbcQueryHelper("UPDATE gradebook_grade SET status = ? WHERE pk1 = ?");
    update.setInt(1, status);
    update.setId(2, gradeId);

    update.executeUpdate();
  }


  public GradeDetail loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = query.getCriteria();
    // The not-null check and the equality must both hold, so only rows that have a batch uid can
    // match.
    c.add(c.isNotNull("batchUid"));
    c.add(c.equal("batchUid", batchUid));
    return getDAOSupport().load(query);
  }


  /**
   * Deletes the gradebook_grade rows of calculated gradable items in the course that have
   * the given perf code.
   * 
   * Nothing is deleted if either id is not valid.
   * 
   * @param courseId Id
   * @param perfCodeId Id
   */
  public void deleteCalculatedGradesByCourseIdAndPerfCodeId(Id courseId, Id perfCodeId)
  {
    //validate parameters
    if (!Id.isValid(courseId) || !Id.isValidPkId(perfCodeId))
    {
      return;
    }

    JdbcQueryHelper jdbcQueryHelper = new JdbcQueryHelper(
        "delete from gradebook_grade where "
            + "gradebook_grade.perf_code_pk1=? and gradebook_grade.gradebook_main_pk1 in "
            + "( select gm.pk1 from gradebook_main gm where gm.calculated_ind<>'N' and gm.crsmain_pk1=? )"
        );

    jdbcQueryHelper.setId(1, perfCodeId);
    jdbcQueryHelper.setId(2, courseId);

    jdbcQueryHelper.executeUpdate();
  }


  /**
   * Delegates to {@link #deleteCalculatedGradesByCourseIdAndPerfCodeId(Id, Id)} after looking up
   * the current course id.
   * 
   * @param perfCodeId perf code Id.
   */
  public void deleteCalculatedGradesByPerfCodeId(Id perfCodeId)
  {
    // Uses the course from the current request context. Without a course there, the validity check
    // below makes this a no-op.
    Id courseId = ContextManagerFactory.getInstance().getContext().getCourseId();
    deleteCalculatedGradesByCourseIdAndPerfCodeId(courseId, perfCodeId);
  }
}
