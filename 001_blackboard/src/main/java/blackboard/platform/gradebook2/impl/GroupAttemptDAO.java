/*
 * Reads and updates group_attempt rows, which record one attempt made by a whole group on a
 * gradebook column or group assignment. Most loaders build criteria against the GroupAttempt
 * annotation mapping and pass them to the DAO support; posting, counting, membership and
 * grade-changing work runs hand-written SQL through JdbcQueryHelper, and each raw SELECT closes
 * its helper in a finally block. Several queries judge a group attempt by the individual attempt
 * and gradebook_grade rows of its members rather than by its own status alone. get() builds a new
 * instance on every call, so callers share nothing but the database.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.Group;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseAttempt;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.util.CollectionUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GroupAttemptDAO extends SimpleDAO<GroupAttempt> {
  private static final String UPDATE_GA = "UPDATE group_attempt ";
  private static final String UPDATE_GA_SET_PK1 = UPDATE_GA + "SET groups_pk1 = ( ";
  /**
   * Fills groups_pk1 from the linked course_content_group, but only for rows that have an
   * assignment link and no group yet, so rows already filled are left alone.
   */
  private static final String CCG_SQL = UPDATE_GA_SET_PK1 + "SELECT groups_pk1 FROM course_content_group ccg"
      + " WHERE ccg.pk1 = group_attempt.course_content_group_pk1 )"
      + " WHERE groups_pk1 IS NULL AND course_content_group_pk1 IS NOT NULL";
  /**
   * Fills groups_pk1 from a blog row pointing at the group attempt; if no blog matches, the scalar
   * subquery yields NULL and the column stays NULL.
   */
  private static final String BLOGS_SQL = UPDATE_GA_SET_PK1
      + "SELECT groups_pk1 FROM blogs b WHERE b.group_attempt_pk1 = group_attempt.pk1 )"
      + " WHERE groups_pk1 IS NULL";
  private static final String WIKIS_SQL = UPDATE_GA_SET_PK1 + "SELECT group_pk1 FROM wiki w"
      + " WHERE w.group_attempt_pk1 = group_attempt.pk1 )"
      + " WHERE groups_pk1 IS NULL";
  /**
   * Copies the group name from the groups table, so it only helps rows whose groups_pk1 was set
   * before this statement runs.
   */
  private static final String NAMES_SQL = UPDATE_GA
      + "SET group_name = ( SELECT group_name FROM groups g"
      + " WHERE g.pk1 = group_attempt.groups_pk1 ) WHERE group_name IS NULL";

  private GroupAttemptDAO() {
    super(GroupAttempt.class, "Grade");
  }

  public static GroupAttemptDAO get() {
    return new GroupAttemptDAO();
  }

  public DbObjectMap getMap() {
    return AnnotationMappingFactory.getMap(GroupAttempt.class);
  }

  public void persist(GroupAttempt groupAttempt) {
    super.persist(groupAttempt);
  }

  /**
   * A limit of 0 means no limit, so the result is false without querying. Otherwise every attempt
   * row counts regardless of status: with a limit of 3, two rows give false and three give true.
   */
  public boolean maxAttemptReached(Id groupAssignmentId, int maxAttemptsAllowed) {
    if ((maxAttemptsAllowed == 0) ||
        (getNumberOfAttemptsByGroup(groupAssignmentId) < maxAttemptsAllowed)) {
      return false;
    }
    return true;
  }

  public int getNumberOfAttemptsByGroup(Id groupAssignmentId) {
    // count(1) always yields exactly one row, so the single next() before reading column 1 is
    // enough, and an assignment with no attempts returns 0.
    JdbcQueryHelper query = new JdbcQueryHelper(
        "select count(1) from group_attempt where course_content_group_pk1 = ?");
    query.setId(1, groupAssignmentId);
    try {
      query.executeQuery();
      query.next();
      return query.getInt(1);
    } finally {
      query.close();
    }
  }

  public List<GroupAttempt> loadByContentAndGroup(Id contentId, Id groupId, boolean onlySubmitted)
      throws PersistenceRuntimeException {
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ga");
    q.setSingleObject(true);
    DAOSupport<GroupAssignment> groupAssignDAOSupport = new DAOSupport<>(GroupAssignment.class);
    // Inner join from the attempt's groupAssignmentId to the assignment's id, so the content and
    // group filters below apply to the assignment, not to the attempt itself.
    SimpleJoinQuery.Join gAssignJoin = q.addJoin(SimpleJoinQuery.JoinType.Inner, groupAssignDAOSupport.getMap(),
        "g", "id", "groupAssignmentId", false);
    gAssignJoin.getCriteria().add(gAssignJoin.getCriteria().equal("contentId", contentId));
    gAssignJoin.getCriteria().add(gAssignJoin.getCriteria().equal("groupId", groupId));
    // Without this filter, attempts in every status are returned, including ones never submitted.
    if (onlySubmitted) {
      q.getCriteria().add(q.getCriteria().or(
          q.getCriteria().equal("status", AttemptStatus.NEEDS_GRADING),
          q.getCriteria().equal("status", AttemptStatus.COMPLETED)));
    }
    OrderBy orderBy = q.getOrderBy();
    // Oldest attempt first, so the first element is the group's earliest attempt on this content.
    orderBy.add(orderBy.ascending("attemptDate"));
    return getDAOSupport().loadList(q);
  }

  public List<GroupAttempt> loadByContent(Id contentId) throws PersistenceRuntimeException {
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ga");
    q.setSingleObject(true);
    DAOSupport<GroupAssignment> groupAssignDAOSupport = new DAOSupport<>(GroupAssignment.class);
    SimpleJoinQuery.Join gAssignJoin = q.addJoin(SimpleJoinQuery.JoinType.Inner, groupAssignDAOSupport.getMap(),
        "g", "id", "groupAssignmentId", false);
    gAssignJoin.getCriteria().add(gAssignJoin.getCriteria().equal("contentId", contentId));
    return getDAOSupport().loadList(q);
  }

  public List<GroupAttempt> loadByColumnAndStatus(Id gradableItemId, List<AttemptStatus> statusList)
      throws PersistenceRuntimeException {
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ga");
    q.setSingleObject(true);
    Criteria c = q.getCriteria();
    c.add(c.createBuilder().equal("gradableItemId", gradableItemId));

    // A null or empty status list adds no status filter, returning attempts of every status for
    // the column.
    if (CollectionUtils.notEmpty(statusList)) {
      CriterionBuilder cb = c.createBuilder();
      c.add(cb.in("status", statusList.toArray()));
    }

    return getDAOSupport().loadList(q);
  }

  public List<GroupAttempt> loadByGroupAssociationIdAndColumnId(Id groupAssociationId, Id columnId)
      throws PersistenceRuntimeException {

    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap(), "ga");
    Criteria c = q.getCriteria();
    // Both criteria are ANDed, so only attempts of that assignment within that column match.
    c.add(c.createBuilder().equal("gradableItemId", columnId));
    c.add(c.createBuilder().equal("groupAssignmentId", groupAssociationId));

    return getDAOSupport().loadList(q);
  }

  public List<GroupAttempt> getGroupAttemptsByGroupAssociationIdAndMembershipId(
      Id groupAssociationId, Id courseMembershipId) {

    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ga");
    q.setSingleObject(true);

    DAOSupport<AttemptDetail> attemptDetailDAOSupport =
        new DAOSupport<>(AttemptDetail.class);
    // Chains group attempt to each member's attempt (attempt.groupAttemptId = ga.id) and then to
    // that attempt's gradebook grade, so the membership filter below picks group attempts in which
    // that course member has an attempt.
    q.addJoin(SimpleJoinQuery.JoinType.Inner, attemptDetailDAOSupport.getMap(), "a", "groupAttemptId",
        "id", false);

    DAOSupport<GradeDetail> gradeDetailDAOSupport = new DAOSupport<>(GradeDetail.class);
    SimpleJoinQuery.Join join1 =
        q.addJoin(SimpleJoinQuery.JoinType.Inner, gradeDetailDAOSupport.getMap(), "gg", "id",
            "a", "gradeId", false);
    join1.getCriteria().add(join1.getCriteria().equal("courseUserId", courseMembershipId));

    q.getCriteria().add(q.getCriteria().createBuilder().equal("groupAssignmentId", groupAssociationId));
    // Keeps only statuses at or above NEEDS_GRADING in the ordering the mapping compares, dropping
    // attempts still being worked on.
    q.getCriteria().add(
        q.getCriteria().createBuilder().greaterThanEqual("status", AttemptStatus.NEEDS_GRADING));

    return getDAOSupport().loadList(q);

  }

  public List<GroupAttempt> loadBySearchCriteria(GroupAttemptSearch search)
      throws PersistenceRuntimeException {

    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ga");
    q.setSingleObject(true);
    Criteria c = q.getCriteria();

    // The gradable item is the one required filter; a null or invalid id fails fast here rather
    // than loading every group attempt.
    if ((search.getGradableItemId() == null) ||
        (Id.isValid(search.getGradableItemId()) == false)) {
      throw new IllegalArgumentException("Performing this search requires a GradableItem" +
                                             " with a valid Id.");
    }

    c.add(c.equal("gradableItemId", search.getGradableItemId()));

    // Group and user filters are optional and only added for valid ids, so an unset id means no
    // restriction rather than a match on NULL.
    if (Id.isValid(search.getGroupId())) {
      c.add(c.equal("groupId", search.getGroupId()));
    }

    if (Id.isValid(search.getUserId())) {
      c.add(c.equal("userId", search.getUserId()));
    }

    if (CollectionUtils.notEmpty(search.getAttemptStatusList())) {
      CriterionBuilder cb = c.createBuilder();
      c.add(cb.in("status", search.getAttemptStatusList().toArray()));
    }

    // Applies together with any status list above; if that list holds only NEEDS_GRADING, the two
    // criteria exclude each other and nothing is returned.
    if (search.isManualGrading()) {
      c.add(c.notEqual("status", AttemptStatus.NEEDS_GRADING));
    }

    return getDAOSupport().loadList(q);
  }

  /**
   * Returns the list of group assignment attempts that are ready to be posted.
   */
  public List<GroupAttempt> getGroupAttemptsToPostByCourseContentGroupId(Id courseContentGroupId)
      throws PersistenceException {
    // false selects course_content_group_pk1 as the filter column; the query builds its SQL and
    // binds the id in prepareStatement, and rows become GroupAttempt objects in processRow.
    SelectQuery query = new GroupAttemptsToPostQuery(false, courseContentGroupId);
    query.run();
    return query.getResults();
  }

  /**
   * Returns the list of group attempts that are ready to be posted.
   */
  public List<GroupAttempt> getGroupAttemptsToPostByGradableItemId(Id gradableItemId)
      throws PersistenceException {
    // true makes the query filter on gradebook_main_pk1, the column id, instead of the assignment
    // id.
    SelectQuery query = new GroupAttemptsToPostQuery(true, gradableItemId);
    query.run();
    return query.getResults();
  }

  /**
   * Selects the group attempts in the given gradableItem (passed as either a column id or a course content group id) that should be posted
   * either (A) they are attempt/groups that should be posted now that all group members are ready to post or (B) they are already ready to
   * be posted.
   */
  private static class GroupAttemptsToPostQuery extends SelectQuery {
    /** True if the column id should be used in the query rather than the assignment id */
    private boolean _queryByGradableItem;
    private Id _id;

    public GroupAttemptsToPostQuery(boolean queryByGradableItem, Id id) {
      _queryByGradableItem = queryByGradableItem;
      _id = id;
    }

    /**
     * Called once per result row; a fresh unmarshaller from the GroupAttempt mapping reads the
     * row, which works because the SQL selects ga.* so every mapped column is present.
     */
    @Override
    protected void processRow(ResultSet rst) throws SQLException, PersistenceException {
      DbUnmarshaller dbUnmarshaller =
          AnnotationMappingFactory.getMap(GroupAttempt.class).getUnmarshaller();
      dbUnmarshaller.init(getContainer(), rst);
      addResult(dbUnmarshaller.unmarshall());
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {
      // Branch B works on member attempts: rows with status 7 or with a manual grade or score are
      // dropped before grouping, and the HAVING sum counts the remaining attempts that are not in
      // status 6 or 9 with ready_to_post_ind 'Y'. Example: attempts in status 6/'Y', 9/'Y' and 7
      // leave two rows summing to 0, so the group attempt is selected; one row in status 6/'N'
      // adds 1 and excludes it. A group whose member rows are all dropped yields no group, so only
      // branch A can select it.
      String sql = String.format("select ga.* from group_attempt ga "
          + "where %s = ? and ("
          /*
           * select all attempt groups in the rows set that are either waiting to post (that is, Submitted) or posted (which can happen if a
           * group is modified in such a way that additional members still need to post)
           */
          + "(ga.status in (6,9) and ga.ready_to_post_ind = 'Y') "
          + "or ga.pk1 in ( "
          /*
           * or the rest of the group members have posted (so no grades on the attempt have
           * manual_grade/manual_score grades)
           */
          + "select a.group_attempt_pk1 from attempt a inner join gradebook_grade gg "
          + "on a.gradebook_grade_pk1=gg.pk1 where a.status <> 7 and gg.manual_grade is null "
          + "and gg.manual_score is null group by a.group_attempt_pk1 "
          /*
           * and all the remaining attempts of the group are ready to post
           */
          + "having sum(case when a.status in (6,9) and a.ready_to_post_ind = 'Y' then 0 else 1 end) = 0 "
          + "))", _queryByGradableItem ? "gradebook_main_pk1" : "course_content_group_pk1");

      // Only one of two fixed column names is substituted into the format string, chosen by the
      // boolean, so only the id is a bound parameter.
      PreparedStatement ps = con.prepareStatement(sql);
      setId(ps, 1, _id);
      return ps;
    }

    private void setId(PreparedStatement ps, int i, Id id) throws SQLException {
      // An unset id or one that is not a PkId is bound as SQL NULL; since "column = NULL" is never
      // true in SQL, the query then returns no rows.
      if ((id != null) && id.isSet() && (id instanceof PkId)) {
        ps.setLong(i, ((PkId) id).getKey());
      } else {
        ps.setNull(i, Types.BIGINT);
      }
    }
  }

  /**
   * <p>
   * Returns the list of group assignment attempts (PKs) that have already been posted.
   * </p>
   * <p>
   * For this query, an attempt that has already been posted is one that has one or more attempts being worked on by various users that have
   * scores that originate from the gradebook and those attempts are all in the POSTED status (7) meaning that the posted flag on those
   * attempts is true.
   * </p>
   */
  public List<Id> getGroupAttemptsPostedByCourseContentGroupId(Id courseContentGroupId) {
    // Passes the assignment column name; the shared query only differs by which foreign key it
    // filters on.
    return getGroupAttemptsPostedQuery("course_content_group_pk1", courseContentGroupId);
  }

  /**
   * Returns the list of group attempts (PKs) that have already been posted.
   * 
   * @see #getGroupAttemptsPostedByCourseContentGroupId(Id)
   */
  public List<Id> getGroupAttemptsPostedByGradableItemId(Id gradableItemId) {
    return getGroupAttemptsPostedQuery("gradebook_main_pk1", gradableItemId);
  }

  /**
   * Runs the query to retrieve the group attempts that have been posted for the given gradable item.
   * 
   * @see #getGroupAttemptsPostedByCourseContentGroupId(Id)
   */
  private List<Id> getGroupAttemptsPostedQuery(String foreginKeyNameInQuery,
      Id foreginKeyIdInQuery) {
    // A group attempt counts as posted if it is itself in status 7, or if all of its attempts are
    // in status 7. The HAVING sum counts the attempts not in status 7, so any such attempt
    // excludes the group attempt. The column name comes only from the two public callers.
    String sql = String.format("select ga.pk1 from group_attempt ga where %s = ? and "
            /*
             * select all attempt groups in the rows set that have been posted (that is, the entire attempt group was posted)
             */
            + "(ga.status = 7 or ga.pk1 in ( "
            + "select a.group_attempt_pk1 from attempt a "
            + "group by a.group_attempt_pk1 "
            /*
             * if we have an attempt that is not in the posted state, we don't have any group
             * attempt that was posted, therefore we exclude that attempt from our result set
             */
            + "having sum(case when a.status = 7 then 0 else 1 end) = 0" + " ))",
        foreginKeyNameInQuery);
    // Example: a group attempt in status 6 whose attempts are in status 7, 7 and 6 sums to 1 and
    // is left out; once the third becomes 7 it sums to 0 and is listed. Each pk1 is read as a
    // GroupAttempt id.
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, foreginKeyIdInQuery);
    List<Id> groupAttemptIds = new ArrayList<>();
    try {
      query.executeQuery();
      while (query.next()) {
        Id id = query.getId(1, GroupAttempt.DATA_TYPE);
        groupAttemptIds.add(id);
      }
      return groupAttemptIds;
    } finally {
      query.close();
    }
  }

  public List<GroupAttempt> loadByCourse(Id courseId) throws PersistenceRuntimeException {
    // Group attempts carry no course id of their own, so the course is reached through the joined
    // gradable item.
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "ga");
    q.setSingleObject(true);

    DAOSupport<GradableItem> gradableItemDAOSupport = new DAOSupport<>(GradableItem.class);
    SimpleJoinQuery.Join join =
        q.addJoin(SimpleJoinQuery.JoinType.Inner, gradableItemDAOSupport.getMap(), "g", "id",
            "gradableItemId", false);
    join.getCriteria().add(join.getCriteria().equal("courseId", courseId));

    return getDAOSupport().loadList(q);
  }

  public List<GroupAttempt> loadUnsubmittedAttempts(Id groupAssignmentId) {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = q.getCriteria();

    c.add(c.createBuilder().equal("groupAssignmentId", groupAssignmentId));

    // Builds NOT (COMPLETED or NEEDS_GRADING): every attempt of the assignment in any other status
    // is returned.
    Criterion needsGradingOrCompleted = c.createBuilder().or(
        c.createBuilder().equal("status", AttemptStatus.COMPLETED),
        c.createBuilder().equal("status", AttemptStatus.NEEDS_GRADING));

    // This is the same criterion removeUnsubmittedAttempts deletes by, so against the same data
    // this load lists exactly the rows that delete would remove.
    c.add(c.createBuilder().not(needsGradingOrCompleted));

    return getDAOSupport().loadList(q);
  }

  /**
   * Load the group attempt mapped to an specific core AssessmentAttempt.<br>
   * 
   * This attempt is acquired through the fact that a {@link GroupAttempt} keeps the Id of the AssessmentAttempt it is created when a group
   * launches an assessment together.
   * 
   * @param qtiResultId - Id of the AssessmentAttempt
   * 
   * @return => the GroupAttempt holding the AssessmentAttempt
   * 
   * @throws KeyNotFoundException when there is no group attempt is holding the AssessmentAttempt id
   * @throws PersistenceRuntimeException
   */
  public GroupAttempt loadByQtiResultId(Id qtiResultId)
      throws KeyNotFoundException, PersistenceRuntimeException {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("assessmentAttemptId", qtiResultId);
    // load expects a single row; per the Javadoc above, a missing match surfaces as
    // KeyNotFoundException.
    return getDAOSupport().load(q);
  }

  public List<GroupAttempt> loadByOutcomeDefinition(Id outcomeDefinitionId)
      throws PersistenceRuntimeException {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = q.getCriteria();
    // The outcome definition id is matched against the gradableItemId column, the same column the
    // column-based loaders use.
    c.add(c.createBuilder().equal("gradableItemId", outcomeDefinitionId));

    return getDAOSupport().loadList(q);
  }

  // remove all unsubmitted (no correspond attempt)
  public void removeUnsubmittedAttempts(Id groupAssignmentId) {
    DeleteQuery q = new DeleteQuery(getDAOSupport().getMap());
    Criteria c = q.getCriteria();

    c.add(c.createBuilder().equal("groupAssignmentId", groupAssignmentId));

    Criterion needsGradingOrCompleted = c.createBuilder().or(
        c.createBuilder().equal("status", AttemptStatus.COMPLETED),
        c.createBuilder().equal("status", AttemptStatus.NEEDS_GRADING));

    c.add(c.createBuilder().not(needsGradingOrCompleted));

    // Deletes in one statement through the DAO support; attempts in COMPLETED or NEEDS_GRADING
    // survive.
    getDAOSupport().delete(q);
  }

  public List<GroupAttempt> getAttemptsOrderedBy(Id groupAssignmentId, String orderBy) {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAssignmentId", groupAssignmentId);
    // Only the exact string "date_added" sorts by creation date; any other value sorts by attempt
    // date.
    if (orderBy.equals("date_added")) {
      q.addOrderBy("creationDate", true);
    } else {
      q.addOrderBy("attemptDate", true);
    }
    return getDAOSupport().loadList(q);
  }

  /**
   * Turns the not-found exception into a null return, so callers must check the result instead of
   * catching.
   */
  public GroupAttempt loadById(Id groupAttemptId) {
    try {
      return super.loadById(groupAttemptId);
    } catch (KeyNotFoundException e) {
      return null;
    }
  }

  /**
   * This method will load a group attempt and set the groupAttempt's <code>countsTowardGrade</code> 
   * which will only be true if at least one of the associated attempts also sets <code>countsTowardGrade</code> to true.
   * 
   * @param groupAttemptId - the attempt to load.
   * @return The GroupAttempt with <code>countsTowardGrade</code> set.
   */
  public GroupAttempt getAttemptWithCountsTowardGrade(Id groupAttemptId)
      throws KeyNotFoundException, PersistenceRuntimeException {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.get_group_attempt_with_counts_toward_grade",
        getDAOSupport().getMap());
    query.setValue("groupAttemptId", groupAttemptId);
    // The row handler first unmarshals the mapped GroupAttempt columns, then reads the extra
    // counts_toward_grade column the named query supplies; 'Y' gives true and any other character
    // gives false.
    query.setRowHandler((innerQuery, rst) -> {
      GroupAttempt ga = (GroupAttempt) ((ExternalSelectQuery) innerQuery).getUnmarshaller().unmarshall();
      ga.setCountsTowardGrade(DbUtil.getChar(rst, "counts_toward_grade") == 'Y');
      return ga;
    });
    return getDAOSupport().load(query);
  }

  public List<GroupAttemptViewHelper> getGroupAttemptViews(Id groupAssignmentId) {
    // Newest attempt first; only status values '6' and '7' are listed, and each row becomes a
    // lightweight id/date holder rather than a full GroupAttempt.
    String querySql = "SELECT pk1,attempt_date FROM group_attempt "
        + "            WHERE course_content_group_pk1=? and status IN ('6','7') order by attempt_date DESC ";

    JdbcQueryHelper query = new JdbcQueryHelper(querySql);

    query.setId(1, groupAssignmentId);
    List<GroupAttemptViewHelper> attempts = new ArrayList<>();
    try {
      query.executeQuery();

      while (query.next()) {

        GroupAttemptViewHelper attemptView = new GroupAttemptViewHelper(
            query.getId(1, AttemptDetail.DATA_TYPE), query.getCalendar(2));
        attempts.add(attemptView);
      }
      return attempts;
    } finally {
      query.close();
    }
  }

  public Collection<GroupAssignmentIdAndName> getGroupAssignmentWithMaxAttemptsReached(Id gradeId,
      int maxNumberOfAttempts) {
    // The subquery finds assignments that have an attempt tied to the given gradebook grade; the
    // outer query then lists every group attempt of those assignments with its status so they can
    // be counted per assignment below.
    String querySql =
        "select status, ccg.group_name, ccg.pk1 from group_attempt ga join course_content_group ccg on ga.course_content_group_pk1 = ccg.pk1" +
            " where course_content_group_pk1 in (select ga.course_content_group_pk1 from group_attempt ga " +
            "   left join attempt a on a.group_attempt_pk1 = ga.pk1 " +
            "  where a.gradebook_grade_pk1 = ?)";
    JdbcQueryHelper query = new JdbcQueryHelper(querySql);
    query.setId(1, gradeId);

    Set<GroupAssignmentIdAndName> groupsWithAttemptInProgress = new HashSet<>();
    Map<GroupAssignmentIdAndName, Integer> numOfAttemptsPerGroup = new HashMap<>();
    Collection<GroupAssignmentIdAndName> maxedGroups = new ArrayList<>();

    try {
      query.executeQuery();

      while (query.next()) {
        String status = query.getString(1);

        String name = query.getString(2);


        Id groupAssignmentId = query.getId(3, GroupAssignment.DATA_TYPE);

        // Keys compare by assignment id only, so rows for the same assignment collapse into one
        // map entry even if names differ; HashMap keeps the first key object stored.
        GroupAssignmentIdAndName ids = new GroupAssignmentIdAndName(groupAssignmentId, name);

        // Any status other than NEEDS_GRADING or COMPLETED, compared by database value, marks the
        // assignment as having an attempt in progress.
        if (!AttemptStatus.NEEDS_GRADING.getDbValue().equals(status) &&
            !AttemptStatus.COMPLETED.getDbValue().equals(status)) {
          groupsWithAttemptInProgress.add(ids);
        }

        // Running count per assignment. Example with a limit of 2: rows COMPLETED and
        // NEEDS_GRADING give 2 with none in progress, so that assignment is returned; a third row
        // in another status would raise the count to 3 but block it.
        int numOfAttempts = (numOfAttemptsPerGroup.get(ids) == null) ? 0 : numOfAttemptsPerGroup.get(ids);

        numOfAttempts++;

        numOfAttemptsPerGroup.put(ids, numOfAttempts);
      }

      for (Map.Entry<GroupAssignmentIdAndName, Integer> entry : numOfAttemptsPerGroup.entrySet()) {

        // max attempts reached but an attempt is still in progress: the group is not reported
        if ((entry.getValue() >= maxNumberOfAttempts) &&
            !groupsWithAttemptInProgress.contains(entry.getKey())) {
          maxedGroups.add(entry.getKey());
        }
      }

      return maxedGroups;
    } finally {
      query.close();
    }
  }

  public Id persistRubricEvaluationForGroupAttempt(GroupAttempt groupAttempt,
      CoreGradedRubricRequest gradedRubric) {
    Id rubricEvalId = null;

    Id evaluationEntityId = null;

    // A valid staged attempt id wins, so rubric evaluations made during staged grading attach to
    // that staged record; otherwise they attach to the group attempt itself.
    if (Id.isValid(groupAttempt.getStagedAttemptId()) ) {
      evaluationEntityId = groupAttempt.getStagedAttemptId();
    } else {
      evaluationEntityId = groupAttempt.getId();
    }

    // The attempt's current score is stored with the evaluation, so the score must be set on the
    // attempt before this call.
    rubricEvalId = RubricExtractionHelper.Factory.getInstance().persistRubricEvaluation(gradedRubric,
        groupAttempt.getScoreBigDecimal(), evaluationEntityId);

    return rubricEvalId;
  }

  public Collection<GroupAttempt.Submitter> getSubmitters(Id groupAttemptId) {
    // Walks from each user through course membership and gradebook grade to the attempt, yielding
    // one submitter per member attempt of the group attempt with status '6' or '7'.
    String querySql =
        "SELECT u.pk1,cu.pk1,firstname, lastname, user_id, a.override_ind, title, middlename, othername, suffix FROM "
            + "users u JOIN course_users cu ON cu.users_pk1 = u.pk1 "
            + "             JOIN gradebook_grade g ON g.course_users_pk1 = cu.pk1 "
            + "             JOIN attempt a ON a.gradebook_grade_pk1 = g.pk1 "
            + "            WHERE a.group_attempt_pk1=? and a.status IN ('6','7')";
    JdbcQueryHelper query = new JdbcQueryHelper(querySql);
    query.setId(1, groupAttemptId);
    Collection<GroupAttempt.Submitter> submitters = new ArrayList<>();
    try {
      query.executeQuery();

      while (query.next()) {
        // Columns are read by position, so the SELECT list order must match this constructor's
        // argument order; override_ind is converted to an OverrideStatus by key.
        GroupAttempt.Submitter submitter = new GroupAttempt.Submitter(query.getId(1, User.DATA_TYPE), query.getId(2, CourseUserInformation.DATA_TYPE),
            query.getString(3), query.getString(4), query.getString(5),
            BaseAttempt.OverrideStatus.getStatusByKey(query.getString(6)),
            query.getString(7), query.getString(8), query.getString(9), query.getString(10));
        submitters.add(submitter);
      }
      return submitters;
    } finally {
      query.close();
    }
  }

  public void syncAllGroupIdsAndNames() {
    // Loop through each row in group_attempt and update the groups_pk1 and group_name based on the following scheme
    // if course_content_group_pk1 is not null, use the course_content_group table
    // if course_content_group_pk1 is null, check for a corresponding blogs row
    // if the wiki tool is available, check the wiki table
    // finally, update the group_name value for all rows where group_name is null
    JdbcQueryHelper query = new JdbcQueryHelper(CCG_SQL);
    // Statements run in order and each touches only rows whose target column is still NULL, so a
    // group set by an earlier step is never overwritten by a later one and rerunning changes no
    // filled row.
    query.executeUpdate();
    query = new JdbcQueryHelper(BLOGS_SQL);
    query.executeUpdate();
    // Ignore the wiki table if the wiki tool does not exist
    if (ScoreProviderHelper.getInstance().getTool(
        ScoreProviderStrings.WIKI) != null) {
      query = new JdbcQueryHelper(WIKIS_SQL);
      query.executeUpdate();
    }
    // Must come last, because names are looked up through groups_pk1, which the preceding
    // statements fill in.
    query = new JdbcQueryHelper(NAMES_SQL);
    query.executeUpdate();
  }

  /** This is the return value for getGroupAssignmentWithMaxAttemptsReached */
  public static class GroupAssignmentIdAndName {
    private final Id _id;
    private final String _name;

    public GroupAssignmentIdAndName(Id groupAssignementId, String name) {
      _id = groupAssignementId;
      _name = name;
    }

    public Id getId() {
      return _id;
    }

    public String getName() {
      return _name;
    }

    public int hashCode() {
      return _id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (o != null && o instanceof GroupAssignmentIdAndName) {
        GroupAssignmentIdAndName ids = (GroupAssignmentIdAndName)o;

        return ids._id.equals(_id);
      }

      return false;
    }
  }

  /**
   * Mutable id/date pair built per row by getGroupAttemptViews; its fields are package-visible as
   * well as exposed through accessors.
   */
  public static class GroupAttemptViewHelper {
    Id id;

    java.util.Calendar attemptDate;

    public GroupAttemptViewHelper(Id id, java.util.Calendar attemptDate) {
      this.id = id;
      this.attemptDate = attemptDate;
    }

    public Calendar getAttemptDate() {
      return attemptDate;
    }

    public void setAttemptDate(Calendar attemptDate) {
      this.attemptDate = attemptDate;
    }

    public Id getId() {
      return id;
    }

    public void setId(Id id) {
      this.id = id;
    }
  }

  /**
   * Copies the grading results from the anonymous staged record onto the real group attempt,
   * persists it, and only then moves rubric evaluations from the staged record's id to the group
   * attempt's id.
   */
  public blackboard.platform.gradebook2.GroupAttempt deanonymizeGroupAttempt(
      GroupAttemptStagedGrading annonAttempt) {

    GroupAttempt attempt = loadById(annonAttempt.getGroupAttemptId());

    // Only a COMPLETED staged record marks the attempt as graded anonymously; every other status
    // sets the flag to false.
    if (annonAttempt.getStatus().equals(AttemptStatus.COMPLETED)) {
      attempt.setGradedAnonymously(Boolean.TRUE);
    } else {
      attempt.setGradedAnonymously(Boolean.FALSE);
    }

    attempt.setScore(annonAttempt.getScoreBigDecimal());

    attempt.setGrade(annonAttempt.getGrade());
    attempt.setFeedBackToUser(annonAttempt.getFeedBackToUser());
    attempt.setInstructorNotes(annonAttempt.getInstructorNotes());

    attempt.setStatus(annonAttempt.getStatus());
    attempt.setAttemptFirstGradedDate(annonAttempt.getFirstGradedDate());
    attempt.setAttemptLastGradedDate(annonAttempt.getLastGradedDate());

    attempt.setReconciliationMode(annonAttempt.getReconciliationMode());

    persist(attempt);

    // The attempt is already persisted here, so a rubric failure is only logged and the updated
    // attempt is still returned; a missing evaluation is treated as nothing to move.
    try {
      RubricExtractionHelper.Factory.getInstance().reassociateEntityObject(annonAttempt.getId(),
          attempt.getId());
    } catch (KeyNotFoundException e) {
      // nothing to re-associate
    } catch (PersistenceException e) {
      LogServiceFactory.getInstance().logError("Failed to update rubric evaluations owner", e);
    }

    return attempt;
  }

  public long countOutstandingGroupAttemptsNeedingReconciliation(Id gradableItemId,
      boolean isAnon) {
    // The anonymous variant is chosen by appending "_anon" to the named query key, so both queries
    // must exist under matching names.
    String queryKey = "/gradebook2/gradebook/gradebook.count_group_attempts_needing_reconciliation"
        + (isAnon ? "_anon" : "");

    ExternalSelectQuery query =
        ExternalQueryFactory.getInstance().loadSelect(queryKey);
    query.setValue("gradableItemId", gradableItemId);

    // Returns the first column of the first row as a long, falling back to 0 when the query yields
    // no row.
    long needsReconciliation = ExternalQueryPatterns.getFirstLong(query, 0l);

    return needsReconciliation;
  }

  public List<Id> groupsWithGroupAttempts(Id courseId) {
    // DISTINCT gives each group once no matter how many attempts it has; the inner join skips
    // attempts whose groups_pk1 is NULL or matches no group.
    final String sql = "SELECT DISTINCT g.pk1 FROM group_attempt ga"
        + " INNER JOIN groups g ON ga.groups_pk1=g.pk1 WHERE crsmain_pk1=?";

    final JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, courseId);
    final List<Id> groupIds = new ArrayList<>();
    try {
      query.executeQuery();
      while (query.next()) {
        Id id = query.getId(1, Group.DATA_TYPE);
        groupIds.add(id);
      }
      return groupIds;
    } finally {
      query.close();
    }
  }

  public List<GroupAttempt> getGroupAttemptListByGroupIdsAndColumn(List<Id> groupIdList,
      Id columnId, boolean needGradingOnly) {
    // An empty or null list returns a new empty list before any query, which also avoids building
    // an IN clause with no values.
    if (CollectionUtils.isEmpty(groupIdList)) {
      return new ArrayList<>();
    }

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().
        loadSelect("gradebook2/gradebook/gradebook.get_group_attempt_id_by_group_and_colum",
            getDAOSupport().getMap());
    // A throwaway map that declares only groups_pk1 as an id column, so the IN criteria can bind
    // the group ids with the right type.
    DbBbObjectMap groupAttemptDbMap = new DbBbObjectMap(GroupAttempt.class, "group_attempt");
    groupAttemptDbMap.addMapping(new IdMapping("groups_pk1",
        Group.DATA_TYPE, "groups_pk1", Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));

    Criteria groupsCriteria = QueryUtil.createInCriteria(groupAttemptDbMap, "ga", "groups_pk1",
        groupIdList);

    query.setValue("columnId", columnId);
    query.setVariable("groupids", groupsCriteria);
    // The preparer binds the IN criteria's parameters, which the plain setValue calls would not
    // cover.
    query.setStatementPreparer(QueryUtil.createStatementPreparer(
        query.getHelper(), new Criteria[] { groupsCriteria }));
    query.setVariable("needGradingOnly", needGradingOnly);

    query.addMap(getDAOSupport().getMap());

    return getDAOSupport().loadList(query);
  }

  public boolean isMemberOfGroupAttempt(Id groupAttemptId, Id userId) {
    boolean isValidGroupAttemptMember = false;
    JdbcQueryHelper query = new JdbcQueryHelper(
        "SELECT attempt.pk1 FROM attempt INNER JOIN gradebook_grade ON gradebook_grade.pk1 = attempt.gradebook_grade_pk1 AND attempt.group_attempt_pk1 = ? INNER JOIN course_users ON gradebook_grade.course_users_pk1 = course_users.pk1 AND course_users.users_pk1 = ?")
            .setId(1, groupAttemptId).setId(2, userId);
    try {
      // True as soon as one row exists: the user holds a course membership whose gradebook grade
      // has an attempt in this group attempt. A SQL error is reported as not a member.
      isValidGroupAttemptMember = query.executeQuery().next();
    } catch (SQLException e) {
      isValidGroupAttemptMember = false;
    } finally {
      query.close();
    }
    return isValidGroupAttemptMember;
  }

  public int lockGrade(Id groupAttemptId) {
    JdbcQueryHelper query = new JdbcQueryHelper(
        "update group_attempt set score = score where pk1 = ? and status >= 6");
    query.setId(1, groupAttemptId);
    return query.executeUpdate();
  }

  public boolean adjustGroupAttemptGrade(Id attemptId, BigDecimal deltaBD) {
    final GroupAttempt a = loadById(attemptId);
    // The new score is the stored score plus the delta, e.g. 8.5 + 1.25 = 9.75, and the grade text
    // is written as "9.75".
    final BigDecimal score = a.getScoreBigDecimal().add(deltaBD);
    // Rows in other statuses or with a NULL grade are left alone, and the method then returns
    // false.
    final String sql =
        "update group_attempt set score = ?, grade = ? where pk1 = ? and status in ( 6, 7, 8, 9 )"
        + " and grade is not null";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setBigDecimal(1, score);
    // toPlainString avoids exponent notation, so a score such as 1E+1 is stored as "10".
    query.setString(2, score.toPlainString());
    query.setId(3, attemptId);

    int numAffected = query.executeUpdate();
    return (numAffected > 0 ? true : false);
  }

  public boolean setGroupAttemptGrade(Id attemptId, BigDecimal gradeBD) {
    final JdbcQueryHelper update =
        new JdbcQueryHelper("update group_attempt set score = ?, grade = ?, status = 7 where pk1 = ?");
    update.setBigDecimal(1, gradeBD);
    update.setString(2, gradeBD.toPlainString());
    update.setId(3, attemptId);

    if (update.executeUpdate() > 0) {
      return true;
    }
    return false;
  }

  public boolean setGroupAttemptToNeedsGrading(Id attemptId) {
    final String sql =
        "update group_attempt set status = 6, score = 0, grade = null where pk1 = ? and status <> 6";
    final JdbcQueryHelper update = new JdbcQueryHelper(sql);
    update.setId(1, attemptId);
    if (update.executeUpdate() > 0) {
      return true;
    }
    return false;
  }
}
