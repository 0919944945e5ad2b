package blackboard.persist.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.course.Course;
import blackboard.data.course.Course.ServiceLevel;
import blackboard.data.course.CourseCourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembership.CourseAccommodationCount;
import blackboard.data.course.CourseMembership.CourseMembershipCount;
import blackboard.data.course.CourseMembership.Role;
import blackboard.data.course.CourseMembership.RoleBucket;
import blackboard.data.course.CourseMembershipPersistListener;
import blackboard.data.course.CourseMembershipUID;
import blackboard.data.course.CourseUtil;
import blackboard.data.course.GroupMembership;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbTypeDML;
import blackboard.db.DbUtil;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.SearchOperator;
import blackboard.persist.content.avlrule.AvailabilityRuleDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleDbPersister;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleJoinQuery.Join;
import blackboard.persist.impl.SimpleJoinQuery.JoinType;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.persist.user.UserSearch.SearchKey;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.blog.BlogManagerFactory;
import blackboard.platform.context.AuditContainer;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentAttemptManager;
import blackboard.platform.coursecontent.AssignmentAttemptManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.Reference;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.persist.impl.CourseRoleDAO;
import blackboard.platform.security.persist.impl.CourseRoleDbMap;
import blackboard.platform.security.persist.impl.CourseRoleEntitlementDbMap;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.FluentIterable;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class CourseMembershipDAO extends SimpleDAO<CourseMembership>
{
  private static final String[] USER_FIELDS = { "id", "FamilyName", "GivenName", "Title", "MiddleName", "OtherName", "Suffix" };
  private static final DbObjectMap USER_MAP = new FilteredDbObjectMap(blackboard.persist.user.impl.UserDbMap.MAP, USER_FIELDS);

  private static final String[] COURSE_MEM_FIELDS = { "id", "UserId", "CourseId", "DataSourceId", "Role" };
  private static final DbObjectMap COURSE_MEM_MAP = new FilteredDbObjectMap(CourseMembershipDbMap.MAP, COURSE_MEM_FIELDS);
  
  private static final String QUERY_PREFIX = "coursemembership/coursemembership/";
  /**
   * Pass as the row status to match memberships in any status.
   */
  public static final int IGNORE_ROW_STATUS = -1;
  
  /**
   * Memoized, so get() builds one shared DAO lazily, on first call and thread-safely.
   */
  private static final Supplier<CourseMembershipDAO> DAO_SUPPLIER = Suppliers.memoize(
      new Supplier<CourseMembershipDAO>()
      {
        @Override
        public CourseMembershipDAO get()
        {
          return new CourseMembershipDAO();
        }
      });

  private final PersistPermission PERSIST_PERMISSION = new PersistPermission("CourseMembership", "persist");
  private final PersistPermission DELETE_PERMISSION = new PersistPermission("CourseMembership", "delete");
  
  private final CourseMembershipUIDDAO _uidDAO;
  
  // DAO supports for queries with nested user and/or batch uid objects
  private final DAOSupport<CourseMembership> _courseMembershipWithUserDaoSupport;
  private final DAOSupport<CourseMembership> _courseMembershipWithUserAndBatchUidDaoSupport;
  private final DAOSupport<CourseMembership> _courseMembershipWithBatchUidDaoSupport;

  /**
   * Get a DAO instance
   * @return CourseMembershipDAO
   */
  public static CourseMembershipDAO get()
  {
    return DAO_SUPPLIER.get();
  }
  
  public CourseMembershipDAO()
  {
    super(CourseMembership.class, CourseMembershipDbMap.MAP, Optional.<String>absent());
    
    _uidDAO = CourseMembershipUIDDAO.get();
    // Changes to course roles also clear this DAO's query cache.
    getDAOSupport().associateQueryCache(CourseRoleDAO.get());
    
    _courseMembershipWithUserDaoSupport = new DAOSupport<CourseMembership>(CourseMembership.class, CourseMembershipDbMap.MAP, Optional.of("withUser"));
    _courseMembershipWithUserAndBatchUidDaoSupport = new DAOSupport<CourseMembership>(CourseMembership.class, CourseMembershipDbMap.MAP, Optional.of("withUserAndBatchUid"));
    _courseMembershipWithBatchUidDaoSupport = new DAOSupport<CourseMembership>(CourseMembership.class, CourseMembershipDbMap.MAP, Optional.of("withBatchUid"));
  }

  /**
   * Load list of course memberships by course membership ids with user object attached.
   * @param ids course membership ids
   * @return list of course memberships.
   * @throws PersistenceRuntimeException
   */
  public List<CourseMembership> loadWithUserByIds(List<Id> ids) throws PersistenceRuntimeException 
  {
    // An empty list returns at once, so no empty IN clause is built; a null list throws.
    if (ids.size() == 0) return Collections.<CourseMembership>emptyList();
    
    final String aliasCourseMembership = "csm";
    final String aliasUser = "usr";

    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, aliasCourseMembership);
    query.addJoin(JoinType.Inner, UserDbMap.MAP, aliasUser, "id", "UserId", true);

    Criteria criteria = query.getCriteria();
    // Only memberships and users whose RowStatus is 0 are returned, so a disabled user drops the
    // row.
    criteria.add(criteria.createBuilder(aliasCourseMembership).in("id", (Object[])ids.toArray(new Id[0])));
    criteria.add(criteria.createBuilder(aliasCourseMembership).equal("RowStatus", 0));
    criteria.add(criteria.createBuilder(aliasUser).equal("RowStatus", 0));

    DbBbObjectMapUnmarshaller unmarshaller = new DbBbObjectMapUnmarshaller(CourseMembershipDbMap.MAP, aliasCourseMembership);
    unmarshaller.addNestedMapping("User", UserDbMap.MAP, aliasUser);
    
    query.setUnmarshaller(unmarshaller);
    
    return getDAOSupport().loadList(query);    
  }

  /**
   * Load course members by list of ids, course ids, user ids and roles.
   * @param courseUserIds course member ids
   * @param courseIds course ids
   * @param userIds user ids
   * @param roles course roles
   * @return list of course members.
   */
  public List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIds(List<Id> courseUserIds, List<Id> courseIds, List<Id> userIds,  List<Role> roles) throws PersistenceRuntimeException
  {
    // Splits the id list when it is longer than the database's IN-list limit, and runs one query
    // per chunk.
    DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
    int batchSize = dml.getDefaultInExpressionParameterLimit();
    List<List<Id>> subLists = null;
    boolean hasCourseUserIdsList = false;
    // Membership ids win over user ids. Only one list is chunked, so if both are over the limit
    // the user id list is sent whole with every chunk.
    if (null != courseUserIds && courseUserIds.size() > batchSize) {
      subLists = CollectionUtils.splitListIntoGroups(courseUserIds, batchSize);
      hasCourseUserIdsList = true;
    } else if (null != userIds && userIds.size() > batchSize) {
      subLists = CollectionUtils.splitListIntoGroups(userIds, batchSize);
    } else {
      return loadByIdsAndCourseIdsAndUserIdsAndRoleIdsForUnderLimitLists(courseUserIds, courseIds, userIds, roles);
    }
    // Results are joined chunk by chunk, so each chunk's color-index ordering holds only within
    // that chunk.
    List<CourseMembership> results = new ArrayList<CourseMembership>();
    if (CollectionUtils.notEmpty(subLists)) {
      for (List<Id> subList : subLists) {
        if (hasCourseUserIdsList) {
          results.addAll(loadByIdsAndCourseIdsAndUserIdsAndRoleIdsForUnderLimitLists(subList, courseIds, userIds, roles));
        } else {
          results.addAll(loadByIdsAndCourseIdsAndUserIdsAndRoleIdsForUnderLimitLists(courseUserIds, courseIds, subList, roles));
        }
      }
    }
    return results;
  }
  
  /**
   * Runs a single query with one IN list. Membership ids replace user ids when both are given.
   */
  private List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIdsForUnderLimitLists(List<Id> courseUserIds, List<Id> courseIds, List<Id> userIds,  List<Role> roles){
    List<CourseMembership> results = new ArrayList<CourseMembership>();
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP, "cm");
    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder("cm");
    
    // When every filter is null or empty, no query runs and an empty list is returned, not the
    // whole table.
    boolean runQuery = false;
    
    // search on ids of courseMembership objects if provided
    if (null != courseUserIds && !courseUserIds.isEmpty()) {
      criteria.add(builder.in("id", courseUserIds.toArray()));
      runQuery = true;
    } else if (null != userIds && !userIds.isEmpty()) {
      criteria.add(builder.in("UserId", userIds.toArray()));
      runQuery = true;
    }

    // search on list of courses if provided.
    if (null != courseIds && !courseIds.isEmpty()) {
      criteria.add(builder.in("CourseId", courseIds.toArray()));
      runQuery = true;
    }

    // search on list of roles if provided. 
    if (null != roles && !roles.isEmpty()) {
      criteria.add(builder.in("Role", CourseMembership.getRoleIdentifers(roles).toArray()));
      runQuery = true;
    }
    if (runQuery) {
      results = loadListAndSetColorIndexIfRequired(getDAOSupport(), query);
    }

    return results;
  }

  /**
   * Load course membership by id such that status of course membership is 'ENABLED' ie '0'
   * @param id - studentId Id
   * @return a {@link CourseMembership} object
   * @throws KeyNotFoundException if not found
   * @throws PersistenceRuntimeException if there is an error running the query
  */
  public CourseMembership loadByIdWithValidRowStatus(Id id)
    throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("id", id);
    query.addWhere("RowStatus", 0);
    query.setCacheable(true);
    
    return getDAOSupport().load(query);
  }
  
  /**
   * Load course membership by id, optionally loading nested user and/or batch
   * uid objects.
   * @param id - studentId Id
   * @param withUser load nested user object
   * @param withBatchUid load nested batch uid object
   * @return a {@link CourseMembership} object
   * @throws KeyNotFoundException if not found
   * @throws PersistenceRuntimeException if there is an error running the query
   */
  public CourseMembership loadById(Id id, boolean withUser, boolean withBatchUid)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    if (withUser) {
      if (withBatchUid) {
        ExternalSelectQuery query = withUserAndBatchUidQuery("load.by.id.heavy.with.batchuid");
        query.setValue("id", id);
        return _courseMembershipWithUserAndBatchUidDaoSupport.load(query);
      } else {
        ExternalSelectQuery query = withUserQuery("load.by.id.heavy");
        query.setValue("id", id);
        return _courseMembershipWithUserDaoSupport.load(query);
      }
    } else {
      if (withBatchUid) {
        ExternalSelectQuery query = withBatchUidQuery("load.by.id.with.batchuid");
        query.setValue("id", id);
        return _courseMembershipWithBatchUidDaoSupport.load(query);
      } else {
        return loadById(id);
      }
    }
  }

  /**
   * Load course members by user Id
   * @param userId
   * @param actAsInstructor
   * @return the list of course members
   * @throws PersistenceRuntimeException if there is an error running the query
  */
  public List<CourseMembership> loadByUserIdAndActAsInstructor(Id userId, boolean actAsInstructor) {
    // Always limits to available memberships in enabled courses; only the instructor flag of the
    // role can vary.
    SimpleJoinQuery query = buildCourseMembershipQueryByUserId(userId, true, true);
    Join crJoin = query.addJoin(JoinType.Inner, CourseRoleDbMap.MAP, "r", "Identifier", "Role", false);
    crJoin.getCriteria().add(crJoin.getCriteria().equal("IsActAsInstructor", actAsInstructor));

    return loadListAndSetColorIndexIfRequired(getDAOSupport(), query);
  }
  
  /**
   * Build the query loading course members by user Id
   * @param userId
   * @param onlyAvailable
   * @param excludeDisabledCourses
   * @return the query
   */
  private SimpleJoinQuery buildCourseMembershipQueryByUserId(Id userId, boolean onlyAvailable, boolean excludeDisabledCourses) {
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "m");
    query.setSingleObject(true);

    CriterionBuilder builder = query.getCriteria().createBuilder("m");
    
    query.addJoin(JoinType.Inner, CourseDbMap.MAP, "c", "id", "CourseId", false);
    final CriterionBuilder courseBuilder = query.getCriteria().createBuilder("c");
    query.getCriteria().add(builder.equal("UserId", userId));
    query.getCriteria().add(
      builder.or(
        builder.equal("RowStatus", 0),
        builder.and(
          courseBuilder.equal("RowStatus", 2),
          builder.equal("RowStatusCrsDisable", 0)
        )
      )
    );
    if (onlyAvailable) {
      query.getCriteria().add(builder.equal("IsAvailable", true));
    }
    // excludeDisabledCourses then requires course RowStatus 0, so the second branch of the OR
    // above can never match.
    if (excludeDisabledCourses) {
      query.getCriteria().add(courseBuilder.equal("RowStatus", 0));
    }

    OrderBy order = query.getOrderBy();
    order.add(order.ascending("EnrollmentDate"));
    query.setCacheable(true);
    return query;    
  }

  /**
   * Load course members by user Id
   * @param userId
   * @param withUser load nested user object
   * @param onlyAvailable
   * @param excludeDisabledCourses
   * @return the list of course members
   * @throws PersistenceRuntimeException if there is an error running the query
  */
  public List<CourseMembership> loadByUserId(Id userId, boolean withUser, boolean onlyAvailable, boolean excludeDisabledCourses)
    throws PersistenceRuntimeException 
  {
    if (withUser) {
      ExternalSelectQuery query = withUserQuery("load.by.userid.heavy");
      query.setValue("userId", userId);
      query.setVariable("onlyAvailable", onlyAvailable);
      query.setVariable("excludeDisabledCourses", excludeDisabledCourses);
      return loadListAndSetColorIndexIfRequired(_courseMembershipWithUserDaoSupport, query);
    } else {
      SimpleJoinQuery query = buildCourseMembershipQueryByUserId(userId, onlyAvailable, excludeDisabledCourses);
      return loadListAndSetColorIndexIfRequired(getDAOSupport(), query);
    }
  }

  /**
   * Load course member IDs by user Id
   * @param userId
   * @param onlyAvailable
   * @param excludeDisabledCourses
   * @return the list of course member ids
   * @throws PersistenceRuntimeException if there is an error running the query
  */
  public List<Id> loadIdsByUserId(Id userId, boolean onlyAvailable, boolean excludeDisabledCourses) throws PersistenceRuntimeException {
    // Goes through loadByUserId, which may persist color indexes.
    return
      FluentIterable.from(loadByUserId(userId, false, onlyAvailable, excludeDisabledCourses))
        .transform(new Function<CourseMembership, Id>()
        {
          @Override
          public Id apply(CourseMembership membership)
          {
            return membership.getId();
          }
        })
      .toList();
  }
  
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public List<Id> loadCourseIdsByUser(final Id userId) throws PersistenceRuntimeException
  {
    LoadCourseIdsByUserQuery query = new LoadCourseIdsByUserQuery(userId);
    return (List<Id>) (List) getDAOSupport().loadList(query);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public List<Id> loadCourseIdsByUser(final Id userId, final Boolean excludeHidden) throws PersistenceRuntimeException
  {
    LoadCourseIdsByUserQuery query = new LoadCourseIdsByUserQuery(userId, excludeHidden);
    return (List<Id>) (List) getDAOSupport().loadList(query);
  }
  
  /**
   * Load a course member objects by user Id
   * @param userId
   * @param serviceLevel [optional]
   * @param roles [optional]
   * @param verifyCourse if true, verify that course is available
   * @return the list of course members
   * @throws PersistenceRuntimeException if there is an error running the query
  */
  public List<CourseMembership> loadByUserIdAndRoles(Id userId, ServiceLevel serviceLevel, List<Role> roles, boolean verifyCourse) throws PersistenceRuntimeException {
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "m");
    query.setSingleObject(true);

    CriterionBuilder builder = query.getCriteria().createBuilder("m");
    
    // A null role list means all roles; an empty list builds an empty IN.
    if (roles != null) {
      query.getCriteria().add(builder.in("Role", CourseMembership.getRoleIdentifers(roles).toArray()));
    }
    query.getCriteria().add(builder.equal("UserId", userId));
    query.getCriteria().add(builder.equal("IsAvailable", true));
    

    query.addJoin(JoinType.Inner, CourseDbMap.MAP, "c", "id", "CourseId", false);
    final CriterionBuilder courseBuilder = query.getCriteria().createBuilder("c");
    query.getCriteria().add(
      builder.or(
        builder.equal("RowStatus", 0),
          builder.and(
          courseBuilder.equal("RowStatus", 2),
          builder.equal("RowStatusCrsDisable", 0)
        )
      )
        
    );
    
    // verifyCourse requires the course to be enabled, which again makes the disabled-course branch
    // above unreachable.
    if (verifyCourse)
    {
      query.getCriteria().add(courseBuilder.equal("RowStatus", 0));
    }

    if (serviceLevel != null) {
      query.getCriteria().add(courseBuilder.equal("ServiceLevelType", serviceLevel));
    }

    query.setCacheable(true);
    return loadListAndSetColorIndexIfRequired(getDAOSupport(), query);
  }

  /**
   * Load a course member object by batch UID
   * @param batchUID the batch UID
   * @return the course membership object
   * @throws KeyNotFoundException if no such membership can be found
   * @throws PersistenceRuntimeException
   */
  public CourseMembership loadByBatchUID(String batchUID) throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "m");
    query.setSingleObject(true);
    // The inner join to the uid table means a membership with no batch uid row is never found this
    // way.
    query.addJoin(JoinType.Inner, AnnotationMappingFactory.getMap(CourseMembershipUID.class), "cmuid", "courseMembershipId", "id", false);
    
    Criteria c = query.getCriteria();
    c.add(c.createBuilder("cmuid").equal("batchUID", batchUID));
    query.setCacheable(true);
    return getDAOSupport().load(query);
  }
  
  /**
   * Load course members by course Id, with user objects attached optionally
   * @param courseId
   * @return the list of course members
   * @param withUser load nested user object
   * @param withBatchUid load nested batch uid object
   * @throws PersistenceRuntimeException if there is an error running the query
  */

  public List<CourseMembership> loadByCourseId(Id courseId, boolean withUser, boolean withBatchUid) 
    throws PersistenceRuntimeException 
  {
    final boolean activeMembershipsOnly = true;
    final boolean activeUsersOnly = false;
    SearchKey userSearchKey = null;
    SearchOperator userSearchOp = null;
    String userSearchText = null;

    return loadByCourseId(courseId, withUser, withBatchUid, activeMembershipsOnly, activeUsersOnly,
                          null, null, userSearchKey, userSearchOp, userSearchText);
  }
  
  
  /**
   * Load teaching course members by course Id, with user objects attached optionally
   * @param courseId
   * @return the list of TEACHER type course members
   * @param withUser load nested user object
   * @param withBatchUid load nested batch uid object
   * @throws PersistenceRuntimeException if there is an error running the query
  */

  public List<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId, boolean withUser, boolean withBatchUid)
    throws PersistenceRuntimeException 
  {
    final boolean activeMembershipsOnly = true;
    final boolean activeUsersOnly = false;
    boolean actAsInstructor = true;
    SearchKey userSearchKey = null;
    SearchOperator userSearchOp = null;
    String userSearchText = null;

    return loadByCourseId(courseId, withUser, withBatchUid, activeMembershipsOnly, activeUsersOnly,
                          null,  actAsInstructor, userSearchKey, userSearchOp, userSearchText);
  }
  
  public List<CourseMembership> loadInstructorsByCourseIds(List<Id> courseIds) 
  {
    if ( CollectionUtils.isEmpty(courseIds)) {
      return Collections.emptyList();
    }
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "cu");

    Join crJoin = query.addJoin(JoinType.Inner, CourseRoleDbMap.MAP, "cr", "Identifier", "Role", false);
    crJoin.getCriteria().add(crJoin.getCriteria().equal("IsActAsInstructor", true));
    
    CriterionBuilder criterionBuilder = query.getCriteria().createBuilder();
    query.getCriteria().add(criterionBuilder.in("CourseId", courseIds.toArray()));
    query.getCriteria().add(criterionBuilder.equal("RowStatus", 0));
    query.setSingleObject(true);

    return getDAOSupport().loadList(query);
  }
  
  public List<CourseMembership> loadByCourseId(Id courseId, boolean withUser, boolean withBatchUid, boolean activeMembershipsOnly,
                                               boolean activeUsersOnly, Boolean membershipsAvailable, Boolean actAsInstructor, 
                                               SearchKey userSearchKey, SearchOperator userSearchOp, String userSearchText) 
      throws PersistenceRuntimeException 
  {
    final List<Role> roles = null;
    return loadByCourseId(courseId, withUser, withBatchUid, activeMembershipsOnly, activeUsersOnly, membershipsAvailable,
                          actAsInstructor, userSearchKey, userSearchOp, userSearchText, roles, false);
  }

  public List<CourseMembership> loadByCourseId(Id courseId, boolean withUser, boolean withBatchUid, boolean activeMembershipsOnly,
                                               boolean activeUsersOnly, SearchKey userSearchKey, SearchOperator userSearchOp, 
                                               String userSearchText, RoleBucket roleBucket) 
      throws PersistenceRuntimeException 
  {
    // SUPPORTING means non-instructor roles other than student and guest, so roles is used as an
    // exclusion list. TAKING and VISITING match only student or guest. A null bucket applies no
    // role filter.
    Boolean actAsInstructor = null;
    boolean excludeRoles = false;
    List<Role> roles = null;
    if (roleBucket != null)
    {
      switch (roleBucket)
      {
        case TEACHING:
          actAsInstructor = true;
          break;
        case SUPPORTING:
          actAsInstructor = false;
          roles = new ArrayList<Role>();
          roles.add(Role.STUDENT);
          roles.add(Role.GUEST);
          excludeRoles = true;
          break;
        case TAKING:
          actAsInstructor = false;
          roles = new ArrayList<Role>();
          roles.add(Role.STUDENT);
          break;
        case VISITING:
          actAsInstructor = false;
          roles = new ArrayList<Role>();
          roles.add(Role.GUEST);
          break;
      }
    }
    
    return loadByCourseId(courseId, withUser, withBatchUid, activeMembershipsOnly, activeUsersOnly,
        null, actAsInstructor, userSearchKey, userSearchOp, userSearchText, roles, excludeRoles);
  } 
  
  /**
   * Load course members by course Id, with user objects attached optionally
   * @param courseId
   * @param withUser load nested user object
   * @param withBatchUid load nested batch uid object
   * @param activeMembershipsOnly load only the active memberships in course
   * @param activeUsersOnly load only the active users in course
   * @param membershipsAvailable if set, will only load the users if they are available or unavailable
   * @param roles list of roles
   * @return the list of course members
   * @throws PersistenceRuntimeException if there is an error running the query
  */
  public List<CourseMembership> loadByCourseId(Id courseId, boolean withUser, boolean withBatchUid, boolean activeMembershipsOnly,
                                               boolean activeUsersOnly, Boolean membershipsAvailable, Boolean actAsInstructor, 
                                               SearchKey userSearchKey, SearchOperator userSearchOp, String userSearchText, 
                                               List<Role> roles, boolean excludeRoles) 
      throws PersistenceRuntimeException 
  {
    // The query is picked from the flags. Memberships alone use a plain mapped query; with users
    // or a user search, an external query that joins users is used.
    final String userSearchCriteria = getUserSearchCriteria(userSearchKey, userSearchOp, userSearchText);
    final String rolesSearchCriteria = getRolesSearchCriteria(roles, excludeRoles);
    // A batch uid request without users takes the external query. In that query
    // membershipsAvailable is still applied through variables, whereas the mapped queries ignore
    // it.
    if (!withUser && !activeUsersOnly && null == userSearchCriteria)
    {
      if (withBatchUid)
      {
        ExternalSelectQuery query = withBatchUidQuery("load.by.courseid.with.batchuid");
        setVariablesForExternalQuery(query, courseId, activeMembershipsOnly, membershipsAvailable, 
                                     actAsInstructor, rolesSearchCriteria);
        return _courseMembershipWithBatchUidDaoSupport.loadList(query);
      } 
      else if (null != actAsInstructor)
      {
        SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "cu");
        
        Join crJoin = query.addJoin(JoinType.Inner, CourseRoleDbMap.MAP, "cr", "Identifier", "Role", false);
        crJoin.getCriteria().add(crJoin.getCriteria().equal("IsActAsInstructor", actAsInstructor));  
        addQueryCriteria(query, courseId, activeMembershipsOnly, roles, excludeRoles);
        query.setSingleObject(true);
        query.setCacheable(true);
        return getDAOSupport().loadList(query);
      }
      else
      {
        SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
        addQueryCriteria(query, courseId, activeMembershipsOnly, roles, excludeRoles);
        query.addOrderBy("EnrollmentDate");
        query.setCacheable(true);
        return getDAOSupport().loadList(query);
      }
    }
    else
    {
      if (withBatchUid)
      {
        ExternalSelectQuery query = withUserAndBatchUidQuery("load.by.courseid.heavy.with.batchuid");
        setVariablesForExternalQuery(query, courseId, activeMembershipsOnly, activeUsersOnly,  
                                     membershipsAvailable, actAsInstructor, userSearchCriteria, rolesSearchCriteria);
        return _courseMembershipWithUserAndBatchUidDaoSupport.loadList(query);
      }
      else
      {
        ExternalSelectQuery query = withUserQuery("load.by.courseid.heavy");
        setVariablesForExternalQuery(query, courseId, activeMembershipsOnly, activeUsersOnly,
          membershipsAvailable, actAsInstructor, userSearchCriteria, rolesSearchCriteria);
        return _courseMembershipWithUserDaoSupport.loadList(query);
      }
    }
  }

  private void addQueryCriteria(SelectQuery query, Id courseId, boolean activeMembershipsOnly, List<Role> roles, boolean excludeRoles)
  {
    CriterionBuilder criterionBuilder = query.getCriteria().createBuilder();
    query.getCriteria().add(criterionBuilder.equal("CourseId", courseId));
    if (activeMembershipsOnly)
    {
      query.getCriteria().add(criterionBuilder.equal("RowStatus", 0));
    }

    // A null or empty list adds no role filter; excludeRoles turns the IN into NOT IN.
    if (null != roles && roles.size() > 0)
    {
      if(excludeRoles){
        query.getCriteria().add(criterionBuilder.not(criterionBuilder.in("Role", CourseMembership.getRoleIdentifers(roles).toArray())));
      }
      else{
        query.getCriteria().add(criterionBuilder.in("Role", CourseMembership.getRoleIdentifers(roles).toArray()));
      }
    }
  }

  private void setVariablesForExternalQuery(ExternalSelectQuery query, Id courseId, 
                                            boolean activeMembershipsOnly, Boolean membershipsAvailable, Boolean actAsInstructor,
                                            String rolesSearchCriteria)
  {
    query.setValue("courseId", courseId);
    query.setVariable("activeMembershipsOnly", activeMembershipsOnly);

    if (null != rolesSearchCriteria)
    {
      query.setVariable("activateRolesSearch", true);
      query.setVariable("rolesSearchCriteria", rolesSearchCriteria);
    }
    
    if (null != membershipsAvailable)
    {
      query.setVariable("activateMembershipAvailableSearch", true);
      query.setVariable("availableSearchCriteria", getAvailableSearchCriteria(membershipsAvailable));
    }
    
    if (null != actAsInstructor)
    {
      query.setVariable("activateActAsInstructor", true);
      query.setVariable("actAsInstructor", getActAsIntructorSearchCriteria(actAsInstructor));
    }
    
  }
  
  private void setVariablesForExternalQuery(ExternalSelectQuery query, Id courseId, 
                                            boolean activeMembershipsOnly, boolean activeUsersOnly, Boolean membershipsAvailable,
                                            Boolean actAsInstructor, String userSearchCriteria, String rolesSearchCriteria)
  {
    setVariablesForExternalQuery(query, courseId, activeMembershipsOnly, membershipsAvailable, actAsInstructor, rolesSearchCriteria);
    query.setVariable("activeUsersOnly", activeUsersOnly);
    if (null != userSearchCriteria)
    {
      query.setVariable("activateUserSearch", true);
      query.setVariable("userSearchCriteria", userSearchCriteria);
    }
    
  }

  /**
   * Builds a SQL fragment to drop into the external query, or null when the key or operator is not
   * supported. Example: Contains on GivenName with "o'k" gives upper(u.firstname) like '%O''K%'.
   */
  private String getUserSearchCriteria(SearchKey userSearchKey, SearchOperator userSearchOp, String userSearchText)
  {
    // NotBlank needs no text, so a null text is allowed only for operators that do not require
    // input.
    boolean activateUserSearch = null != userSearchKey &&
    SearchOperator.getDefaultSearchBarOperators().contains(userSearchOp) &&
    (null != userSearchText || !userSearchOp.requiresInput());
    
    String sqlUserSearchKey = "";
    String sqlUserSearchOp = "";
    // A null or empty text becomes "", so Equals with empty text compares against ''.
    String sqlUserSearchText = StringUtil.isEmpty(userSearchText) ? "" : userSearchText;
    String userSearchCriteria = null;

    if (activateUserSearch)
    {
      switch (userSearchKey)
      {
        case GivenName:
          sqlUserSearchKey = "firstname";
          break;
        case FamilyName:
          sqlUserSearchKey = "lastname";
          break;
        case UserName:
          sqlUserSearchKey = "user_id";
          break;
        case Email:
          sqlUserSearchKey = "email";
          break;
        case OtherName:
          sqlUserSearchKey = "othername";
          break;
        case MiddleName:
          sqlUserSearchKey = "middlename";
          break;
        case Title:
          sqlUserSearchKey = "title";
          break;
        case Suffix:
          sqlUserSearchKey = "suffix";
          break;
        default:
          activateUserSearch = false;
      }
    }

    if (activateUserSearch)
    {
      switch (userSearchOp)
      {
        case Contains:
          sqlUserSearchOp = "like";
          sqlUserSearchText = "%" + sqlUserSearchText + "%";
          break;
        case Equals:
          sqlUserSearchOp = "=";
          break;
        case StartsWith:
          sqlUserSearchOp = "like";
          sqlUserSearchText += "%";
          break;
        case NotBlank:
          sqlUserSearchOp = "!=";
          // NotBlank compares against a single space.
          sqlUserSearchText = " ";
          break;
        default:
          activateUserSearch = false;
          break;
      }
    }

    if (activateUserSearch)
    {
      // the search text is embedded in a SQL literal, so single quotes are escaped
      userSearchCriteria = "upper(u."+sqlUserSearchKey + ") " + 
      sqlUserSearchOp + " '" + sqlUserSearchText.toUpperCase().replace("'", "''") + "'";
    }
    
    return userSearchCriteria;
  }
  
  /**
   * Builds a role clause such as " (role = 'S' or role = 'P' ) ", or AND-ed != clauses when
   * excluding. Returns null for a null or empty list.
   */
  private String getRolesSearchCriteria(List<Role> roles, boolean excludeRoles)
  {
    String rolesSearchCriteria = null;
    if (CollectionUtils.notEmpty(roles))
    {
      StringBuilder sb = new StringBuilder(" (");
      if (excludeRoles)
      {
        sb.append(String.format("role != '%s' ", roles.get(0).getIdentifier()));
        for (int i = 1; i < roles.size(); i++)
        {
          sb.append(String.format("and role != '%s' ", roles.get(i).getIdentifier()));
        }
      }
      else
      {
        sb.append(String.format("role = '%s' ", roles.get(0).getIdentifier()));
        for (int i = 1; i < roles.size(); i++)
        {
          sb.append(String.format("or role = '%s' ", roles.get(i).getIdentifier()));
        }
      }
      sb.append(") ");
      
      rolesSearchCriteria = sb.toString();
    }
    return rolesSearchCriteria;
  }  
  
  private String getActAsIntructorSearchCriteria(boolean actAsInstructor)
  {
    String rolesSearchCriteria = null;

    if (actAsInstructor)
    {
        rolesSearchCriteria = "cr.act_as_instructor_ind = 'Y'";
    }
    else
    {
        rolesSearchCriteria = "cr.act_as_instructor_ind != 'Y'";
    }
    
    return rolesSearchCriteria;
  }

  private String getAvailableSearchCriteria(boolean available)
  {
    String availableSearchCriteria = null;

    if (available)
    {
      availableSearchCriteria = "cm.available_ind = 'Y'";
    }
    else
    {
      availableSearchCriteria = "cm.available_ind = 'N'";
    }
    
    return availableSearchCriteria;
  }
  
  /**
   * Load the count of accommodations by course Id
   * @param courseId
   * @param activeMembershipsOnly
   * @param activeUsersOnly
   * @param includedInRosterOnly
   * @param availableMembershipsOnly
   * @param availableUserOnly
   * @param userSearchKey
   * @param userSearchOp
   * @param userSearchText
   * @return total number of accommodations with extension to the due date, extension to the time limit and both
   * @throws PersistenceRuntimeException is returned if there is a database error when loading the data
   */
  public CourseMembership.CourseAccommodationCount loadCountByCourseIdWithUserSearch(Id courseId, boolean activeMembershipsOnly, boolean activeUsersOnly, boolean includedInRosterOnly,
      boolean availableMembershipsOnly, boolean availableUserOnly, SearchKey userSearchKey, SearchOperator userSearchOp,
      String userSearchText) throws PersistenceRuntimeException
  {
    final CourseAccommodationCount courseAccommodationCount = new CourseMembership.CourseAccommodationCount();
    // Same search rules as getUserSearchCriteria, but the text is bound as a parameter value and
    // not embedded in the SQL.
    boolean activateUserSearch = null != userSearchKey && SearchOperator.getDefaultSearchBarOperators().contains(userSearchOp)
        && (null != userSearchText || !userSearchOp.requiresInput());
    ExternalSelectQuery query = withUserQuery("load.count.by.courseid");
    query.setValue("courseId", courseId);
    query.setVariable("activeMembershipsOnly", activeMembershipsOnly);
    // The users table is joined only when the user state or a user search needs it.
    if (activeUsersOnly || activateUserSearch)
    {
      query.setVariable("needsUsersTable", true);
      query.setVariable("activeUsersOnly", activeUsersOnly);
      if (activateUserSearch)
      {
        String userSearchKeyStr = null;
        String userSearchOpr = null;
        String userSearchTextStr = StringUtil.isEmpty(userSearchText) ? "" : userSearchText;
        boolean multibyte = true;
        // A key or operator outside the switches turns the search off, but the users table is
        // still joined.
        switch (userSearchKey)
        {
          case GivenName:
            userSearchKeyStr = "firstname";
            break;
          case FamilyName:
            userSearchKeyStr = "lastname";
            break;
          case UserName:
            userSearchKeyStr = "user_id";
            break;
          case Email:
            userSearchKeyStr = "email";
            multibyte = false; // email is not searched as multibyte
            break;
          case OtherName:
            userSearchKeyStr = "othername";
            break;
          case MiddleName:
            userSearchKeyStr = "middlename";
            break;
          case Title:
            userSearchKeyStr = "title";
            break;
          case Suffix:
            userSearchKeyStr = "suffix";
            break;
          default:
            activateUserSearch = false;
            break;
        }
        switch (userSearchOp)
        {
          case Contains:
            userSearchOpr = "like";
            userSearchTextStr = "%" + userSearchTextStr + "%";
            break;
          case Equals:
            userSearchOpr = "=";
            break;
          case StartsWith:
            userSearchOpr = "like";
            userSearchTextStr += "%";
            break;
          case NotBlank:
            userSearchOpr = "!=";
            userSearchTextStr = " ";
            break;
          default:
            activateUserSearch = false;
            break;
        }

        if (activateUserSearch)
        {
          query.setVariable("activateUserSearch", true);
          query.setVariable("userSearchKey", userSearchKeyStr);
          query.setVariable("userSearchOpr", userSearchOpr);
          query.setValue("userSearchValue", new StringWrapper(userSearchTextStr.toUpperCase(), multibyte));
        }
      }
    }
    query.setVariable("includedInRosterOnly", includedInRosterOnly);
    query.setVariable("availableMembershipsOnly", availableMembershipsOnly);
    query.setVariable("availableUsersOnly", availableUserOnly);
    
    query.setResultHandler(new ResultHandler()
    {
      @Override
      public List<Object> processResults(SelectQuery theQuery, ResultSet rst)
      {
        JdbcQueryHelper getSelectCount = new JdbcQueryHelper(rst);
        // The count object is filled from columns 1 to 4 of the first row. With no row, all counts
        // stay at their defaults.
        if (getSelectCount.next())
        {
          courseAccommodationCount.setCount(getSelectCount.getLong(1));
          courseAccommodationCount.setDueDateAccommodationCount(getSelectCount.getLong(2));
          courseAccommodationCount.setTimeLimitAccommodationCount(getSelectCount.getLong(3));
          courseAccommodationCount.setWithAccommodationCount(getSelectCount.getLong(4));
        }
        return null;
      }
    });

    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }

    return courseAccommodationCount;
  }
  
  /**
   * Load counts by course Id grouped by the given group by criteria
   * @param courseId
   * @param activeMembershipsOnly
   * @param activeUsersOnly
   * @param availableUsersOnly
   * @param includedInRosterOnly
   * @param availableMembershipsOnly
   * @param hasDueDateExceptionOnly
   * @param userSearchKey
   * @param userSearchOp
   * @param userSearchText
   * @param groupBy
   * @return the list of counts based by course roles
   * @throws PersistenceRuntimeException
   */
  public List<CourseMembershipCount> loadCountsByCourseIdWithUserSearchGroupBy(Id courseId, boolean activeMembershipsOnly,
    boolean activeUsersOnly, boolean availableUsersOnly, boolean includedInRosterOnly,
    boolean availableMembershipsOnly, boolean hasDueDateExceptionOnly,
    SearchKey userSearchKey, SearchOperator userSearchOp, String userSearchText, String groupBy)
    throws PersistenceRuntimeException
  {
    final String userSearchCriteria = getUserSearchCriteria(userSearchKey, userSearchOp, userSearchText);
    ExternalSelectQuery query = withUserQuery("select.counts.by.courseid.groupby");
    query.setValue("courseId", courseId);
    query.setVariable("activeMembershipsOnly", activeMembershipsOnly);
    if (activeUsersOnly || availableUsersOnly || null != userSearchCriteria)
    {
      query.setVariable("needsUsersTable", true);
      query.setVariable("activeUsersOnly", activeUsersOnly);
      query.setVariable("availableUsersOnly", availableUsersOnly);
      if (null != userSearchCriteria)
      {
        query.setVariable("activateUserSearch", true);
        query.setVariable("userSearchCriteria", userSearchCriteria);
      }
    }
    query.setVariable("includedInRosterOnly", includedInRosterOnly);
    query.setVariable("availableMembershipsOnly", availableMembershipsOnly);
    query.setVariable("hasDueDateExceptionOnly", hasDueDateExceptionOnly);
    // A null groupBy is refused before any query runs.
    if (groupBy != null)
    {
      query.setVariable("groupBy", groupBy);
      return getSelectCountGroupBy(query);
    }
    else
    {
      // illegal query, throw an exception
      throw new PersistenceRuntimeException("no group by criteria");
    }
  }

  public Integer loadCountsByExchangeableRelationship(Id studentId, Id instructor) throws PersistenceRuntimeException
  {
      StringBuilder sql = new StringBuilder("select count(1) from course_users m1  inner join course_users m2 on " +
              "m1.crsmain_pk1 = m2.crsmain_pk1 ").append("and m1.users_pk1 = ? and m2.users_pk1 = ? and ( " +
                      "(m1.role = 'S' and m2.role = 'P') OR")
             .append(" (m1.role = 'P' and m2.role = 'S'))");
      JdbcQueryHelper query = new JdbcQueryHelper(sql.toString() );
      query.setId(1,studentId);
      query.setId(2,instructor);
      query.executeQuery();

      // A count query always returns one row, so reading the first row without checking is enough.
      query.next();
      return query.getInt(1);
  }

  /**
   * Runs the group by query and returns one count per course role identifier.
   */
  private List<CourseMembershipCount> getSelectCountGroupBy(ExternalSelectQuery query)
  {
    final List<CourseMembershipCount> resultList = new ArrayList<CourseMembershipCount>();

    query.setResultHandler(new ResultHandler()
    {
      @Override
      public List<Object> processResults(SelectQuery theQuery, ResultSet rst)
      {
        JdbcQueryHelper getSelectCount = new JdbcQueryHelper(rst);
        while (getSelectCount.next())
        {

          String ident = getSelectCount.getString(1);
          CourseMembership.CourseMembershipCount cms = new CourseMembership.CourseMembershipCount();
          Long count = getSelectCount.getLong(2);
          // Rows with a null role identifier or count are dropped.
          if (ident != null && count != null)
          {
            cms.setCount(count);
            cms.setCourseRoleIdent(CourseRole.Ident.fromIdentifier(ident));
            cms.setIdent(ident);
            resultList.add(cms);
          }
        }

        // return value not used
        return null;
      }
    });

    // Execute selection of count
    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }

    return resultList;
  }

  /**
   * Load explicitly disabled course members by course Id
   * @param courseId
   * @return the list of course members
   * @throws PersistenceRuntimeException if there is an error running the query
   */
  public List<CourseMembership> loadExplicitlyDisabledByCourseId(Id courseId)
    throws PersistenceRuntimeException 
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("RowStatus", 2);
    query.setCacheable(true);

    return getDAOSupport().loadList(query);
  }
  
 
  /**
   * Load course members by course Id and role, with user objects attached optionally
   * @param courseId
   * @param role
   * @param withUser load nested user object
   * @return the list of course members
   * @throws PersistenceRuntimeException if there is an error running the query
  */
  public List<CourseMembership> loadByCourseIdAndRole(Id courseId, Role role, boolean withUser)
    throws PersistenceRuntimeException 
  {
    if (withUser)
    {
      ExternalSelectQuery query = withUserQuery("load.by.courseid.and.role.heavy");
      query.setValue("courseId", courseId);
      query.setValue("roleId", new StringWrapper(role.getIdentifier(), true));
      return _courseMembershipWithUserDaoSupport.loadList(query);
    }
    else
    {
      SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
      query.addWhere("CourseId", courseId);
      query.addWhere("Role", role.getIdentifier());
      query.addWhere("RowStatus", 0);
      query.addOrderBy("EnrollmentDate");
      query.setCacheable(true);
      
      return getDAOSupport().loadList(query);
    }
  }

  public List<Id> loadIdsByCourseIdAndRole(final Id courseId, final Role role)
  {
    final StringBuilder sql = new StringBuilder("select cu.pk1 from course_users cu ");
    sql.append("inner join users u on (cu.users_pk1 = u.pk1) where cu.crsmain_pk1=? and cu.row_status = 0 and u.row_status = 0");
    if (role != null)
    {
      sql.append(" and cu.role=? ");
    }
    final JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());
    query.setId(1, courseId);
    if (role != null)
    {
      query.setNString(2, role.getIdentifier());
    }
    return query.getAllIds(CourseMembership.DATA_TYPE);
  }


  /**
   * Loads a list of course membership objects with the specified roles under the course.
   *
   * @param courseId ID of the course.
   * @param roles    List of roles to filter with.
   * @return List of {@link CourseMembership} objects with the specified roles, ordered by enrollment date.
   * @throws PersistenceRuntimeException If there's an error loading the membership objects.
   */
  public List<CourseMembership> loadByCourseIdAndRoles(Id courseId, List<Role> roles) throws PersistenceRuntimeException
  {
    if (CollectionUtils.isEmpty(roles))
    {
      return Collections.emptyList();
    }

    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    Criteria crit = query.getCriteria();
    crit.add(crit.equal("CourseId", courseId));
    crit.add(crit.equal("RowStatus", 0));
    crit.add(crit.in("Role", CourseMembership.getRoleIdentifers(roles).toArray()));

    query.addOrderBy("EnrollmentDate");
    query.setCacheable(true);

    return getDAOSupport().loadList(query);
  }

  /**
   * Load a list of all course memberships not in role 'STUDENT' or 'GUEST'.
   *
   * @param courseId ID of the course.
   * @return List of {@link CourseMembership} objects with roles other than 'STUDENT' or 'GUEST'.
   * @throws PersistenceRuntimeException If there's an error loading the membership objects.
   */
  public List<CourseMembership> loadNonStudentsAndGuests(Id courseId) throws PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    Criteria crit = query.getCriteria();
    crit.add(crit.equal("CourseId", courseId));
    crit.add(crit.equal("RowStatus", 0));
    crit.add(crit.notEqual("Role", Role.STUDENT.getIdentifier()));
    crit.add(crit.notEqual("Role", Role.GUEST.getIdentifier()));
    query.setCacheable(true);
    
    return getDAOSupport().loadList(query);
  }
  
  /**
   * Load course members by group Id
   * @param courseId
   * @param groupId
   * @return the list of course members
   * @throws PersistenceRuntimeException if there is an error running the query
  */
  public List<CourseMembership> loadByCourseAndGroupId(Id courseId, Id groupId)
    throws PersistenceRuntimeException 
  {
    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "cu");

    Join gMJoin = query.addJoin(JoinType.Inner, GroupMembershipDbMap.MAP, "gm", "courseMembershipId", "id", false);
    gMJoin.getCriteria().add(gMJoin.getCriteria().equal("groupId", groupId));
    
    CriterionBuilder criterionBuilder = query.getCriteria().createBuilder();
    if (courseId != null)
    {
      Criterion courseIdCriterion = criterionBuilder.equal("CourseId", courseId);
      query.getCriteria().add(courseIdCriterion);
      query.setCacheable(true);
    }
    query.setSingleObject(true);

    return getDAOSupport().loadList(query);
  }
  
  /**
   * Load course member by group Id
   * @param groupId
   * @return members for course membership load
   * @throws PersistenceRuntimeException if there is an error running the query
  */
  public List<CourseMembership> loadByGroupId(Id groupId)
  {
    return loadByCourseAndGroupId(null, groupId);
  }
  
  /**
   * Load a course member with a user object attached
   * @param courseId
   * @param userId
   * @return a {@link CourseMembership} object
   * @throws KeyNotFoundException if not found
   * @throws PersistenceRuntimeException if there is an error running the query
   */
  public CourseMembership loadByCourseAndUserIdWithUser(Id courseId, Id userId)
    throws KeyNotFoundException, PersistenceRuntimeException 
  {
    // Defaults to any availability with RowStatus 0, that is, enabled memberships only.
    return loadByCourseAndUserIdWithUser(courseId, userId, false, 0);
  }
  
  /**
   * Load a course member with a user object attached
   * @param courseId
   * @param userId
   * @param onlyAvailable
   * @param rowStatus
   * @return a {@link CourseMembership} object
   * @throws KeyNotFoundException if not found
   * @throws PersistenceRuntimeException if there is an error running the query
   */
  public CourseMembership loadByCourseAndUserIdWithUser(Id courseId, Id userId, boolean onlyAvailable, int rowStatus)
    throws KeyNotFoundException, PersistenceRuntimeException 
  {
    ExternalSelectQuery query = withUserQuery("load.by.courseid.and.userid.heavy");
    query.setValue("userId", userId);
    query.setValue("courseId", courseId);
    query.setVariable("availableMembershipsOnly", onlyAvailable);
    // onlyAvailable overrides rowStatus to 0; pass IGNORE_ROW_STATUS (-1) without it to match any
    // status.
    if (onlyAvailable)
    {
      // if checking for available only, also require rowStatus = ENABLED
      rowStatus = 0;
    }
    boolean useStatusCondition = (rowStatus != IGNORE_ROW_STATUS);
    query.setVariable("useStatusCondition", useStatusCondition);
    query.setValue("rowStatus", rowStatus);

    return _courseMembershipWithUserDaoSupport.load(query);
  }
  
  /**
   * Load a course member with a batchUID attached
   * @param courseId
   * @param userId
   * @return a {@link CourseMembership} object
   * @throws KeyNotFoundException if not found
   */
  public CourseMembership loadByCourseAndUserIdWithBatchUid(Id courseId, Id userId)
    throws KeyNotFoundException 
  {
    ExternalSelectQuery query = withBatchUidQuery("load.by.courseid.and.userid.with.batchuid");
    query.setValue("courseId", courseId);
    query.setValue("userId", userId);
    
    return _courseMembershipWithBatchUidDaoSupport.load(query);
  }
  
  /**
   * Load a course member object
   * @param courseId
   * @param userId
   * @param onlyAvailable
   * @param rowStatus
   * @return a {@link CourseMembership} object
   * @throws KeyNotFoundException if not found
   * @throws PersistenceRuntimeException if there is an error running the query
   */
  public CourseMembership loadByCourseUserStatusAvailable(
    Id courseId, Id userId, boolean onlyAvailable, int rowStatus)
    throws KeyNotFoundException, PersistenceRuntimeException 
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("UserId", userId);
    if (onlyAvailable)
    {
      query.addWhere("IsAvailable", Boolean.TRUE);
      // if checking for available only, also require rowStatus = ENABLED
      rowStatus = 0;
    }
    if (rowStatus != IGNORE_ROW_STATUS)
    {
      query.addWhere("RowStatus", rowStatus);      
    }
    query.setCacheable(true);
    return getDAOSupport().load(query);
  }


  /**
   * Load parent-to-child membership pairs for the specified child course
   * @param childCourseId
   * @return map of parent-child membership pairs, or null if the query fails
   * @throws PersistenceRuntimeException
   */
  public Map<CourseMembership, CourseMembership> loadParentToChildStudentMembershipMap(Id childCourseId) 
    throws PersistenceRuntimeException
  {
    Map<CourseMembership, CourseMembership> map = new HashMap<CourseMembership, CourseMembership>();

    SimpleJoinQuery query = new SimpleJoinQuery(CourseMembershipDbMap.MAP, "cu1");
    
    Join join = query.addJoin(JoinType.Inner, CourseMembershipDbMap.MAP, "cu2", "UserId", "UserId", true);

    Criteria c = query.getCriteria();
    // Pairs each student membership in the parent, whose ChildCourseId is the child course, with
    // the same user's enabled membership in that child course.
    c.add(join.getCriteria().equal("CourseId", new Reference("cu1", "ChildCourseId")));
    c.add(c.createBuilder("cu1").equal("Role", CourseRole.Ident.Student.getIdentifier()));
    c.add(c.createBuilder("cu1").equal("ChildCourseId", childCourseId));
    c.add(c.createBuilder("cu2").equal("RowStatus", 0));
    query.setCacheable(true);
    
    List<?> results;
    try 
    {
      results = getDAOSupport().loadList(query);
    }
    catch (PersistenceRuntimeException e)
    {
      return null;
    }
    
    for (Object result : results) 
    {
      @SuppressWarnings("unchecked")
      List<Object> resultList = (List<Object>) result;
      // With the join's single-object flag off, each result is a list: the parent membership at
      // index 0 and the child membership at index 1.
      map.put((CourseMembership)resultList.get(0), (CourseMembership)resultList.get(1));
    }
    return map;
  }
  
  /**
   * Loads and returns the user Id for the specified course membership Id. Only the
   * id and user id columns are loaded.
   * @param id
   * @return the user id
   * @throws KeyNotFoundException
   * @throws PersistenceRuntimeException
   */
  public Id loadUserIdByCourseMembershipId(Id id) throws KeyNotFoundException, PersistenceRuntimeException {
    String[] courseMembershipFields = { "id", "UserId"};
    FilteredDbObjectMap filteredMap = new FilteredDbObjectMap(CourseMembershipDbMap.MAP, courseMembershipFields);
    final SimpleSelectQuery query = new SimpleSelectQuery(filteredMap);
    query.addWhere("id", id);
    CourseMembership member = getDAOSupport().load(query);
    return member.getUserId();
  }
  
  /**
   * Loads the user ids and course membership ids of the memberships in the course.
   * 
   * @param courseId
   * @return user ids mapped to course membership ids
   * @throws PersistenceRuntimeException
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Map<Id, Id> loadIdByCourseIdQuery(Id courseId) throws PersistenceRuntimeException
  {
    // Each row is added as its own one-entry map; the maps are merged into one keyed by user id.
    final LoadIdByCourseIdQuery query = new LoadIdByCourseIdQuery(courseId);

    Map<Id, Id> result = new HashMap<Id, Id>();
    for (Object row : getDAOSupport().loadList(query))
    {
      result.putAll((Map) row);
    }
    return result;
  }
  
  /**
   * Load course memberships by master and child course Ids
   * @param masterCourseId
   * @param childCourseId
   * @return the list of course memberships
   * @throws PersistenceRuntimeException if listing of course memberships failed
  */
  public List<CourseMembership> loadByCourseIdAndChildCourseId(Id masterCourseId, Id childCourseId)
    throws PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", masterCourseId);
    query.addWhere("ChildCourseId", childCourseId);
    query.addWhere("RowStatus", 0);
    query.addOrderBy("EnrollmentDate");
    query.setCacheable(true);
    return getDAOSupport().loadList(query);
  }
  
  /**
   * Load course member with explicitly disabled status based on master and child course Ids
   * @param masterCourseId
   * @param childCourseId
   * @return the list of course memberships that are explicitly disabled
   * @throws PersistenceRuntimeException if listing of course memberships failed
   */
  public List<CourseMembership> loadExplicitlyDisabledByCourseIdAndChildCourseId(Id masterCourseId, Id childCourseId)
    throws PersistenceRuntimeException 
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
    query.addWhere("CourseId", masterCourseId);
    query.addWhere("ChildCourseId", childCourseId);
    query.addWhere("RowStatus", 2);
    query.setCacheable(true);
    return getDAOSupport().loadList(query);
  }
  
  /**
   * Load course member by course Id and parent course membership Id. this can be used to cheaply resolve
   * parent->child student links.
   * @param childCourseId
   * @param parentCourseMembershipId
   * @return the membership object
   * @throws KeyNotFoundException if no such membership can be found
   * @throws PersistenceRuntimeException
   */
  public CourseMembership loadByChildCourseIdAndParentCourseMembershipId(Id childCourseId, Id parentCourseMembershipId)
    throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP, "cm");
    Criteria c = query.getCriteria();
    c.add(c.createBuilder("cm").equal("CourseId", childCourseId));
    
    DbObjectMapSubquery subq = new DbObjectMapSubquery(query, CourseMembershipDbMap.MAP, "cm1", "UserId");
    Criteria csq = subq.getCriteria();
    // Finds the child-course membership of the same user as the given parent membership, through a
    // subquery on UserId.
    csq.add(c.createBuilder("cm1").equal("id", parentCourseMembershipId));
    c.add(c.in("UserId", new Object[] { subq }));
    query.setCacheable(true);
    
    return getDAOSupport().load(query);
  }
  
  /**
   * load the course membership from db instead of cache by course and user
   */
  public CourseMembership loadByCourseAndUserIdFromDB(Id courseId, Id userId)
      throws KeyNotFoundException, PersistenceRuntimeException
    {
      // Not cached, so the value comes from the database even when the cache is stale.
      SimpleSelectQuery query = new SimpleSelectQuery(CourseMembershipDbMap.MAP);
      query.addWhere("CourseId", courseId);
      query.addWhere("UserId", userId);
      query.addWhere("RowStatus", 0);
      // not cacheable
      return getDAOSupport().load(query);
    }
  
  /**
   * Load course members by course Id
   * @param courseId
   * @return the list of course members
   * @throws PersistenceRuntimeException if there is an error running the query
  */
  public List<CourseMembership> loadByCourseIdWithUserInfoOnlyActiveUsers(Id courseId) throws PersistenceRuntimeException 
  {
    ExternalSelectQuery query = withUserQuery("load.for.enabled.users.by.courseid.lite");
    query.setValue("courseId", courseId);
    return _courseMembershipWithUserDaoSupport.loadList(query);
  }
 
  
  /**
   * Load course members with the role by course Id
   * @param courseId
   * @param role
   * @return participation entries for course membership load by course id and role
   * @throws PersistenceRuntimeException if there is an error running the query
   * @deprecated
   */
  @Deprecated
  public List<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers(Id courseId, Role role)
    throws PersistenceRuntimeException
  {
    return loadByCourseIdAndRoleOnlyActiveUsers(courseId, role,  Boolean.TRUE.booleanValue());
  }
 
  
/**
 * Load course members by course Id and user role
 * @param courseId
 * @param role
 * @param onlyAvailable set to true to load available-only
 * @return participation entries for course membership load by course id and role
 * @throws PersistenceRuntimeException if there is an error running the query
 */
  public List<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers(Id courseId, Role role, boolean onlyAvailable)
    throws PersistenceRuntimeException 
  {
    ExternalSelectQuery query = withUserQuery("load.for.enabled.users.by.courseid.and.role.heavy");
    query.setValue("courseId", courseId);
    query.setValue("roleId", new StringWrapper(role.getIdentifier(), true));
    query.setVariable("onlyAvailable", onlyAvailable);
    
    return _courseMembershipWithUserDaoSupport.loadList(query);
  }

  /**
   * Load enabled instructors associated with an end user by user Id.
   * Loaded course members contains instructor name and course id.
   * 
   * @param userId
   * @return enabled instructors mapped by course id
   * @throws PersistenceRuntimeException 
   */
  public Map<Id, List<User>> loadActiveInstructorsByUser(Id userId) throws PersistenceRuntimeException
  { 
 	Map<Id, List<User>> courseIdToInstructorMap = new HashMap<Id, List<User>>(); 	
    ExternalSelectQuery query = withUserQuery("load.enabled.instructors.by.user", COURSE_MEM_MAP, USER_MAP);
    query.setValue("userId", userId);
    query.setCacheable(true);
    List<CourseMembership> courseMems = getDAOSupport().loadList(query);
    
    // Sorts by family name before grouping, so each course's instructor list is in name order. A
    // membership with no user makes the comparator throw.
    InstructorNameComparator comparator = new InstructorNameComparator(true);
    Collections.sort(courseMems, comparator);
    for (CourseMembership courseMem : courseMems)
    {	
	   Id courseId = courseMem.getCourseId();
	   User instructor = courseMem.getUser();
	   List<User> instrNameList = courseIdToInstructorMap.get(courseId);
	   if (instrNameList == null)
	   {
		   instrNameList = new ArrayList<User>();
	   }
	   instrNameList.add(instructor);
	   courseIdToInstructorMap.put(courseId, instrNameList);
    }
    
    return courseIdToInstructorMap;
  }

  /**
   * Load students eligible for automatic zero by the submission date or due date of the content. Students will all eligible members.
   *
   * @param courseId     ID of the course.
   * @param content      Content attached to the gradable item.
   * @param gradableItemId ID of the gradable item.
   * @return A list of {@link CourseMembership} that are eligible for automatic zero.
   */
  public List<CourseMembership> loadStudentsEligibleForAutomaticZeroByContent(Id courseId, Content content, Id gradableItemId)
  {
    return _loadStudentsEligibleForAutomaticZeroByContent(courseId, content, gradableItemId, null, null);
  }

  /**
   * Load students eligible for automatic zero by the submission date or due date of the content. Student must be present in the list of members passed in.
   *
   * @param courseId     ID of the course.
   * @param content      Content attached to the gradable item.
   * @param gradableItemId ID of the gradable item.
   * @param membershipId ID of the listed membership.
   * @return A list of {@link CourseMembership} that are eligible for automatic zero.
   */
  public List<CourseMembership> loadStudentsEligibleForAutomaticZeroByContentAndMembership(Id courseId, Content content, Id gradableItemId, Id membershipId)
  {
    return _loadStudentsEligibleForAutomaticZeroByContent(courseId, content, gradableItemId, membershipId, null);
  }

  /**
   * Load students eligible for automatic zero by the submission date or due date of the content. Student must be part of the group passed in.
   *
   * @param courseId     ID of the course.
   * @param content      Content attached to the gradable item.
   * @param gradableItemId ID of the gradable item.
   * @param groupId      ID of the group.
   * @return A list of {@link CourseMembership} that are eligible for automatic zero.
   */
  public List<CourseMembership> loadStudentsEligibleForAutomaticZeroByContentAndGroup(Id courseId, Content content, Id gradableItemId, Id groupId)
  {
    return _loadStudentsEligibleForAutomaticZeroByContent(courseId, content, gradableItemId, null, groupId);
  }

  private List<CourseMembership> _loadStudentsEligibleForAutomaticZeroByContent(Id courseId, Content content, Id gradableItemId, final Id membershipId, final Id groupId)
  {
    // Group content uses the ".group" version of the query.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(QUERY_PREFIX +
      "load.students.not.submitted.no.due.date.exception.by.content" + (content.getIsGroupContent() ? ".group" : ""),
      COURSE_MEM_MAP);
    query.setValue("courseId", courseId);
    query.setValue("contentId", content.getId());
    query.setValue("gradableItemId", gradableItemId);

    if (membershipId != null)
    {
      query.setVariable("hasMembershipId", true);
      query.setValue("membershipId", membershipId);
    }
    if (groupId != null)
    {
      query.setVariable("hasGroupId", true);
      query.setValue("groupId", groupId);
    }
    return getDAOSupport().loadList(query);
  }

  /**
   * Persist the last access time for specified user into the course_users table
   *
   * @param target contains membership id and last access time to be persisted
   */
  public void persistLastAccess(CourseMembership target) throws PersistenceRuntimeException
  {
    UpdateLastAccessTimeQuery q = new UpdateLastAccessTimeQuery(target.getId(), target.getLastAccessDate());
    // Written without eviction, so cached memberships may keep an older last access date.
    getDAOSupport().executeWithoutEvict(q);
  }

  /**
   * Persist the last access time for specified user into the course_users table
   *
   * @param membershipIds a list of course membership ids
   * @param accessTime    the access time to persist; the current time if null
   */
  public void persistLastAccessBatch(Collection<Id> membershipIds, Calendar accessTime) throws PersistenceRuntimeException
  {
    // The ids are split into IN-clause sized groups and each group is updated separately, with no
    // shared transaction.
    List<List<Id>> membershipGroups = QueryUtil.createGroupsForInClause(membershipIds);
    if (accessTime == null)
    {
      accessTime = Calendar.getInstance();
    }

    for (List<Id> membershipGroup : membershipGroups)
    {
      // A row is updated only when its stored time is older or null, so an earlier time never
      // overwrites a later one.
      UpdateLastAccessTimeBatchQuery query = new UpdateLastAccessTimeBatchQuery(membershipGroup, accessTime);
      getDAOSupport().executeWithoutEvict(query);
    }
  }

  /**
   * <p/>
   * Deletes the course member record with id.
   *
   * @param id course member ID
   */
  @Override
  public void deleteById(final Id id) throws PersistenceRuntimeException
  {
    SecurityUtil.checkPermission(DELETE_PERMISSION);
    
    // Deleting needs DELETE_PERMISSION; the permission check throws before any data is touched.
    try
    {
      // Special handing for cross-listed course membership
      if (CourseCourseManagerFactory.getInstance().removeCrossListCourseMembership(id))
      {
        return;
      }
  
      // Call delete procedure directly instead of doing row status updates
      performDeleteCourseMembershipCleanup(id);
      // The modifier id and IP are taken from the current context's audit container and passed to
      // course_users_rm.
      final AuditContainer container = ContextManagerFactory.getInstance().getContext().getAuditContainer();
  
      StoredProcedureQuery query = new StoredProcedureQuery("course_users_rm", new String[] { "p1", "modifier_pk1", "modifier_ip" })
      {
         @Override
         protected void marshallParams(CallableStatement stmt) throws SQLException
         {
           Bb5Util.setId(stmt, 1, id);
           Bb5Util.setId(stmt, 2, container.getModifierId());
           DbUtil.setString(stmt, 3, container.getModifierIPAddress());
         }
      };
      getDAOSupport().delete(id, query);
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
    return;
  }
  
  
  /**
   * Deletes the course member records for the course.
   * 
   * @param courseId course ID
   */
  public void deleteByCourseId(final Id courseId) throws PersistenceRuntimeException
  {
    SecurityUtil.checkPermission(DELETE_PERMISSION);
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseMembershipDbMap.MAP);
    query.addParameter("CourseId", courseId);
    getDAOSupport().delete(query);
  }
  
  /**
   * Delete a course membership by batch UID
   * @param batchUID the batch UID
   * @throws PersistenceRuntimeException
   */
  public void deleteByBatchUID(String batchUID) throws PersistenceRuntimeException
  {
    final DeleteQuery query = new DeleteQuery(CourseMembershipDbMap.MAP);
    
    // Deletes through a subquery on the batch uid table. No permission check is made here, unlike
    // the other deletes.
    final DbObjectMapSubquery sq = new DbObjectMapSubquery(query, CourseMembershipDbMap.MAP, "cm", "id");
    sq.addJoin(JoinType.Inner, AnnotationMappingFactory.getMap(CourseMembershipUID.class), "cmuid", "courseMembershipId", "id", false);
    
    Criteria sqc = sq.getCriteria();
    sqc.add(sqc.createBuilder("cmuid").equal("batchUID", batchUID));
    
    Criteria dqc = query.getCriteria();
    dqc.add(dqc.in("id", new Object[] { sq }));
    
    getDAOSupport().delete(query);
  }
  
  /**
   * <p/>
   * Deletes the course member record with courseId and userId.
   * 
   * @param courseId course ID
   * @param userId user ID
   * @throws PersistenceRuntimeException 
   */
  public void deleteByCourseIdAndUserId(final Id courseId, final Id userId) throws PersistenceRuntimeException 
  {
    SecurityUtil.checkPermission(DELETE_PERMISSION);
    
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseMembershipDbMap.MAP);
    query.addParameter("CourseId", courseId);
    query.addParameter("UserId", userId);
    getDAOSupport().delete(query);
  }

  /**
   * Logs the hidden-course change with the membership ids. The stack trace is logged only when the
   * change did not come through the REST service's stack frames.
   */
  private void logCallStack(CourseMembership target)
  {
    // track code path of hiding the course from the user
    if(target.getIsCourseHiddenFromUser()){
      LogServiceFactory.getInstance().logError(String.format("trace user_has_hidden status, id:%s, courseId:%s, userId:%s, user_has_hidden_ind:%s", 
          target.getId(), target.getCourseId(),  target.getUserId(), target.getIsCourseHiddenFromUser()));
      StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace(); 
      boolean notFromRest = Arrays.stream(stacktrace).noneMatch(stackTraceElement -> stackTraceElement.toString().contains("CourseMembershipsRestService"));
      if(notFromRest){
        LogServiceFactory.getInstance().logError("Setting user_has_hidden=Y", new Exception("for stack trace"));
      }
    }
  }

  /**
   * Persist the given course membership and notify the registered persist listeners.
   */
  @Override
  public void persist(CourseMembership target) throws PersistenceRuntimeException
  {
    persist(target, null);
  }

  /**
   * See {@link CourseMembershipDAO#persist(CourseMembership)}.
   * <p> This method allows clients to provide the original state of the object for use
   * by upstream hooks. The object will still be loaded if no previous value is provided
   * for an Id that is already created.
   *
   * @param target persistable to be persisted
   * @param old the old version of the persistable, if required
   * @throws PersistenceRuntimeException
   */
  public void persist(CourseMembership target, CourseMembership old) throws PersistenceRuntimeException
  {
    SecurityUtil.checkPermission(PERSIST_PERMISSION);

    boolean inserted = PersistUtil.willRequireInsert(target, CourseMembershipDbMap.MAP);

    // load the old object from db if required but not already specified by client
    if(!inserted && old == null)
    {
      try {
        old = loadById(target.getId());
      }
      catch(KeyNotFoundException e) {}
    }

    // Persists only when something changed, or when the enrollment cache status needs fixing
    // compared with the old copy. If neither holds, no write happens and no listener is told.
    if(target.getIsDirty() || target.needToFixEnrollmentCacheStatus(old))
    {
      // Logs only when the hidden flag is newly turned on: on insert, with no old copy, or when
      // the old copy was not hidden.
      if(target.getIsCourseHiddenFromUser() &&  (inserted || (old == null || !old.getIsCourseHiddenFromUser())))
      {
        logCallStack(target);
      }

      try
      {
        ConnectionManager.getDefaultInstance().performTransaction(new CourseMembershipPersistTransaction(target));
      }
      catch(PersistenceException | ValidationException e)
      {
        throw new PersistenceRuntimeException(e);
      }
      
      //Notify fw extensions
      Collection<CourseMembershipPersistListener> extensions = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.courseMembershipPersistListener");
      for (CourseMembershipPersistListener listener : extensions) 
      {
        // inserted was worked out before the write, because after an insert the target has an id
        // and would look like an update.
        if (inserted) 
        {
          listener.onInsertCourseMembership(target);
        } 
        else 
        {
          // old may be null here when the row could not be loaded before the update.
          listener.onUpdateCourseMembership(old, target);
        }
      }
    }
  }
  
  public void evictCache()
  {
    getDAOSupport().evictAll();
  }

  @Override
  public CourseMembershipDAO withConnection(Connection con)
  {
    return (CourseMembershipDAO) super.withConnection(con);
  }

  /**
   * Removes data that hangs on the membership: blog entries, attempt files and, for Ultra courses,
   * the user's availability rules and one-member group attempts.
   */
  private void performDeleteCourseMembershipCleanup(final Id id) throws PersistenceRuntimeException
  {
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run() throws Exception
        {
          BlogManagerFactory.getInstanceNoTransaction().deleteIndividualBlogEntries(id);
          AssignmentAttemptManager attemptMgr = AssignmentAttemptManagerFactory.getInstance();
          List<Outcome> outcomes = OutcomeDbLoader.Default.getInstance().loadByCourseUserId(id);
          for (Outcome outcome : outcomes) {
            for (Attempt attempt : outcome.getAttempts()) {
              // A failure removing one attempt's files is logged and skipped, so the delete goes
              // on.
              try {
                attemptMgr.removeAttemptFiles(attempt.getId(), outcome.getOutcomeDefinition().getCourseId());
              } catch (Exception e) {
                LogServiceFactory.getInstance().logError("Some attempt file(s) cannot be removed", e);
              }
            }
          }
          // loadById throws when the row is missing, so a missing membership aborts the delete
          // here.
          CourseMembership cm = loadById(id);
          if (cm != null && cm.getCourse() != null)
          {
            if (cm.getCourse().getUltraStatus().isUltra())
            {
              // remove availability rule associated with the course membership
              List<AvailabilityRule> rules = AvailabilityRuleDbLoader.Default.getInstance()
                  .loadPrimaryRuleByCourseIdAndUserId(cm.getCourseId(), cm.getUserId());
              AvailabilityRuleDbPersister avlRulePersist = AvailabilityRuleDbPersister.Default.getInstance();
              if (CollectionUtils.notEmpty(rules))
              {
                for (AvailabilityRule rule : rules)
                {
                  avlRulePersist.deleteById(rule.getId());
                }
              }           
              
              // remove group attempt record if it's the only membership of the group
              List<GroupAttempt> gaList = GroupAttemptDAO.get().loadByCourse(cm.getCourseId())
                  .stream()
                  .filter(ga -> ga.getUserId().equals(cm.getUserId()))
                  .collect(Collectors.toList());
              for (GroupAttempt groupAttempt : gaList) {
                List<GroupMembership> groupMemberships = GroupMembershipDAO.get().loadByGroupId(groupAttempt.getGroupId());
                // A group attempt is removed only when this member is the group's sole member, so
                // attempts shared with others are kept.
                if ( 1 == groupMemberships.size()) {
                  GroupAttemptDAO.get().deleteById(groupAttempt.getId());
                }
              }
            }
          }            
          
          
          return null;
        }
      });
    } catch (PrivilegedActionException e) {
      throw new PersistenceRuntimeException(e);
    }
  }
  
  private ExternalSelectQuery withUserQuery(String q)
  {
    return withUserQuery(q, CourseMembershipDbMap.MAP, UserDbMap.MAP);
  }
  
  private ExternalSelectQuery withUserQuery(String q, DbObjectMap courseMembershipDbMap, DbObjectMap userDbMap)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(QUERY_PREFIX + q, courseMembershipDbMap);
    query.addMap(userDbMap);
    query.setRowTransformer(new CourseMembershipAndUserTransformer());
    return query;
  }
  
  private ExternalSelectQuery withUserAndBatchUidQuery(String q)
  {
    return withUserAndBatchUidQuery(q, CourseMembershipDbMap.MAP, UserDbMap.MAP, CourseMembershipUIDDAO.get().getMap());
  }
  
  private ExternalSelectQuery withUserAndBatchUidQuery(String q, DbObjectMap courseMembershipDbMap, DbObjectMap userDbMap , DbObjectMap courseMembershipUidDbMap)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(QUERY_PREFIX + q, courseMembershipDbMap);
    query.addMap(userDbMap);
    query.addMap(courseMembershipUidDbMap);
    query.setRowTransformer(new CourseMembershipAndUserAndBatchUidTransformer());
    return query;
  }
  
  private ExternalSelectQuery withBatchUidQuery(String q)
  {
    return withBatchUidQuery(q, CourseMembershipDbMap.MAP, CourseMembershipUIDDAO.get().getMap());
  }
  
  private ExternalSelectQuery withBatchUidQuery(String q, DbObjectMap courseMembershipDbMap, DbObjectMap courseMembershipUidDbMap)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(QUERY_PREFIX + q, courseMembershipDbMap);
    query.addMap(courseMembershipUidDbMap);
    query.setRowTransformer(new CourseMembershipAndBatchUidTransformer());
    return query;
  }

  private void syncAndCheckMasterRecord(Connection con, Id courseMembershipId) throws PersistenceRuntimeException
  {
    JdbcQueryHelper syncSP = new JdbcQueryHelper(con, "{call sync_master_course_user(?,?,?)}", true);
    syncSP.setId(1, courseMembershipId);
    syncSP.setId(2, null);
    syncSP.setId(3, null);
    syncSP.execute();
    getDAOSupport().evictAll();
  }

  /**
   * Every load that goes through here may write to course_users as a side effect, when color
   * indexes are missing or repeated.
   */
  public List<CourseMembership> loadListAndSetColorIndexIfRequired(DAOSupport<CourseMembership> support, SelectQuery query)
  {
    return setColorIndexIfRequired(support.loadList(query));
  }

  /**
   * Keeps memberships with a unique color index and assigns and persists a new index for the others.
   * @param membershipsList memberships to check
   * @return the memberships ordered by color index
   */
  protected List<CourseMembership> setColorIndexIfRequired(List<CourseMembership> membershipsList)
  {
    if (CollectionUtils.isEmpty(membershipsList))
    {
      // An empty or null list is returned as is, with no database access.
      return membershipsList;
    }
    SortedMap<Integer, CourseMembership> sortedMembershipsMap = new TreeMap<Integer, CourseMembership>();
    List<CourseMembership> membershipsWithBadColorIndexList = new ArrayList<CourseMembership>(membershipsList.size());
    for (CourseMembership cm : membershipsList)
    {
      int cmIndex = cm.getColorIndex();
      if (cmIndex != -1 && !sortedMembershipsMap.containsKey(cmIndex))
      {
        sortedMembershipsMap.put(cmIndex, cm);
      }
      else
      {
        membershipsWithBadColorIndexList.add(cm);
      }
    }
    if (!membershipsWithBadColorIndexList.isEmpty())
    {
      // The DAO's own support is used for eviction here, even when the list was loaded through a
      // with-user or batch-uid support.
      setAndPersistUniqueColorIndex(membershipsWithBadColorIndexList, sortedMembershipsMap, getDAOSupport());
    }
    return new ArrayList<CourseMembership>(sortedMembershipsMap.values());
  }

  /**
   * Gives every membership in the list a color index not yet held in the sorted map, writes all
   * new indexes in one JDBC batch on a connection outside the current transaction, and only then
   * updates the in-memory objects.
   */
  static void setAndPersistUniqueColorIndex(List<CourseMembership> membershipsList,
                                            SortedMap<Integer, CourseMembership> sortedMembershipsMap,
                                            DAOSupport<CourseMembership> support)
  {
    int firstIndexToTry = 1;
    // lastIndex starts at the highest index in use, or 0 when nothing is kept; it grows as indexes
    // above it are handed out.
    int lastIndex = sortedMembershipsMap.isEmpty() ? 0 : sortedMembershipsMap.lastKey().intValue();
    Connection con = null;
    BbDatabase database = DatabaseContainer.getDefaultInstance().getBbDatabase();
    ConnectionManager connectionManager = database.getConnectionManager();
    try
    {
      con = connectionManager.getConnectionOutsideTransaction();
      JdbcQueryHelper update = new JdbcQueryHelper(con, "update course_users set color_index=? where pk1=?");
      List<AbstractMap.SimpleEntry<CourseMembership, Integer>> newColors = new LinkedList<AbstractMap.SimpleEntry<CourseMembership, Integer>>();
      for (CourseMembership cm : membershipsList)
      {
        // The map already holds the indexes given earlier in this loop, so two memberships in one
        // call never get the same index.
        int index = getNextAvailableColorIndex(sortedMembershipsMap, firstIndexToTry, lastIndex);
        if (index > lastIndex)
        {
          lastIndex = index;
        }
        sortedMembershipsMap.put(index, cm);
        Id cmId = cm.getId();
        update.setInt(1, index);
        update.setId(2, cmId);
        update.addBatch();
        newColors.add(new AbstractMap.SimpleEntry<CourseMembership, Integer>(cm, Integer.valueOf(index)));
      }
      // the batch update counts are in the same order as the new colors
      Iterator<AbstractMap.SimpleEntry<CourseMembership, Integer>> newColorsIterator = newColors.iterator();
      // executeBatch returns one count per added row in the order they were added, which matches
      // the order of newColors.
      for (int updateCount : update.executeBatch())
      {
        AbstractMap.SimpleEntry<CourseMembership, Integer> color = newColorsIterator.next();
        // Only a row the database reports as updated gets its cache entry evicted and its
        // in-memory index changed; otherwise the object keeps its old value.
        if (updateCount == 1)
        {
          support.evict(color.getKey().getId());
          color.getKey().setColorIndex(color.getValue().intValue());
        }
      }
    }
    catch (ConnectionNotAvailableException e)
    {
      LogServiceFactory.getInstance().logError("Error trying to persist color_index", e);
      return;
    }
    finally
    {
      if (con != null)
      {
        connectionManager.releaseConnectionOutsideTransaction(con);
      }
    }
  }

  /**
   * Picks a color index for one membership: the smallest color 1..10 whose slot is free, counting
   * an index by its remainder mod 10, with 10 standing for a remainder of 0.
   */
  private static int getNextAvailableColorIndex(SortedMap<Integer, CourseMembership> cmMap, int firstIndexToTry, int lastIndex)
  {
    int index = -1;
    final int COUNT_OF_AVAILABLE_COLORS = 10;
    TreeSet<Integer> modColorIndex = new TreeSet<Integer>();
    // collect the colors in use, indexes being mapped onto 1..COUNT_OF_AVAILABLE_COLORS
    for (Integer cmIndex : cmMap.keySet())
    {
      // -1 means no color; setColorIndexIfRequired never puts -1 in the map, so this check only
      // matters if another caller does.
      if (cmIndex.intValue() != -1)
      {
        // 20 % 10 is 0, so it is mapped to color 10 and not to a nonexistent color 0.
        Integer modIndex = cmIndex.intValue() % COUNT_OF_AVAILABLE_COLORS;
        if (0 == modIndex.intValue())
        {
          modIndex = COUNT_OF_AVAILABLE_COLORS;
        }
        if (!modColorIndex.contains(modIndex))
        {
          modColorIndex.add(modIndex);
        }
      }
    }
    for (int i = firstIndexToTry > 1 ? firstIndexToTry : 1; i <= COUNT_OF_AVAILABLE_COLORS; i++)
    {
      if (!modColorIndex.contains(i))
      {
        index = i;
        break;
      }
    }
    // all colors in use: take the first free index, or the one after the last
    if (-1 == index)
    {
      if (firstIndexToTry < lastIndex)
      {
        for (int i = firstIndexToTry; i < lastIndex; i++)
        {
          if (!cmMap.containsKey(i))
          {
            index = i;
            break;
          }
        }
      }
      // Also covers the case where firstIndexToTry >= lastIndex, so the gap loop never runs.
      if (index < 1)
      {
        index = lastIndex + 1;
      }
    }
    return index;
  }
  
  private static final class CourseMembershipAndUserTransformer implements RowTransformer
  {
    @Override
    public Object transformRow(List<Object> objects)
    {
      // Adding the user marks the membership dirty; the flag is reset so a plain load does not
      // look modified to persist.
      CourseMembership membership = (CourseMembership)objects.get(0);
      boolean wasDirty = membership.getIsDirty();
      User user = (User)objects.get(1);
      membership.setUser(user);
      if (!wasDirty)
      {
        membership.setIsDirty(false);
      }
      return membership;
    }
  }
  
  private static final class CourseMembershipAndUserAndBatchUidTransformer implements RowTransformer
  {
    @Override
    public Object transformRow(List<Object> objects)
    {
      CourseMembership membership = (CourseMembership)objects.get(0);
      boolean wasDirty = membership.getIsDirty();
      User user = (User)objects.get(1);
      final CourseMembershipUID membershipUid = (CourseMembershipUID)objects.get(2);
      membership.setUser(user);
      if (null != membershipUid)
      {
        membership.setBatchUID(membershipUid.getBatchUID());
      }
      // Cascading reset, because setting the batch uid and the user touches nested attributes too.
      if (!wasDirty)
      {
        membership.getBbAttributes().setIsDirtyCascading(false);
      }
      return membership;
    }
  }
  
  private static final class CourseMembershipAndBatchUidTransformer implements RowTransformer
  {
    @Override
    public Object transformRow(List<Object> objects)
    {
      CourseMembership membership = (CourseMembership)objects.get(0);
      final CourseMembershipUID membershipUid = (CourseMembershipUID)objects.get(1);
      // With no uid row the membership is returned untouched.
      if (null != membershipUid)
      {
        boolean wasDirty = membership.getIsDirty();
        membership.setBatchUID(membershipUid.getBatchUID());
        if (!wasDirty)
        {
          membership.setIsDirty(false);
        }
      }
      return membership;
    }
  }
  
  private static final class LoadCourseIdsByUserQuery extends SelectQuery
  {
    private final Id _userId;
    private Boolean _excludeHidden = false;
    
    public LoadCourseIdsByUserQuery(final Id userId)
    {
      _userId = userId;
    }

    public LoadCourseIdsByUserQuery(final Id userId, final Boolean excludeHidden)
    {
      _userId = userId;
      _excludeHidden = excludeHidden;
    }

    /**
     * Rebuilds just enough of the course and membership to work out date-based availability, and
     * keeps a course id only when it is available now.
     */
    @Override
    protected void processRow(ResultSet rst) throws SQLException, PersistenceException
    {
              //  avoid reference to course object; just enough properties to calculate isAvailable().
              Id cId = Bb5Util.unmarshallId(rst,"course_main_pk1",  Course.DATA_TYPE, getContainer());

              Course bareCourse = new Course();
              bareCourse.setId(cId);
              bareCourse.setDurationType((Course.Duration) CourseDbMap.DURATION_TYPE_MAPPING.stringToEnum(DbUtil.getString(rst,"course_main_duration")) );
              bareCourse.setStartDate(DbUtil.getCalendar(rst,"course_main_start_date",null));
              bareCourse.setEndDate(DbUtil.getCalendar(rst,"course_main_end_date",null));
              Boolean ht = DbUtil.getBoolean(rst,"crs_main_honor_term_avail_ind",false);
              bareCourse.setHonorTermAvailability(ht);
              Boolean av = DbUtil.getBoolean(rst,"course_main_available_ind",false);
              bareCourse.setIsAvailable(av);
              Integer dou = DbUtil.getInteger(rst,"course_main_days_of_use",0);
              bareCourse.setNumDaysOfUse(dou);

              CourseMembership bareMember = new CourseMembership();
              bareMember.setUserId(_userId);
              bareMember.setEnrollmentDate(DbUtil.getCalendar(rst,"course_users_enrollment_date",null));
              bareMember.setCourseId(cId);
              bareMember.setBypassDate(DbUtil.getCalendar(rst,"bypass_course_avail_until",null));

              if (CourseUtil.courseIsAvailableByDuration(false, bareCourse, new Date(), null, bareMember)) {
                addResult(cId);
              }
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
                StringBuilder sql = new StringBuilder("select "+
                                    // course columns needed to calculate availability
                                    "c.pk1 as course_main_pk1," +
                                    "  c.duration as course_main_duration," +
                                    "  c.start_date as course_main_start_date," +
                                    "  c.end_date as course_main_end_date," +
                                    "  c.honor_term_avail_ind as crs_main_honor_term_avail_ind," +
                                    // the subset of course member we need to calculate if the row is available
                                    "  cu.enrollment_date as course_users_enrollment_date," +
                                    "  c.available_ind as course_main_available_ind," +
                                    "  c.days_of_use as course_main_days_of_use," +
                                    "  cu.bypass_course_avail_until as bypass_course_avail_until " +
                                    " from course_users cu "+
                                    " join course_main c on cu.crsmain_pk1 = c.pk1 "+
                                    " where cu.available_ind = 'Y' "+
                                    " and cu.row_status = 0 and c.row_status = 0"+
                                    " and cu.users_pk1 = ? ");
                // add additional DB filter to filter out hidden rows
                if (_excludeHidden)
                {
                  sql.append(" and (cu.user_has_hidden_ind  = 'N' or cu.user_has_hidden_ind is null)");
                }
                PreparedStatement pstmt = con.prepareStatement(sql.toString());
                Bb5Util.setId(pstmt,1, _userId);
                return pstmt;
    }
  }
  
  /**
   * Compares based on last name instructor name
   *
   */
  private static final class InstructorNameComparator extends LocalizationUtil.StringComparator<CourseMembership>
  {
    public InstructorNameComparator(boolean ascending)
    {
      super(true, ascending);
    }

    @Override
    protected String toString(CourseMembership cm)
    {	
      final User user = cm.getUser();
      if (user == null)
      {
        throw new IllegalArgumentException();
      }  
      return user.getBbAttributes().getSafeString("FamilyName");
    }

  }
  
  private static class LoadIdByCourseIdQuery extends SelectQuery
  {
    private final Id _courseId;

    LoadIdByCourseIdQuery(Id courseId) 
    {
      _courseId = courseId;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      // Fails before any SQL runs when the course id is not set.
      _courseId.assertIsSet();

      PreparedStatement stmt = con.prepareStatement("SELECT pk1, users_pk1 FROM " + CourseMembershipDbMap.MAP.getTableName() + " WHERE crsmain_pk1 = ?");
      Bb5Util.setId(stmt, 1, _courseId);
      return stmt;
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException 
    {
      Map<Id,Id> resultset = new HashMap<Id,Id>();
      try 
      {
        Id courseMembershipId = Id.generateId(CourseMembership.DATA_TYPE, rst.getString(1));
        Id userId = Id.generateId(User.DATA_TYPE, rst.getString(2));
        resultset.put(userId,courseMembershipId);
      }
      catch(PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Unexpected exception", e);
        throw new RuntimeException(e);
      }      
      addResult(resultset);
    }    
  }
  
  private static final class UpdateLastAccessTimeQuery extends ModificationQuery
  {
    private static final String SQL_UPDATE = "update course_users set last_access_date = ? where pk1 = ?";
    private Id _userId = null;
    private Calendar _date = null;

    UpdateLastAccessTimeQuery(Id userId, Calendar date)
    {
      _userId = userId;
      _date = date;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      String sql = SQL_UPDATE;
      PreparedStatement stmt = con.prepareStatement(sql);
      DbUtil.setCalendar(stmt, 1, _date);
      Bb5Util.setId(stmt, 2, _userId);
      return stmt;
    }
  }
  
  private static final class UpdateLastAccessTimeBatchQuery extends ModificationQuery
  {
    private Collection<Id> _membershipIds = null;
    private Calendar _lastAccessTime = null;

    UpdateLastAccessTimeBatchQuery(Collection<Id> membershipIds, Calendar lastAccessTime)
    {
      _membershipIds = membershipIds;
      _lastAccessTime = lastAccessTime;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder("update course_users set last_access_date = ? ");

      sql.append("where ( pk1 in ( ");
      boolean firstItem = true;
      // One placeholder per id. The size must match the number of setId calls below, so that the
      // final time parameter lands at substIndex.
      for (int i = 0; i < _membershipIds.size(); i++)
      {
        sql.append(firstItem ? "" : ", ").append("?");
        firstItem = false;
      }
      sql.append(" ) )");
      // Only update rows whose last access date is earlier than the given time or not set
      sql.append(" and ( ( last_access_date < ? ) or ( last_access_date is null ) )");
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      DbUtil.setCalendar(stmt, 1, _lastAccessTime);
      int substIndex = 2;
      for (Id id : _membershipIds)
      {
        Bb5Util.setId(stmt, substIndex++, id);
      }
      DbUtil.setCalendar(stmt, substIndex, _lastAccessTime);
      return stmt;
    }
  }

  /**
   * SQL transaction used to persist course users
   */
  private class CourseMembershipPersistTransaction extends DatabaseTransaction
  {
    private CourseMembership _target;

    public CourseMembershipPersistTransaction(CourseMembership target)
    {
      super("CourseMembershipDbPersisterImpl.persist");
      _target = target;
    }

    /**
     * Inserts or updates the membership, replaces its batch uid row, then runs the master sync
     * procedure, all on one transaction connection.
     */
    @Override
    public void run(Connection connection) throws PersistenceException, ValidationException
    {
      try
      {
        Query insertQuery = new InsertProcedureQuery(CourseMembershipDbMap.MAP, _target);
        
        // The last access date is not written when updating an existing record
        DbObjectMap updateCmMap = new ExcludeFilterDbObjectMap(CourseMembershipDbMap.MAP, "LastAccessDate");
        ModificationQuery updateQuery = new UpdateQuery(updateCmMap, _target);

        getDAOSupport().persist(_target, Optional.of(insertQuery), Optional.of(updateQuery), true);
        
        // An empty batch uid leaves any existing uid row untouched; it is not deleted.
        if (StringUtil.notEmpty(_target.getBatchUID()))
        {
          // to keep the batchUID table record updated with the latest data, start from a fresh slate.
          _uidDAO.deleteByMembershipId(_target.getId());
          // this is where we persist the batchUID with the latest data.
          CourseMembershipUID membershipUID = new CourseMembershipUID();
          membershipUID.setBatchUID(_target.getBatchUID());
          membershipUID.setCourseMembershipId(_target.getId());
          _uidDAO.persist(membershipUID);
        }
        
        // The sync runs after the row and uid are written, and evicts the whole DAO cache because
        // the procedure may change other membership rows.
        syncAndCheckMasterRecord(connection, _target.getId());
      }
      catch (PersistenceRuntimeException pe) 
      {
        final String studentEnrolled = "The user is already enrolled in another section of this course";
        String baseMessage = pe.getMessage();
        Throwable cause = pe.getCause();
        String causeString = cause == null ? null : cause.toString();
        
        // The duplicate-section database error is matched by its message text, in either the
        // exception or its cause, and turned into a ValidationException with that same text.
        if (baseMessage.contains(studentEnrolled) || (causeString != null && causeString.contains(studentEnrolled))) 
        {
          throw new ValidationException(studentEnrolled);
        }
        else if (pe.getIsValidationException()) 
        {
          // The wrapped validation exception is thrown again as is, so callers see the original
          // validation message.
          throw (ValidationException) pe.getCause();
        }
        throw new PersistenceException(pe);
      }
      
    }
  }
  
  private static class ExcludeFilterDbObjectMap extends FilteredDbObjectMap
  {
    private final String _excludeField;

    public ExcludeFilterDbObjectMap(DbObjectMap map, String excludeField)
    {
      super(map);
      _excludeField = excludeField;
    }

    @Override
    public ArrayList<Mapping> getMappingList()
    {
      ArrayList<Mapping> filteredList = new ArrayList<Mapping>();
      List<Mapping> rawList = getDelegate().getMappingList();
      for (Mapping mapping : rawList)
      {
        if (!mapping.getName().equals(_excludeField))
        {
          filteredList.add(mapping);
        }
      }
      return filteredList;
    }

  }

  /**
   * Queries for common CourseIds(course_main.pk1) Set between a logged on User and a targetUser
   * based on course_role_entitlement.entitlement_uid for this logged in User
   *
   * @param loggedOnUserId Id of the logged on user.
   * @param requiredEntitlementUid the course role entitlement uid required of the logged on user's role.
   * @param targetUserId Id of the targeted user.
   * @return Set of common course ids between the loggedOnUserId and the targetUserId
   */
  public Set<Id>  loadCommonCourseIdsSetByCourseRoleEntitlement(Id loggedOnUserId, String requiredEntitlementUid, Id targetUserId)
  {
    final String cuTableAliaseForLoggedOnUser = "cu1";
    final String cuTableAliaseForTargetUser = "cu2";
    final String creTableAliase = "cre";//course_role_entitlement

    final SimpleJoinQuery q = new SimpleJoinQuery(CourseMembershipDbMap.MAP, cuTableAliaseForLoggedOnUser);
    q.addJoin(JoinType.Inner, CourseMembershipDbMap.MAP, cuTableAliaseForTargetUser, "CourseId", "CourseId", false);
    q.addJoin(JoinType.Inner, CourseRoleEntitlementDbMap.MAP, creTableAliase, "roleIdentifier", "Role", false);

    final Criteria c = q.getCriteria();
    c.add(c.createBuilder(cuTableAliaseForLoggedOnUser).equal("UserId", loggedOnUserId));
    c.add(c.createBuilder(cuTableAliaseForTargetUser).equal("UserId", targetUserId));
    c.add(c.createBuilder(creTableAliase).equal("entitlementUid", requiredEntitlementUid));

    final HashSet<Id> courseIdsSet = new HashSet<>();
    final List<?> results = getDAOSupport().loadList(q);

    // Each result is a list of the joined rows; only CourseMembership rows are expected. A course
    // shared through several entitled roles is counted once by the set.
    for(Object list :  results)
    {
      for(Object record : (List<?>)list)
      {
        CourseMembership cm = (CourseMembership)record;
        courseIdsSet.add(cm.getCourseId());
      }
    }
    return courseIdsSet;
  }

  /**
   * Load and return the count of user membership by userGroup Id
   *
   * @param groupId
   * @return number of members under a group
   */
  public long loadCountByGroupId(Id groupId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        QUERY_PREFIX + "load.count.by.groupid");
    query.setValue("groupId", groupId);
    return ExternalQueryPatterns.getFirstLong(query, 0L);
  }

  public void invalidateCacheOnUserDeletion(final Id userId)
  {
    // Evicts every membership of the user from the cache, including unavailable ones and ones in
    // disabled courses. The load may also persist color indexes.
    loadIdsByUserId(userId, false, false).stream().forEach(membershipId -> getDAOSupport().evict(membershipId));
  }
}
