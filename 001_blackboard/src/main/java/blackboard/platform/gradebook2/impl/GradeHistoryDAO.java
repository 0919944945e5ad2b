package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DataListSelectQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradeHistoryPersistListener;
import blackboard.platform.gradebook2.GradebookPrivateDocumentStoreUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.security.CourseRole;

import com.google.common.base.Suppliers;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/**
 * DAO for the gradebook_log audit trail: reads grade history entries, writes new entries through
 * stored procedures or batched inserts, and stamps gradebook_settings.date_grade_modified after
 * each logged change.
 */
public class GradeHistoryDAO extends SimpleDAO<GradeHistoryEntry>
{

  // query constants
  private static final String GET_LOG_HISTORY_WITH_ITEM_TITLE_QUERY = "gradebook2/gradebook_db_specific/gradebook.get_log_history_with_item_title";
  private static final String GET_LOG_HISTORY_WITH_ITEM_TITLE_QUERY_NO_CAP = "gradebook2/gradebook/gradebook.get_log_history_with_item_title_no_cap";
  private static final String GET_NUM_LOG_HISTORY = "gradebook2/gradebook/gradebook.get_num_log_history_by_course";

  //grade history logging for join in View course grade breadcrumb item
  private static final String INSERT_NON_GRADE_LOG = " INSERT INTO gradebook_log (PK1 " +
      " gradebook_main_pk1, " +
      " user_pk1, username, firstname, middlename, othername, " +
      " suffix, title, lastname, " +
      " deletion_event_ind, " +
      " modifier_pk1, modifier_ipaddress, date_logged, " +
      " modifier_role, modifier_username, modifier_firstname, " +
      " modifier_middlename, modifier_othername, modifier_suffix, " +
      " modifier_title, modifier_lastname, event_key) " +
      "(SELECT SEQ " +
        "  ?, " +
        " u.pk1, u.user_id, u.firstname, u.middlename, " +
        " u.othername, u.suffix, u.title, u.lastname, " +
        " 'N', " +
        "  m.pk1, ?, ?, mcu.role, m.user_id, " +
        " m.firstname, m.middlename, m.othername, m.suffix, " +
        " m.title, m.lastname, ? " +
        " FROM users u " +
        " INNER JOIN users m on m.pk1 = ? " +
        " LEFT OUTER JOIN course_users mcu ON mcu.users_pk1 = m.pk1 AND mcu.crsmain_pk1 = ? " +
      " WHERE u.pk1 = ?)";

  /**
   * SEQ_MARKER and PK1_MARKER are placeholders in INSERT_NON_GRADE_LOG. logEventForAll replaces
   * them before the SQL is prepared, so the raw constant is never valid SQL on its own. Each
   * marker must appear exactly once, and neither string may occur anywhere else in the statement
   * text.
   */
  private static final String SEQ_MARKER = "SEQ";
  private static final String PK1_MARKER = "PK1";


  /**
   * The values are distinct powers of two, so several operations can be OR-ed into one opcode. For
   * example, GRADE_MODIFIED | COMMENT_MODIFIED = 8 | 16 = 24. A new constant must use the next
   * unused bit (256) or it will collide with an existing one.
   */
  public enum OperationType
  {
    PERSISTED(1),
    DELETED(2),
    EXEMPTED(4),
    GRADE_MODIFIED(8),
    COMMENT_MODIFIED(16),
    NOTE_MODIFIED(32),
    GRADED_ANONYMOUSLY(64),
    DELEGATED_GRADER(128);
    
    private final int _type;
      
    private OperationType(final int type)
    {
      _type = type;
    }
    
    private int getType()
    {
      return _type;
    }
  }
  
  /**
   * Default constructor.
   **/
  protected GradeHistoryDAO()
  {
    super(GradeHistoryEntry.class);
  }

  /**
   * @return GradeHistoryDAO
   */
  public static GradeHistoryDAO get()
  {
    // A new instance is created on every call; instances are not shared.
    return new GradeHistoryDAO();
  }

  /**
   * Convenience method for getting the current user context ip address
   *
   * @return the user ip address
   */
  private String getIPAddress()
  {
    // With no current context this returns null, and null is then bound as the modifier IP.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null)
    {
      return ctx.getIPAddress();
    }

    return null;
  }

  /**
   * Convenience method for getting the current user's id.
   *
   * @return the user's id
   */
  private Id getModifierId()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null)
    {
      return ctx.getUserId();
    }

    return null;
  }

  /**
   * Get the DAO's map.
   *
   * @return the DAO's map.
   */
  protected final DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  /**
   * Returns the last modified entry for a student and for a grade.  This is used for the student feedback emails.
   *
   * @param itemId the primary key of the item we want to get a grade entry for.
   * @param userId the primary key of the user that was modified
   *
   * @return GradeHistoryEntry
   */
  public GradeHistoryEntry getLastModifiedEntryForStudentFeedback(final Id itemId, final Id userId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    c.add(c.equal("gradableItemId", itemId));
    c.add(c.equal("userId", userId));
    c.add(c.isNotNull("forStudentComment"));
    // Entries made by students are excluded, so only a staff comment is picked.
    c.add(c.notEqual("modifierRole", CourseRole.Ident.Student.getIdentifier()));
    OrderBy ob = q.getOrderBy();
    ob.add(ob.descending("dateLogged"));
    // Only the newest matching entry is fetched. If there is none, the method returns null.
    q.setMaxRows(1);
    List<GradeHistoryEntry> entries = getDAOSupport().loadList(q);
    if(entries.size() > 0)
    {
      return entries.get(0);
    }

    return null;
  }

  /**
   * Returns the last modified entry for a student and for a grade.  This is used for the student feedback emails.
   *
   * @param attemptId the primary key of the attempt we want to get a grade entry for.
   *
   * @return GradeHistoryEntry
   */
  public GradeHistoryEntry getLastModifiedEntryForStudentAttemptFeedback(final Id attemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    c.add(c.equal("attemptId", attemptId));
    c.add(c.isNotNull("forStudentComment"));
    c.add(c.notEqual("modifierRole", CourseRole.Ident.Student.getIdentifier()));
    OrderBy ob = q.getOrderBy();
    ob.add(ob.descending("dateLogged"));
    q.setMaxRows(1);
    List<GradeHistoryEntry> entries = getDAOSupport().loadList(q);
    if(entries.size() > 0)
    {
      return entries.get(0);
    }

    return null;
  }

  /**
   * Retrieves the history of an item.
   *
   * @param itemId the primary key of the item we want to get the history of.
   * @param userId the primary key of the user that was modified
   *
   * @return the history of an item.
   * @throws PersistenceRuntimeException
   *         if there is a persistence exception.
   */
  public List<GradeHistoryEntry> getGradeHistory(final Id itemId, final Id userId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    c.add(c.equal("gradableItemId", itemId));
    c.add(c.equal("userId", userId));
    OrderBy ob = q.getOrderBy();
    ob.add(ob.descending("dateLogged"));
    return getDAOSupport().loadList(q);

  }

  public List<GradeHistoryEntry> getGradeHistoryByGradeDetail(GradeDetail gradeDetail)
  {
    // A null detail gives null, not an empty list.
    if(null == gradeDetail)
    {
      return null;
    }
    SimpleJoinQuery q = new SimpleJoinQuery(getMap(), "log");
    q.setSingleObject(true);
    // The join goes through the course membership row, so history is matched by course-user id
    // instead of user id.
    q.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cm", "UserId", "userId", false);
    Criteria c = q.getCriteria();
    c.add(c.createBuilder("log").equal("gradableItemId", gradeDetail.getGradableItemId()));
    c.add(c.createBuilder("cm").equal("id", gradeDetail.getCourseUserId()));
    OrderBy ob = q.getOrderBy();
    ob.add(ob.descending("dateLogged"));
    return getDAOSupport().loadList(q);
  }

  /**
   * Retrieves the latest history date of an item
   *
   * @param itemId the primary key of the item we want to get the history of.
   * @param userId the primary key of the user that was modified
   *
   * @return the latest history date of an item.
   * @throws PersistenceRuntimeException
   *         if there is a persistence exception.
   */
  public Calendar getLatestGradeHistory(final Id itemId, final Id userId)
  {
      // The first string has no trailing space, so the text becomes "...=?and user_pk1=?". Since
      // the max aggregate always returns one row, the result is null only through getCalendar when
      // no history exists.
      String queryStr = "select max(date_logged) from gradebook_log where gradebook_main_pk1=?" +
              "and user_pk1=?";

      // build the query
      JdbcQueryHelper query = new JdbcQueryHelper(queryStr);

      try
      {
        // fill in the parameters
        query.setId(1, itemId);
        query.setId(2, userId);

        // execute the query
        query.executeQuery();

        if(query.next())
        {
            return query.getCalendar(1);
        }

        return null;
    }
    finally
    {
        query.close();
    }

  }

  /**
   * Get the grade history entries for a course.
   *
   * @param courseId
   *          the course primary key.
   * @return a list of grade entries.
   * @throws IllegalArgumentException
   *           if courseId is not set.
   */
  public List<GradeHistoryEntry> getGradeHistoryEntryByCourse(final Id courseId)
  {
    // Fails fast rather than running an unfiltered join.
    if (courseId == null || !courseId.isSet())
    {
      throw new IllegalArgumentException("courseId=" + courseId);
    }

    SimpleJoinQuery q = new SimpleJoinQuery(getMap(), "l");

    q.setSingleObject(true);

    Criteria c = q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "m",
                            "id", "gradableItemId", false).getCriteria();
    CriterionBuilder cb = c.createBuilder("m");
    c.add(cb.equal("courseId", courseId));
    c.add(cb.equal("deleted", Boolean.valueOf(false)));

    return getDAOSupport().loadList(q);
  }

  /**
   * Get the flyweight grade history entries for a course.
   *
   * @param courseId
   *          the course primary key.
   * @param con
   *          database connection to use. Must not be <code>null</code>
   * @return a list of grade entries.
   * @throws IllegalArgumentException
   *           if courseId is not set.
   */
  public DataList<GradeHistoryEntry> getFlyWeightGradeHistoryEntryByCourse(final Id courseId, final Connection con)
  {
    // The caller owns the connection, and it is not closed here.
    if (!Id.isValid(courseId))
    {
      throw new IllegalArgumentException("courseId=" + courseId);
    }

    assert con != null;

    GradeHistoryEntryByCourseQuery query = new GradeHistoryEntryByCourseQuery(courseId);

    try
    {
      query.run(con);
      return query.getResults();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Query to get all grade history entries for the specified course.
   */
  private static class GradeHistoryEntryByCourseQuery extends DataListSelectQuery<GradeHistoryEntry>
  {
    private static final String GRADEHISTORY_TABLE_ALIAS = "l";

    /** The course identifier. */
    private Id _courseId = Id.UNSET_ID;

    /**
     * Creates and initializes a grade history query.
     * 
     * @param courseId
     *          ID of the course the grade history entries should belong to
     */
    public GradeHistoryEntryByCourseQuery(final Id courseId)
    {
      super(new DbBbObjectMapUnmarshaller(GradeHistoryDAO.get().getMap(), GRADEHISTORY_TABLE_ALIAS));
      _courseId = courseId;
    }

    /**
     * Builds the prepared statement for this query.
     * 
     * @param con
     *          database connection to use
     * @return the PreparedStatement
     */
    @Override
    protected Statement prepareStatement(final Connection con) throws SQLException, PersistenceException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ");
      sql.append(GradeHistoryDAO.get().getMap().getSelectColumnListSql(GRADEHISTORY_TABLE_ALIAS));
      sql.append(" FROM  ");
      sql.append(GradeHistoryDAO.get().getMap().getTableName());
      sql.append(" ");
      sql.append(GRADEHISTORY_TABLE_ALIAS);
      sql.append(" INNER JOIN gradebook_main m");
      sql.append(" on (m.pk1=");
      sql.append(GRADEHISTORY_TABLE_ALIAS);
      sql.append(".gradebook_main_pk1" + " AND m.crsmain_pk1=");
      sql.append("  ? ");
      sql.append(" AND m.deleted_ind=");
      sql.append("  ? ");
      sql.append(" )");

      // The statement is scrollable and read-only for DataListSelectQuery. The two ? markers are
      // the course id and deleted_ind=false.
      PreparedStatement stmt = con.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      Bb5Util.setId(stmt, 1, _courseId);
      DbUtil.setBoolean(stmt, 2, false);

      return stmt;
    }
  }

  /**
   * Gets a list of grade history for a course if the grade is assignable.
   *
   * @param courseId
   *          the course primary key
   *
   * @return a list of grade history for a course.
   *
   * @throws PersistenceRuntimeException
   *           if there is a persistence exception.
   */
  @Deprecated
  public List<GradeHistoryEntry> getCourseGradeHistory(final Id courseId)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(getMap(), "a");

    Criteria c = q.addJoin(SimpleJoinQuery.JoinType.Inner, GradableItemDAO.get().getMap(), "g", "id", "gradableItemId", false).getCriteria();
    c.add(c.createBuilder("g").equal("courseId", courseId));
    q.setSingleObject(true);

    return getDAOSupport().loadList(q);
  }

  /**
   * Retrieves the course grade history for a course since the passed in calendar date.
   *
   * @param courseId
   *          - the course primary key
   * @param gradableItemId
   *          - the item to restrict the history to, or null for all items
   * @param since
   *          - retrieve history since date
   * @return list of course history entries
   * @throws PersistenceRuntimeException
   *           if there is a persistence exception.
   */
  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUserSince(final Id courseId, final Id gradableItemId, final Calendar since)
      throws PersistenceRuntimeException
  {
    return getCourseGradeHistoryViewableByCurrentUserSince(courseId, gradableItemId, since, null);
  }

  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUserSinceBySearch(final GradeHistorySearch ghSearch)
      throws PersistenceRuntimeException
  {
    return getDAOSupport().loadList(ghSearch.getQuery());
  }

  public void processCourseGradeViewableByCurrentUserHistorySince(final Id courseId, final Id gradableItemId, final Calendar since,
      final HistoryEntryHandler handler)
  {
    getCourseGradeHistoryViewableByCurrentUserSince(courseId, gradableItemId, since, handler);
  }

  public interface HistoryEntryHandler
  {
    public void processGradeHistoryEntry(GradeHistoryEntry entry);
  }

  /**
   * Retrieves the course grade history for a course since the passed in calendar date.
   *
   * @param courseId
   *          - the course primary key
   * @param gradableItemId
   *          - the item to restrict the history to, or null for all items
   * @param since
   *          - retrieve history since date
   * @param itemHandler
   *          - if set, receives each entry instead of the returned list
   * @return list of course history entries
   * @throws PersistenceRuntimeException
   *           if there is a persistence exception.
   */
  private List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUserSince(final Id courseId, final Id gradableItemId, final Calendar since,
      final HistoryEntryHandler itemHandler) throws PersistenceRuntimeException
  {
    // The capped query is used when results are collected into a list. A handler streams every
    // row, so it uses the uncapped variant.
    final ExternalSelectQuery query =
        ExternalQueryFactory.getInstance().loadSelect(itemHandler == null? GET_LOG_HISTORY_WITH_ITEM_TITLE_QUERY : GET_LOG_HISTORY_WITH_ITEM_TITLE_QUERY_NO_CAP, getMap());

    query.setValue("course_id", courseId);
    // since is dereferenced here, so it must not be null.
    query.setValue("since_date", new java.sql.Timestamp(since.getTime().getTime()));
    // forSingleItem toggles the item filter in the external query. item_id is still bound when it
    // is null.
    query.setVariable("forSingleItem", null != gradableItemId);
    query.setValue("item_id", gradableItemId);

    addGradeHistoryFilteringForCurrentUser(query);

    query.setRowHandler((innerQuery, rst) -> {
      GradeHistoryEntry e = (GradeHistoryEntry) ((ExternalSelectQuery) innerQuery).getUnmarshaller().unmarshall();

      e.setItemTitle(DbUtil.getString(rst, "item_title"));
      e.setItemDisplayTitle(DbUtil.getString(rst, "item_display_title", ""));
      e.setGradeIdAsLong(DbUtil.getLong(rst, "grade_id", -1));

      // Anonymize if this was graded anonymously at the time
      if (DbUtil.getBoolean(rst, "item_anonymous_grading_ind", false))
      {
        e.anonymizeEntry();
      }

      // hide attempt?
      if (DbUtil.getBoolean(rst, "hide_attempt_ind", false))
      {
        e.setIsHideAttempt(true);
      }


      if (itemHandler != null)
      {
        itemHandler.processGradeHistoryEntry(e);
        // When a handler is present, each row is handed to it and null is returned in place of the
        // row, so the returned list does not collect the entries.
        return null;
      }

      return e;
    });

    return getDAOSupport().loadList(query);

  }

  private void addGradeHistoryFilteringForCurrentUser(final ExternalSelectQuery query)
  {
    // This assumes a context exists. When the user id is unset, the grader filter is switched off
    // rather than matching nothing.
    final Id currGraderUserId = ContextManagerFactory.getInstance().getContext().getUserId();
    query.setVariable("forGraderUser", currGraderUserId.isSet());
    query.setValue("graderUserId", currGraderUserId);
  }

  /**
   * Retrieves the number of course grade history entries viewable by the current user.
   *
   * @param courseId
   *          - the course primary key
   * @return number of course history entries
   * @throws PersistenceRuntimeException
   *           if there is a persistence exception.
   */
  public int getNumCourseGradeHistoryViewableByCurrentUser(final Id courseId) throws PersistenceRuntimeException
  {
    final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(GET_NUM_LOG_HISTORY, getMap());

    query.setValue("course_id", courseId);

    addGradeHistoryFilteringForCurrentUser(query);

    query.setResultHandler((innerQuery, rst) -> {
      List<Object> results = new ArrayList<Object>();

      if (rst.next())
      {
        results.add(Integer.valueOf(rst.getInt(1)));
      }

      return results;
    });

    getDAOSupport().execute(query);

    List<Integer> results = new QueryLoader<>().getResults(query);

    // An empty result set gives a count of 0.
    if (results.isEmpty())
    {
      return 0;
    }

    return results.get(0).intValue();
  }

  /**
   * Removes all histories for a course grade.
   *
   * @param courseId
   *          - The course Id for which all histories to be deleted.
   */
  public void clearHistory(final Id courseId)
  {
    // delete rubrics evaluation_link entries related to this course
    clearGradeHistoryEvaluationsByCourseId(courseId);

    DeleteQuery dq = new DeleteQuery(getMap());
    DbObjectMapSubquery sq = new DbObjectMapSubquery(dq, AnnotationMappingFactory.getMap(GradableItem.class), "m", "id");
    Criteria c = sq.getCriteria();
    c.add(c.equal("courseId", courseId));
    c = dq.getCriteria();
    // This deletes every log row whose item belongs to the course, including rows for items
    // already marked deleted.
    c.add(c.in("gradableItemId", sq));

    getDAOSupport().execute(dq);
  }

  /**
   * delete the rubrics evaluation link data
   * 
   * @param courseId
   */
  private void clearGradeHistoryEvaluationsByCourseId(final Id courseId)
  {
    // delete record in evaluation_link table
    String deleteRubricsLink = "gradebook2/gradebook/gradebook.delete_rubrics_link_gradebook_log";
    ExternalModificationQuery query1 = ExternalQueryFactory.getInstance().loadModify(deleteRubricsLink, getDAOSupport().getMap());
    query1.setValue("courseId", courseId);
    getDAOSupport().delete(query1);

    // delete record evaluation_entity table
    String deleteEvaluationEntity = "gradebook2/gradebook/gradebook.delete_evaluation_entity_gradebook_log";
    ExternalModificationQuery query2 = ExternalQueryFactory.getInstance().loadModify(deleteEvaluationEntity, getDAOSupport().getMap());
    query2.setValue("courseId", courseId);
    getDAOSupport().delete(query2);
  }

  /**
   * Get all entries of gradable item and user where there's an entry in the gradebook log.
   * 
   * Note: This will retrieve all history for all users. Please use with caution.
   */
  public List<UserAndGradableItemId> getStudentAndItemWithHistory(final Id courseId)
  {
    // retrieves pairs of student and grade detail items where there's an entry in their gradebook log.
    JdbcQueryHelper query = new JdbcQueryHelper("select distinct gradebook_main_pk1, user_pk1 from gradebook_log gl "
        + " join gradebook_main gm on gm.pk1 = gl.gradebook_main_pk1 " + " where gm.crsmain_pk1 = ?");

    query.setId(1, courseId);

    try
    {
      List<UserAndGradableItemId> results = new ArrayList<UserAndGradableItemId>();

      // execute the query
      query.executeQuery();

      while (query.next())
      {
        UserAndGradableItemId result = new UserAndGradableItemId();
        result.setGradableItemId(query.getId(1, GradableItem.DATA_TYPE));
        result.setUserId(query.getId(2, User.DATA_TYPE));
        results.add(result);
      }

      return results;
    }
    finally
    {
      query.close();
    }

  }

  /**
   * Writes one non-grade log row per (item, user) pair, copying name fields from the users table
   * at insert time. Because the course_users join is an outer join, a modifier who is not enrolled
   * is logged with a null role.
   */
  public void logEventForAll(final Id courseId, final Id modifierId, final String ipAddress, final String eventKey, final List<UserAndGradableItemId> pairs)
  {
    String query = INSERT_NON_GRADE_LOG;

    DbType dbType = BbDatabase.getDefaultInstance().getType();
    // The INSERT's column list and SELECT list must line up. Either both markers are dropped,
    // letting the database generate the key, or both become "pk1," and the sequence's next value.
    if (dbType.getProperties().usesAutoIncrementPrimaryKeys())
    {
      // remove all references to PK1 so that the primary key auto-increments
      query = query.replace(PK1_MARKER, "").replace(SEQ_MARKER, "");
    }
    else
    {
      // otherwise the PK1 value is taken from the sequence
      query = query.replace(PK1_MARKER, "pk1,").replace(SEQ_MARKER, dbType.getDML().sequenceNextVal("gradebook_log") + ",");
    }
    JdbcQueryHelper insertLog = new JdbcQueryHelper(query);
    // Every row in one call shares the same date_logged, so the whole bulk event carries a single
    // timestamp.
    Calendar now = Calendar.getInstance();
    try
    {
      int counter = 0;
      for (UserAndGradableItemId pair : pairs)
      {
        // Parameter order follows the ? placeholders in INSERT_NON_GRADE_LOG: item, ip, date,
        // event key, modifier for the users join, course for the role lookup, and target user.
        insertLog.setId(1, pair.getGradableItemId());
        insertLog.setString(2, ipAddress);
        insertLog.setCalendar(3, now);
        insertLog.setString(4, eventKey);
        insertLog.setId(5, modifierId);
        insertLog.setId(6, courseId);
        insertLog.setId(7, pair.getUserId());

        insertLog.addBatch();
        counter++;

        // Rows are sent in batches of 100 to bound memory and round trips. For example, 250 pairs
        // become two full batches here plus a final batch of 50 below.
        if (counter % 100 == 0)
        {
          insertLog.executeAndClearBatch();
        }

      }

      // This flushes the remainder. When the count is an exact multiple of 100, or zero, nothing
      // is left over and this is skipped.
      if (counter % 100 > 0)
      {
        insertLog.executeBatch();
      }

    }
    finally
    {
      insertLog.close();
    }

  }

  @Deprecated
  public long logAttemptChange(final Connection con, final Id attemptId, final String ip, final Id modifierId, final Id rubricEvalId, final String eventKey,
      final OperationType... ot) throws PersistenceException
  {
    return logAttemptChangeInternal(con, attemptId, null, null, ip, modifierId, rubricEvalId, eventKey, ot);
  }

  /**
   * attempt may be null; it is loaded lazily only when a comment or note change needs its files
   * copied. If attemptId is invalid, nothing is logged and 0 is returned.
   */
  private long logAttemptChangeInternal(final Connection con, final Id attemptId, final Id stagedAttemptId, AttemptDetail attempt, final String ip,
      final Id modifierId, final Id rubricEvalId, final String eventKey, final OperationType... ot) throws PersistenceException
  {
    if (!Id.isValid(attemptId))
    {
      return 0;
    }
    // The stored procedure must run before the file copy, because the copy is keyed by the new
    // entry date that the procedure returns.
    AuditLogger al = new AttemptAuditLogger(attemptId, modifierId, ip, eventKey, rubricEvalId, ot);
    getDAOSupport().getPersistenceManager().runDbQuery(al, con);
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    // Files are copied into history only when a course is in the current context. With no course,
    // the log row is still written but no files are copied.
    if (null != course)
    {
      for (OperationType operation : ot)
      {
        if (OperationType.COMMENT_MODIFIED.equals(operation))
        {
          if (null == attempt)
          {
            attempt = AttemptDAO.get().loadById(attemptId);
          }
          String srcFolder = GradebookPrivateDocumentStoreUtil.getAttemptFilePath(attempt, stagedAttemptId, false);
          GradebookPrivateDocumentStoreUtil.copyToHistory(al.getNewEntryDate(), srcFolder, attempt.getGradeId(), false);
        }

        else if (OperationType.NOTE_MODIFIED.equals(operation))
        {
          if (null == attempt)
          {
            attempt = AttemptDAO.get().loadById(attemptId);
          }
          String srcFolder = GradebookPrivateDocumentStoreUtil.getAttemptFilePath(attempt, stagedAttemptId, true);
          GradebookPrivateDocumentStoreUtil.copyToHistory(al.getNewEntryDate(), srcFolder, attempt.getGradeId(), true);
        }
      }
    }

    updateGradebookModifiedSettingByAttemptId(attemptId);
    // This is a final copy so the lambda can capture it, since attempt itself may have been
    // reassigned above. When no attempt is available, the listeners receive a null comment.
    final AttemptDetail thisAttempt = attempt;
    processForStudentCommentsOnGradeHistoryUpdate(al.getGradeHistoryEntryId(), () -> thisAttempt == null? null : thisAttempt.getFeedBackToUser());

    return al.getNewEntryDate();
  }

  public void updateGradebookModifiedSetting(Id courseId)
  {
    DbType dbType = BbDatabase.getDefaultInstance().getType();
    DbTypeFunctions functions = dbType.getFunctions();
    StringBuilder query = new StringBuilder();

    query.append("UPDATE gradebook_settings ");
    query.append("SET date_grade_modified = ");
    // now() is the database's own time expression, so the timestamp comes from the database clock
    // rather than the application server.
    query.append(functions.now());
    query.append(" WHERE crsmain_pk1 = ?");

    new JdbcQueryHelper(query.toString()).setId(1, courseId).execute();
  }

  protected void updateGradebookModifiedSettingByAttemptId(Id attemptId)
  {
    DbType dbType = BbDatabase.getDefaultInstance().getType();
    DbTypeFunctions functions = dbType.getFunctions();
    StringBuilder query = new StringBuilder();

    query.append("UPDATE gradebook_settings ");
    query.append("SET date_grade_modified = ");
    query.append(functions.now());
    // The subquery resolves the attempt to its course through grade and then item. An attempt with
    // no matching row yields NULL, so no settings row is updated.
    query.append(" WHERE crsmain_pk1 = (");
    query.append("select gm.crsmain_pk1 ");
    query.append("FROM gradebook_main gm, gradebook_grade gg, attempt a ");
    query.append("WHERE gg.gradebook_main_pk1 = gm.pk1 ");
    query.append("AND a.gradebook_grade_pk1 = gg.pk1 ");
    query.append("AND a.pk1 = ?)");

    new JdbcQueryHelper(query.toString()).setId(1, attemptId).execute();
  }

  private void updateGradebookModifiedSettingByGradeId(Id gradebookGradeId)
  {
    // Invalid ids are ignored, so no UPDATE is issued.
    if (!Id.isValid(gradebookGradeId))
    {
      return;
    }
    DbType dbType = BbDatabase.getDefaultInstance().getType();
    DbTypeFunctions functions = dbType.getFunctions();
    StringBuilder query = new StringBuilder();

    query.append("UPDATE gradebook_settings ");
    query.append("SET date_grade_modified = ");
    query.append(functions.now());
    query.append(" WHERE crsmain_pk1 = (");
    query.append("select gm.crsmain_pk1 ");
    query.append("FROM gradebook_main gm, gradebook_grade gg ");
    query.append("WHERE gg.gradebook_main_pk1 = gm.pk1 ");
    query.append("AND gg.pk1 = ?)");

    new JdbcQueryHelper(query.toString()).setId(1, gradebookGradeId).execute();
  }

  @Deprecated
  public long logGradeChange(final Connection con, final Id gradebookGradeId, final String ip, final Id modifierId, final String eventKey,
      final OperationType... ot) throws PersistenceException
  {
    if (!Id.isValid(gradebookGradeId))
    {
      return 0;
    }
    AuditLogger al = new GradeAuditLogger(gradebookGradeId, modifierId, ip, eventKey, ot);
    getDAOSupport().getPersistenceManager().runDbQuery(al, con);
    copyGradeFilesToHistory(gradebookGradeId, al, ot);
    updateGradebookModifiedSettingByGradeId(gradebookGradeId);
    processForStudentCommentsOnGradeHistoryUpdate(al.getGradeHistoryEntryId());
    return al.getNewEntryDate();
  }

  private void copyGradeFilesToHistory(final Id gradebookGradeId, AuditLogger al, final OperationType... ot)
  {
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    if (null != course)
    {
      for (OperationType operation : ot)
      {
        if (OperationType.COMMENT_MODIFIED.equals(operation))
        {
          String srcFolder = GradebookPrivateDocumentStoreUtil.getOverrideGradeFilePath(gradebookGradeId, false);
          GradebookPrivateDocumentStoreUtil.copyToHistory(al.getNewEntryDate(), srcFolder, gradebookGradeId, false);
        }

        else if (OperationType.NOTE_MODIFIED.equals(operation))
        {
          String srcFolder = GradebookPrivateDocumentStoreUtil.getOverrideGradeFilePath(gradebookGradeId, true);
          GradebookPrivateDocumentStoreUtil.copyToHistory(al.getNewEntryDate(), srcFolder, gradebookGradeId, true);
        }

      }
    }

  }

  public long logAttemptDeletion(Id attemptId, String ip, Id modifierId)
  {
    if (!Id.isValid(attemptId))
    {
      return 0;
    }
    // The event key is passed as "" so that the truncation in marshallParams does not hit a null.
    AuditLogger al = new AttemptAuditLogger(attemptId, modifierId, ip, "", OperationType.DELETED);

    getDAOSupport().execute(al);
    updateGradebookModifiedSettingByAttemptId(attemptId);
    processForStudentCommentsOnGradeHistoryUpdate(al.getGradeHistoryEntryId());

    return al.getNewEntryDate();
  }

  public long logAttemptExemption(Id attemptId)
  {
    if (!Id.isValid(attemptId))
    {
      return 0;
    }
    AuditLogger al = new AttemptAuditLogger(attemptId, getModifierId(), getIPAddress(), "", OperationType.EXEMPTED);

    getDAOSupport().execute(al);
    updateGradebookModifiedSettingByAttemptId(attemptId);
    processForStudentCommentsOnGradeHistoryUpdate(al.getGradeHistoryEntryId());

    return al.getNewEntryDate();
  }

  @Deprecated
  public long logAttemptChange(AttemptDetail attempt, final String ip, final Id modifierId, final Id rubricEvalId, final String eventKey,
      final OperationType... ot)
  {
    return logAttemptChange(attempt, null, ip, modifierId, rubricEvalId, eventKey, ot);
  }

  public long logAttemptChange(AttemptDetail attempt, final Id stagedAttemptId, final String ip, final Id modifierId, final Id rubricEvalId, final String eventKey,
      final OperationType... ot)
  {

    // A missing or invalid attempt logs nothing and returns 0. Otherwise the DAO support supplies
    // the connection, because null is passed.
    if (attempt == null || !Id.isValid(attempt.getId()))
    {
      return 0;
    }

    try
    {
      return logAttemptChangeInternal(null, attempt.getId(), stagedAttemptId, attempt, ip, modifierId, rubricEvalId, eventKey, ot);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

  }

  public long logAttemptGradeChange(Id attemptId, String ip, Id modifierId, Id rubricEvalId, String eventKey)
  {
    if (!Id.isValid(attemptId))
    {
      return 0;
    }
    AuditLogger al = new AttemptAuditLogger(attemptId, modifierId, ip, eventKey, rubricEvalId, OperationType.GRADE_MODIFIED);

    getDAOSupport().execute(al);
    updateGradebookModifiedSettingByAttemptId(attemptId);
    processForStudentCommentsOnGradeHistoryUpdate(al.getGradeHistoryEntryId());

    return al.getNewEntryDate();
  }

  public long logGradeChange(final Id gradebookGradeId, final String ip, final Id modifierId, final String eventKey, final OperationType... ot)
  {
    if (!Id.isValid(gradebookGradeId))
    {
      return 0;
    }
    AuditLogger al = new GradeAuditLogger(gradebookGradeId, modifierId, ip, eventKey, ot);
    getDAOSupport().execute(al);
    copyGradeFilesToHistory(gradebookGradeId, al, ot);
    updateGradebookModifiedSettingByGradeId(gradebookGradeId);
    processForStudentCommentsOnGradeHistoryUpdate(al.getGradeHistoryEntryId());

    return al.getNewEntryDate();

  }

  private void processForStudentCommentsOnGradeHistoryUpdate(final Id gradeHistoryEntryId)
  {
    // The lookup is memoized, so the entry is loaded at most once no matter how many listeners
    // call get(). With no listeners registered, it is never loaded.
    processForStudentCommentsOnGradeHistoryUpdate(gradeHistoryEntryId, Suppliers.memoize(() -> {
      try
      {
        // If the entry cannot be found, the error is logged and listeners receive a null comment
        // instead of an exception.
        GradeHistoryEntry gradeHistoryEntry = get().loadById(gradeHistoryEntryId);
        return gradeHistoryEntry.getForStudentComment();
      }
      catch (KeyNotFoundException e)
      {
        LogServiceFactory.getInstance().logError("Grade History Entry could not be retrieved with ID =" +
                gradeHistoryEntryId);
        return null;
      }
    }));
  }

  /**
   * Every registered listener is notified with the "for_student_comments" field and the comment
   * supplied.
   */
  protected void processForStudentCommentsOnGradeHistoryUpdate(final Id gradeHistoryEntryId, final Supplier<FormattedText> studentComment)
  {
    Collection<GradeHistoryPersistListener> gradeHistoryLoggers = GradeHistoryPersistListener.Factory.getInstances();
    for (GradeHistoryPersistListener gradeHistoryLogger : gradeHistoryLoggers)
    {
      gradeHistoryLogger.processGradeHistoryUpdate(gradeHistoryEntryId, "for_student_comments", studentComment.get());
    }
  }

  private static final class AttemptAuditLogger extends AuditLogger
  {

    private AttemptAuditLogger(final Id id, final Id modifierId, final String ip, final String eventKey, final OperationType... operations)
    {
      super("gb2_attempt_logger", id, modifierId, ip, eventKey, null, operations);
    }

    private AttemptAuditLogger(final Id id, final Id modifierId, final String ip, final String eventKey, final Id rubricEvaluationId, final OperationType... operations)
    {
      super("gb2_attempt_logger", id, modifierId, ip, eventKey, rubricEvaluationId, operations);
    }

  }

  private static final class GradeAuditLogger extends AuditLogger
  {

    private GradeAuditLogger(final Id id, final Id modifierId, final String ip, final String eventKey, final OperationType... operations)
    {
      super("gb2_grade_logger", id, modifierId, ip, eventKey, null, operations);
    }

    private GradeAuditLogger(final Id id, final Id modifierId, final String ip, final String eventKey, final Id rubricEvalId, final OperationType... operations)
    {
      super("gb2_grade_logger", id, modifierId, ip, eventKey, rubricEvalId, operations);
    }
  }

  /**
   * Base for the gb2_*_logger stored procedure calls. Each call writes one gradebook_log row and
   * returns its timestamp and pk1, which are read back through getNewEntryDate and
   * getGradeHistoryEntryId.
   */
  private static abstract class AuditLogger extends StoredProcedureQuery
  {
    private static final List<String> INPUT_PARAMETERS = Arrays.asList("pk1", "modifier_pk1", "modifier_ip", "event_key", "rubric_eval_pk1", "opcode");

    private final Id _id;
    private final Id _modifierId;
    private final String _ip;
    private final int _operationCode;
    private final String _eventKey;
    private Id _rubricEvalId;

    private long _newEntryDate;

    private Id _gradeHistoryEntryId;

    private AuditLogger(final String spName, final Id id, final Id modifierId, final String ip, final String eventKey, final Id rubricEvalId,
        final OperationType... operations)
    {
      super(spName, INPUT_PARAMETERS);
      addOutputParameter("date_logged");
      addOutputParameter("gradebook_log_pk1");

      // At least one operation is required, because an opcode of 0 would record no operation at
      // all.
      if (operations == null || operations.length == 0)
      {
        throw new IllegalArgumentException();
      }

      _id = id;
      _modifierId = modifierId;
      _ip = ip;
      _eventKey = eventKey;
      _rubricEvalId = rubricEvalId;

      // The opcode is the bitwise OR of all operations. Passing the same operation twice has no
      // extra effect, e.g. EXEMPTED, EXEMPTED still gives 4.
      int operationCode = 0;
      for (OperationType ot : operations)
      {
        operationCode |= ot.getType();
      }
      _operationCode = operationCode;
    }

    @Override
    protected void marshallParams(final CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, 1, _id);
      Bb5Util.setId(stmt, 2, _modifierId);
      DbUtil.setString(stmt, 3, _ip);
      // The event key is cut to its first 20 characters before it is bound. A null event key
      // throws NullPointerException here, which is why the deletion and exemption paths pass ""
      // instead of null.
      DbUtil.setString(stmt, 4, (_eventKey.length() > 20) ? _eventKey.substring(0, 20) : _eventKey);
      Bb5Util.setId(stmt, 5, _rubricEvalId);
      DbUtil.setInteger(stmt, 6, _operationCode);
      // Positions 1 to 6 are the input parameters in INPUT_PARAMETERS order, and 7 is the
      // date_logged output. The log pk1 output is looked up by name rather than hard-coded.
      stmt.registerOutParameter(7, Types.TIMESTAMP);
      stmt.registerOutParameter(getColumnPosition("gradebook_log_pk1"), Types.BIGINT);
    }

    @Override
    public void processResults(final CallableStatement stmt) throws SQLException, PersistenceException
    {
      // we want to record the time.
      Timestamp ts = stmt.getTimestamp(7);

      Long gradebook_log_pk1 = stmt.getLong(getColumnPosition("gradebook_log_pk1"));
      
      // wasNull refers to the pk1 output that was read last. When no log row was produced, the
      // entry date stays 0 and the entry id stays null, and that 0 is what callers get back.
      if (!stmt.wasNull())
      {
        _newEntryDate = ts.getTime();
        _gradeHistoryEntryId = Id.generateId(GradeHistoryEntry.DATA_TYPE, gradebook_log_pk1);
      }


    }

    @Override
    public boolean getUseResultSet()
    {
      return false;
    }

    public long getNewEntryDate()
    {
      return _newEntryDate;
    }

    public Id getGradeHistoryEntryId()
    {
      return _gradeHistoryEntryId;
    }

  }

  /**
   * A pair of ids holding one user and one gradable item, produced by getStudentAndItemWithHistory
   * and consumed by logEventForAll.
   */
  public static class UserAndGradableItemId
  {

    private Id _userId;

    private Id _gradableItemId;

    public void setUserId(Id userId)
    {
      _userId = userId;
    }

    public Id getUserId()
    {
      return _userId;
    }

    public void setGradableItemId(Id gradableItemId)
    {
      this._gradableItemId = gradableItemId;
    }

    public Id getGradableItemId()
    {
      return _gradableItemId;
    }


  }

}
