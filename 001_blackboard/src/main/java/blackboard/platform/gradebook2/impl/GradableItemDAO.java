/*
 * Reads and writes gradebook columns (GradableItem rows in gradebook_main) for a course, through
 * one shared DAO instance built on SimpleDAO. Most lookups build criteria queries against the
 * annotation-derived mapping, while narrow reads and updates use JdbcQueryHelper SQL, small
 * ModificationQuery subclasses, the gradebook_main_rm stored procedure, or named external queries.
 * Saving a column sets a -1 position to 0, stores the row, rebuilds delegated graders and their
 * attempts when delegated grading is on, and then flushes the gradebook cache. Loading a whole
 * course gradebook uses a hand-written row handler and gives each item a lazily memoized lookup of
 * its score provider by handle. The only shared mutable state is the static ASI data type, which
 * the row handler fills on first use.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.Queries;
import blackboard.persist.RowVersion;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleCountQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.TypedExternalSelectQuery;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookCachingLoader;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.util.StringUtil;

import com.google.common.base.Suppliers;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Data access for gradebook columns; apart from the eagerly built singleton and the lazily filled
 * ASI_DATA_TYPE, methods keep no state between calls and build a fresh query on every call.
 */
public class GradableItemDAO
    extends SimpleDAO<GradableItem>
{
  /**
   * Bound by UpdateVisibleInBookQuery: parameter 1 is "Y" or "N", parameter 2 is the column's pk1.
   */
  private static final String UPDATE_VISIBLE_IN_BOOK    = "UPDATE gradebook_main SET visible_in_book_ind=? WHERE pk1 = ?";
  /**
   * Bound by UpdateVisibleToStudentsQuery with the same "Y"/"N" then pk1 order.
   */
  private static final String UPDATE_VISIBLE_INDEX      = "UPDATE gradebook_main SET visible_ind=? WHERE pk1 = ? ";
  /**
   * updateLayout binds the six placeholders in exactly this order: position, grading period,
   * category, two Y/N flags, then the column's pk1.
   */
  private static final String UPDATE_LAYOUT             = "UPDATE gradebook_main SET position = ?, grading_term_pk1 = ?, gradebook_type_pk1 = ?, visible_in_book_ind=?, visible_in_all_terms_ind=?  WHERE pk1 = ?";
  /**
   * Run by preDeleteItem with the column's pk1 as the only parameter.
   */
  private static final String DELETE_CUSTOM_VIEW_ALIAS  = "DELETE gb_custom_view_alias WHERE gradebook_main_pk1 = ?";
  private static final String DELETE_FORMULA_ALIAS      = "DELETE gradebook_formula_alias WHERE gradebook_main_pk1 = ?";
  /**
   * Has no WHERE clause of its own; each clearExternalReferences overload appends one, which is
   * why the string ends in a space. It nulls the six columns that tie a column to an assessment, a
   * content item, a link id, external URLs and a score provider.
   */
  private static final String CLEAR_EXTERNAL_REF_QUERY  = "UPDATE gradebook_main SET qti_asi_data_pk1 = null, course_contents_pk1 = null, linkrefid = null ," +
                                                          "ext_asmt_analysis_url = null, ext_atmpt_handler_url = null,score_provider_handle = null ";

  /**
   * Table aliases shared by the join queries below; GradableItemRowHandler reads columns through
   * aliases built from GRADEBOOK_MAIN, so any query it handles must alias gradebook_main as this
   * value.
   */
  private static final String COURSE_CONTENTS = "cc";
  private static final String GRADEBOOK_MAIN  = "gm";
  private static final String GRADEBOOK_SETTINGS = "gs";

  /**
   * Created when the class loads and returned by get(); the constructor is still public, so
   * callers can create other instances.
   */
  private static final GradableItemDAO INSTANCE = new GradableItemDAO();
  /**
   * Filled by GradableItemRowHandler from the first row it processes; it stays null while the
   * reflective lookup fails, and the lookup is tried again for the next row.
   */
  private static DataType ASI_DATA_TYPE = null;

  public GradableItemDAO()
  {
    // Hands SimpleDAO the entity class and the name it uses for this persister.
    super(GradableItem.class, "GradableItem");
  }

  /**
   *  Static singleton factory method to get instance of GradableItemDAO.
   *
   *  @return GradableItemDAO The singleton instance of the GradableItemDAO.
   */
  public static GradableItemDAO get()
  {
    // Returns the same instance on every call.
    return INSTANCE;
  }

  public DbObjectMap getMap()
  {
    // Resolved from GradableItem's annotations on each call; nearly every query in this class
    // starts from this map.
    return AnnotationMappingFactory.getMap(GradableItem.class);
  }
  
  /**
   * Transactional modification call
   * @param item GradableItem
   * @param contentId Id 
   * @throws PersistenceException exception in case of persist failed
   */
  public void updateCourseContentId(GradableItem item, Id contentId) throws PersistenceException 
  {
    // The query's constructor checks both ids and throws IllegalArgumentException before any SQL
    // is prepared, so an invalid id never reaches the database.
    UpdateCourseContentIdQuery updateCourseContentIdQuery = new UpdateCourseContentIdQuery(contentId, item.getId());
    updateCourseContentIdQuery.run();
  }
  
  /**
   * Query handling for updating the CourseContentId
   */
  private static class UpdateCourseContentIdQuery extends ModificationQuery
  {
    private Id _courseContentId;
    private Id _gradableItemId;

    public UpdateCourseContentIdQuery(Id courseContentId, Id gradableItemId)
    {
      _courseContentId = courseContentId;
      _gradableItemId = gradableItemId;
      // The fields are assigned first, but the check still runs inside the constructor, so no
      // query object with an invalid id can be run.
      if (!Id.isValid(courseContentId) || !Id.isValid(gradableItemId))
      {
        String msg = "Invalid arguments passed to updateCourseContentIdQuery of GradableItemDAO.";
        throw new IllegalArgumentException(msg);
      }
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      String sql = getSql();

      PreparedStatement stmt = con.prepareStatement(sql);
      // Placeholder 1 is the new content id and placeholder 2 is the column's pk1, matching the
      // order in getSql.
      Bb5Util.setId(stmt, 1, _courseContentId);
      Bb5Util.setId(stmt, 2, _gradableItemId);
      return stmt;
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      // Only course_contents_pk1 changes; no other column of the row is written by this statement.
      sql.append("UPDATE gradebook_main set course_contents_pk1 = ? where pk1 = ?");
      return sql.toString();
    }
  }
  
  /**
   * Transactional modification call
   * @param gradableItemId gradable item id 
   * @param scoreProvider score provider
   * @throws PersistenceException exception in case of update query failed
   */
  public void updateScoreProviderHandle(Id gradableItemId, ScoreProvider scoreProvider) throws PersistenceException
  {
    // Validation happens in the query constructor, so an invalid id or null provider throws
    // IllegalArgumentException here before run().
    Query query = new UpdateScoreProviderHandleQuery(gradableItemId, scoreProvider);
    query.run();
  }
  
  /**
   * Query handling for updating the ScoreProviderHandle
   */
  private static class UpdateScoreProviderHandleQuery extends ModificationQuery
  {
    private Id _gradableItemId;
    private ScoreProvider _scoreProvider;

    public UpdateScoreProviderHandleQuery(Id gradableItemId, ScoreProvider scoreProvider)
    {
      _gradableItemId = gradableItemId;
      _scoreProvider = scoreProvider;
      // The null check on scoreProvider matters because prepareStatement calls getHandle on it.
      if (!Id.isValid(gradableItemId) || (null == scoreProvider))
      {
        String msg = "Invalid arguments passed to UpdateScoreProviderHandleQuery of GradableItemDAO.";
        throw new IllegalArgumentException(msg);
      }
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      String sql = getSql();

      PreparedStatement stmt = con.prepareStatement(sql);
      // Only the provider's handle string is stored; loadCourseGradebook later maps handles back
      // to ScoreProvider objects.
      stmt.setString(1, _scoreProvider.getHandle());
      Bb5Util.setId(stmt, 2, _gradableItemId);
      return stmt;
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("UPDATE gradebook_main set score_provider_handle = ? where pk1 = ?");
      return sql.toString();
    }
  }


  @Override
  public void persist(GradableItem item)
      throws PersistenceRuntimeException
  {
    // A position of -1 is saved as 0; for example an item built with position -1 is stored at
    // position 0 and any other value is stored unchanged.
    if (item.getPosition() == -1)
    {
      item.setPosition(0);
    }

    // The delegated-grader step reads item.getId() to link graders to the column, so it runs after
    // this save.
    super.persist(item);
    if(item.isDelegatedGrading())
    {
      persistDelegatedGraders(item);
    }
    // Flushed last and for every save, delegated or not, so cached gradebook reads see the column
    // as just stored.
    GradebookCachingLoader.getInstance().flushByGradableItemId(item.getId());
  }

  /**
   * For delegated grading column, distribute or update <code>DelegatedGrader</code> information for this column.
   * @param item
   */
  public void persistDelegatedGraders(GradableItem item){
    // When the item carries no graders, every course member with the ModifyGradebook entitlement
    // becomes an ALL-type grader; otherwise the item's own set is used as is.
    Set<DelegatedGrader> graders = item.getDelegatedGraders();
    // Null and empty are treated alike: both lead to the default grader list, which replaces the
    // local variable but is never set back onto the item.
    if(graders == null || graders.size() ==0)
    {
      //create default graders with all course members allowed to modify the gradebook
      graders = new HashSet<>();
      try
      {
        // A failure here is logged and swallowed; the grader set then stays empty and the
        // redistribution below is skipped.
        List<CourseMembership> posibleGraders = CourseMembershipDbLoaderEx.Default.getInstance().loadByCourseIdAndEntitlement(
            item.getCourseId(), GradebookEntitlement.ModifyGradebook.getEntitlementUid());
        if(posibleGraders != null)
        {
          for(CourseMembership grader : posibleGraders)
          {
            DelegatedGrader dg = new DelegatedGrader();
            dg.setGradableItemId(item.getId());
            dg.setUserId(grader.getUserId());
            dg.setType(DelegatedGrader.GraderType.ALL);
            // Each default grader is saved as soon as it is built; the whole set is saved again
            // below together with the item's id.
            DelegatedGraderDAO.get().persist(dg);
            graders.add(dg);
          }
        }
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Failed to create default delegated graders",e);
      }
    }

    // With no graders at all, for example a course with no entitled members, nothing is deleted,
    // distributed or created.
    if(graders != null && graders.size() > 0)
    {
      Id itemId = item.getId();
      //Temporarily save and reset random counts, restored after the extraneous attempts are removed.
      Map<DelegatedGrader, Integer> randomCountMap = new IdentityHashMap<>();

      // Every grader is stamped with this column's id, which covers graders supplied on the item
      // that were never linked to it.
      for(DelegatedGrader grader : graders)
      {
        grader.setGradableItemId(itemId);

        // RANDOM counts are set to zero while extraneous attempts are deleted and restored
        // afterwards; graders are keyed by object identity here, so new graders without an id keep
        // their own counts.
        if(DelegatedGrader.GraderType.RANDOM.equals(grader.getType()))
        {
          // For example a RANDOM grader with count 5 is remembered as 5 here and set to 0 for the
          // cleanup call.
          randomCountMap.put(grader, grader.getRandomCount());
          grader.setRandomCount(0);
        }
      }

      //remove graders and attempts and records of scheduled/preferred items that are not assigned to them
      GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().deleteExtraneousDelegatedAttemptsAndUsers(item, graders);

      // Restores each RANDOM grader's count from the identity map; every RANDOM grader was stored
      // in the first loop, so the lookup finds its own value, such as the 5 in the example above.
      for(DelegatedGrader grader : graders)
      {
        if(DelegatedGrader.GraderType.RANDOM.equals(grader.getType()))
        {
          grader.setRandomCount(randomCountMap.get(grader));
        }
      }

      // Order matters: random graders are distributed first, then the set is saved, and only then
      // are individual and group delegated attempts created from the stored assignments.
      DelegatedGraderRandomizer.Factory.getInstance().distributeRandomGraders(item.getCourseId(), graders);
      DelegatedGraderDAO.get().persist(item.getId(), graders);
      GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().createDelegatedAttempts(item);
      GroupAttemptManagerFactory.getInstance().createDelegatedAttempts(item);
    }
  }

  @Override
  public void deleteById(Id itemId)
  {
    // Deleting without modifier details passes null for both the modifier id and the IP.
    deleteById(itemId, null, null);
  }

  /**
   *  Marks grade item as deleted.
   *
   */
  public void deleteById(final Id itemId, final Id modifierId, final String modifierIP)
  {
    try
    {
      // The column is loaded and the removal event is raised while the row is still present; any
      // failure, including a missing column, is ignored so the delete still runs.
      GradeEventManager.Factory.getInstance().registerGradeColumnRemoved(loadById(itemId));
    }
    catch (Exception e)
    {
      // swallow
    }

    // The stored procedure is called with named parameters, and soft_delete set to true marks the
    // column deleted rather than removing the row.
    getDAOSupport().execute(new StoredProcedureQuery("gradebook_main_rm", new String[] { "p1", "soft_delete", "modifier_pk1", "modifier_ip" }) {
      protected void marshallParams(CallableStatement stmt) throws SQLException
      {
        Bb5Util.setId(stmt, 1, itemId);
        // Rows flagged this way are later removed for good by removeSoftDeletedItems, which
        // deletes a course's rows whose deleted flag is set.
        stmt.setBoolean(2, true);
        Bb5Util.setId(stmt, 3, modifierId);
        stmt.setString(4, modifierIP);
      }
    });
  }

  /**
   * Deletes gradebook item by it's course id.
   */
  public void deleteByCourseId(final Id courseId)
  {
    // A null or unset course id is rejected before anything is loaded; the exception message is
    // null when the id itself is null.
    if(courseId == null || !courseId.isSet())
      throw new IllegalArgumentException(courseId == null ? null : courseId.toString());

    // Removal events are raised for every non-deleted column before the procedure runs; unlike
    // deleteById, an exception here propagates and the procedure is not called.
    List<GradableItem> items = getGradableItemByCourse(courseId);
    if(null != items)
    {
      for(GradableItem item : items)
      {
        GradeEventManager.Factory.getInstance().registerGradeColumnRemoved(item);
      }
    }
    
    // The same procedure is called with only the course parameter, so no soft_delete, modifier or
    // IP values are passed.
    getDAOSupport().execute(
        new StoredProcedureQuery("gradebook_main_rm", new String[] { "crsmain_pk1" }) {
          @Override
          protected void marshallParams(CallableStatement stmt) throws SQLException {
            Bb5Util.setId(stmt, 1, courseId);
          }
        });
  }

  public Boolean isDelegatedGradingByAttemptId(Id attemptId){
    // Walks attempt to grade to column; the attempt id is part of the join condition, so an
    // unknown attempt yields no row.
    JdbcQueryHelper query = new JdbcQueryHelper("select gm.delegated_grading_ind from gradebook_main gm " +
        "join gradebook_grade gg on gg.gradebook_main_pk1=gm.pk1 " +
        "join attempt a on gg.pk1=a.gradebook_grade_pk1 and a.pk1 = ?");
    query.setId(1, attemptId);
    // With no matching row the supplied Boolean.FALSE is returned.
    return query.getFirstYesNo(Boolean.FALSE);
  }

  /**
   * gradableItemByCourse
   */
  public List<GradableItem> getGradableItemByCourse(Id courseId)
  {
    // Null or unset course ids are rejected up front.
    if(courseId == null || !courseId.isSet())
      throw new IllegalArgumentException("courseId=" + courseId);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseId", courseId));
    // Soft-deleted columns are filtered out, so only live columns of the course are returned, in
    // no set order.
    c.add(cb.notEqual("deleted", true));

    return getDAOSupport().loadList(q);
  }

  public GradableItem getGradableItemByIdAndCourse(Id courseId, Id gradableItemId) {
    // The course id is validated, but gradableItemId is not checked before loading.
    if (courseId == null || !courseId.isSet()) {
      throw new IllegalArgumentException("courseId=" + courseId);
    }

    try {
      GradableItem item = loadById(gradableItemId);
      // A column that exists but belongs to another course yields null, the same as a missing one;
      // for example item 7 of course A asked for under course B returns null.
      return item != null && (item.getCourseId() != null) && item.getCourseId().equals(courseId) ? item : null;
    } catch (KeyNotFoundException e1) {
      return null;
    } catch (PersistenceRuntimeException e) {
      LogServiceFactory.getInstance().logError("Failed to get gradableitem by item id: " +
          gradableItemId.toExternalString() + " and course id: " + courseId.toExternalString(), e);
      throw e;
    }
  }

  /**
   * getGradableItemsWithScoreProvider
   */
  public List<GradableItem> getGradableItemsWithScoreProvider(Id courseId)
  {
    // Only enforced when assertions are enabled; otherwise a bad id goes straight into the
    // criteria.
    assert courseId != null && courseId.isSet();

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseId", courseId));
    //score_provider_handle maybe null
    c.add(cb.isNotNull("scoreProviderHandle"));
    
    //Oracle will convert empty string to null, Oracle does not like a criterion firstValue != null
    DbType dbType = BbDatabase.getDefaultInstance().getType();
    // Where an empty string is not stored as NULL, the extra != '' filter drops columns whose
    // handle is ""; where the two are the same, isNotNull above already removes them.
    if(!dbType.getProperties().zeroLengthVarcharEquivalentToNull())
    {
      c.add(cb.notEqual("scoreProviderHandle", ""));
    }
    
    c.add(cb.notEqual("deleted", true));
    return getDAOSupport().loadList(q);
  }

  /**
   * Loads the non-deleted gradable item of an assessment, or null if there is none.
   */
  public GradableItem getGradableItemByAssessmentId(Id assessmentId)
  {
    // Null or unset assessment ids are rejected with the offending value in the message.
    if (assessmentId == null || !assessmentId.isSet())
    {
      throw new IllegalArgumentException("assessmentId=" + assessmentId);
    }
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("assessmentId", assessmentId));
    c.add(cb.notEqual("deleted", true));
    try
    {
      // load throws KeyNotFoundException when no live column matches, which this method turns into
      // null.
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Loads a gradable item by course id and linkrefid.
   */
  public GradableItem getGradableItemByCourseIdAndLinkRefId(Id courseId, String linkRefId)
  {
    // This path asks for no ordering, so with duplicates the item returned is whichever row the
    // database gives first.
    List<GradableItem> gbList = getGradableItemListByCourseIdAndLinkRefId(courseId, linkRefId, false);
    if (gbList.size() == 0)
    {
      return null;
    }
    else
    {
      // Duplicates are only logged; the caller still receives the first item.
      if (gbList.size() > 1)
      {
        LogServiceFactory.getInstance().logError("Duplicate linkrefid found: " + "linkRefId = " + linkRefId + ", courseId = " + courseId);
      }
      return gbList.get(0);
    }
  }

  /**
   * Loads a gradable item list by course id and linkrefid.
   */
  public List<GradableItem> getGradableItemListByCourseIdAndLinkRefId(Id courseId, String linkRefId)
  {
    // The public list variant requests ordering by id.
    return getGradableItemListByCourseIdAndLinkRefId(courseId, linkRefId, true);
  }

  /**
   * Shared by the single-item and list lookups; the flag only controls whether ordering by id is
   * added.
   */
  private List<GradableItem> getGradableItemListByCourseIdAndLinkRefId(Id courseId, String linkRefId, boolean isDesceding)
  {
    if (courseId == null || !courseId.isSet())
      throw new IllegalArgumentException("courseId=" + courseId);

    // An empty link id is rejected rather than matching columns whose linkrefid is blank.
    if (StringUtil.isEmpty(linkRefId))
      throw new IllegalArgumentException("linkRefId=" + linkRefId);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseId", courseId));
    c.add(cb.equal("linkId", linkRefId));
    c.add(cb.notEqual("deleted", true)); // skip deleted items; a linkId can be re-used

    if(isDesceding)
      q.addOrderBy("id", false);

    return getDAOSupport().loadList(q);
  }

  public Id getIdFromGroupAndLinkRefId(Id groupId, String linkRefId)
  {
    // Matches the group to its course and then the column by linkrefid; this SQL does not filter
    // out soft-deleted columns.
    String msg = "select gm.pk1 from gradebook_main gm " +
                 "join groups g on g.crsmain_pk1 = gm.crsmain_pk1 " +
                 "where gm.linkrefid = ? and g.pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(msg);
    query.setString(1, linkRefId);
    query.setId(2, groupId);
    try
    {
      query.executeQuery();
      Id gradableItemId = null;
      // Only the first row's pk1 is kept; null is returned when nothing matches.
      if (query.next())
      {
        gradableItemId = query.getId(1, GradableItem.DATA_TYPE);
      }

      // A second row only triggers a log entry; the first id is still returned.
      if (query.next())
      {
        LogServiceFactory.getInstance().logError("Duplicate linkrefid found: " + linkRefId);
      }
      return gradableItemId;
    }
    finally
    {
      // The helper is closed on every path, including exceptions from executeQuery.
      query.close();
    }
  }

  /**
   * gradableItemByCourse
   */
  @SuppressWarnings("unchecked")
  public List<GradableItem> getGradableItemByCourseAndColumnTitle(Id courseId, String title)
  {
    if (courseId == null || !courseId.isSet())
      throw new IllegalArgumentException("courseId=" + courseId);

    // An empty title is rejected, so the method never searches for blank titles.
    if(StringUtil.isEmpty(title))
      throw new IllegalArgumentException("title=" + title);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseId", courseId));
    // Titles must match exactly, and several live columns can share a title, hence the list
    // result.
    c.add(cb.equal("title", title));
    c.add(cb.notEqual("deleted", true));

    return getDAOSupport().loadList(q);
  }

  /**
  * Helper RowHandler to handle nullable Ids.
  */
  private static class GradableItemRowHandler implements RowHandler
  {
    public GradableItemRowHandler()
    {
    }

    /**
     * ResultSet.getLong returns 0 for SQL NULL, so wasNull is what tells an absent key from a real
     * value; for example a NULL grading_term_pk1 gives a null Id rather than an Id for 0.
     */
    private Id safeId(ResultSet rst, DataType dataType, String column) throws SQLException, PersistenceException
    {
      long id = rst.getLong(column);
      if(rst.wasNull())
        return null;
      else
        return Id.generateId(dataType, id);
    }

    /**
     * @see blackboard.persist.impl.RowHandler#processRow(blackboard.persist.impl.SelectQuery, java.sql.ResultSet)
     */
    public Object processRow(SelectQuery selectQuery, ResultSet rst) throws SQLException, PersistenceException
    {
      // Get ASI_DATA_TYPE safely.
      if(ASI_DATA_TYPE == null)
      {
        // AsiObject is looked up by class name at runtime; if that fails the error is logged and
        // ASI_DATA_TYPE stays null, so the lookup is repeated for the next row.
        try
        {
          String clazz = "blackboard.data.qti.asi.AsiObject";
          java.lang.reflect.Field field = Class.forName(clazz).getField("DATA_TYPE");
          ASI_DATA_TYPE = (DataType)field.get(null);
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logError("Failed to get the value for AsiObject.DATA_TYPE", e);
        }
      }

      GradableItem g = new GradableItem();

      // Every column is read through the alias MappingUtils builds from GRADEBOOK_MAIN, so the
      // select must use that table alias or these reads fail.
      String aggModel = rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "aggregation_model"));
      if (aggModel != null)
      {
        g.setAggregationModel(GradableItem.AttemptAggregationModel.fromEnumString(aggModel));
      }

      // assessmentId
      g.setAssessmentId(safeId(rst, ASI_DATA_TYPE, MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "qti_asi_data_pk1")));

      String calc = rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "calculated_ind"));
      if(calc != null)
        g.setCalculatedInd(GradableItem.CalculationType.fromEnumString(calc));

      g.setCategoryId(safeId(rst, GradebookType.DATA_TYPE, MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "gradebook_type_pk1")));
      g.setCourseContentId(safeId(rst, Content.DATA_TYPE, MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "course_contents_pk1")));
      g.setCourseId(safeId(rst, Course.DATA_TYPE, MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "crsmain_pk1")));
      g.setDateAdded(DbUtil.safeCalendar(rst.getTimestamp(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "date_added"))));
      g.setDateModified(DbUtil.safeCalendar(rst.getTimestamp(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "date_modified"))));

      String desc = rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "description"));
      String descType = rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "description_type"));

      // The description is set only when both the text and its type are present; either one
      // missing leaves it unset.
      if(desc != null && descType != null)
        g.setDescription(new FormattedText(desc, FormattedTextMapping.stringToType(descType)));

      g.setDeleted(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "deleted_ind"))));
      g.setDisplayTitle(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "display_title")));
      g.setDueDate(DbUtil.safeCalendar(rst.getTimestamp(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "due_date"))));
      g.setExternalAnalysisUrl(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "ext_asmt_analysis_url")));
      g.setExternalAttemptHandlerUrl(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "ext_atmpt_handler_url")));
      g.setGradingPeriodId(safeId(rst, GradingPeriod.DATA_TYPE, MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "grading_term_pk1")));
      g.setGradingSchemaId(safeId(rst, GradingSchema.DATA_TYPE, MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "gradebook_translator_pk1")));
      g.setHideAttempt(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "hide_attempt_ind"))));
      g.setId(safeId(rst, GradableItem.DATA_TYPE, MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "pk1")));
      g.setLimitedAttendance(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "limited_attendance_ind"))));
      g.setLinkId(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "linkrefid")));
      // getInt returns 0 for NULL, so a missing multiple_attempts value reads as 0.
      g.setMaxAttempts(rst.getInt(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "multiple_attempts")));
      BigDecimal points = rst.getBigDecimal(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "possible"));
      // Points are rebuilt through a double, which sets the scale from Double.toString; for
      // example a stored 10.00000 becomes 10.0.
      BigDecimal rscale = points != null ? BigDecimal.valueOf(points.doubleValue()) : null;
      g.setPointsBigDecimal(rscale);
      
      BigDecimal toolComputedPoints = rst.getBigDecimal(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "tool_computed_points"));
      toolComputedPoints = toolComputedPoints != null ? BigDecimal.valueOf(toolComputedPoints.doubleValue()) : null;
      
      // wasNull reports on the last column read, tool_computed_points, since BigDecimal.valueOf
      // does not touch the result set; a NULL value leaves the item's tool-computed points null.
      if(rst.wasNull())
      {
        //toolComputedPoints is null
        g.setToolComputedPoints(null);
      }
      else
      {
        g.setToolComputedPoints(toolComputedPoints);
      }
      // A NULL position reads as 0 through getInt.
      g.setPosition(rst.getInt(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "position")));
      g.setScorable(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "scorable_ind"))));
      g.setScoreProviderHandle(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "score_provider_handle")));
      g.setSecondaryGradingSchemaId(safeId(rst, GradingSchema.DATA_TYPE, MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "secondary_translator_pk1")));
      g.setShowStatsToStudent(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "stat_visible_to_stu_ind"))));
      g.setSingleAttempt(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "single_attempt_ind"))));
      g.setTitle(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "title")));
      g.setUserCreatedColumn(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "user_created_ind"))));
      g.setVersion(DbUtil.getRowVersion(rst, MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "version")));
      g.setVisibleInAllTerms(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "visible_in_all_terms_ind"))));
      g.setVisibleInBook(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "visible_in_book_ind"))));
      g.setVisibleToStudents(DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "visible_ind"))));
      // Weight is taken as stored, without the double-based rescale used for points.
      g.setWeight(rst.getBigDecimal(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "weight")));

      // wasNull separates a NULL setting, kept as null, from an explicit 0 decimal places.
      final int decimalPlaces = rst.getInt(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "grading_decimal_places"));
      if(rst.wasNull())
      {
        g.setGradingDecimalPlaces(null);
      }
      else
      {
        g.setGradingDecimalPlaces(decimalPlaces);
      }

      g.setDelegatedGrading(
          DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "delegated_grading_ind"))));

      g.setAnonymousGrading(
          DbUtil.safeBoolean(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "anonymous_grading_ind"))));

      // A NULL release criterion leaves the item's field untouched rather than setting it to null.
      String anonymousGradingReleaseCriteria = rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "anon_grading_rel_crit"));
      if (anonymousGradingReleaseCriteria != null)
      {
        g.setAnonymousGradingReleaseCriteria(GradableItem.AnonymousGradingReleaseCriteria.fromEnumString(anonymousGradingReleaseCriteria));
      }

      g.setAnonymousGradingReleaseDate(
          DbUtil.safeCalendar(rst.getTimestamp(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "anon_grading_release_date"))));
      g.setBatchUid(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "batch_uid")));
      g.setLtiDomainId(safeId(rst, BasicLTIDomainConfig.DATA_TYPE, MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "lti_domain_pk1")));
      g.setLtiTag(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "lti_tag")));
      g.setLtiResourceId(rst.getString(MappingUtils.buildColumnAlias(GRADEBOOK_MAIN, "lti_res_id")));

      return g;
    }
  }

  /**
   *  loadGradableItemByCourse
   *  @param courseId
   *  @return List of grade item maps.
   *  @throws PersistenceRuntimeException
   */
  public List<GradableItem> loadCourseGradebook(Id courseId, boolean visibleToStudentOnly
      , long bookVersionNumber, int anonymousFlag)
    throws PersistenceRuntimeException
  {
    // Equivalent to the full form with no calculated-column, content, title, supplied-query or
    // LTI-domain filters.
    return loadCourseGradebook(courseId, visibleToStudentOnly, bookVersionNumber, anonymousFlag
        , false, null, null, null, null);
  }

  /**
   *  loadGradableItemByCourse
   *  @param courseId
   *  @param nonCalculatedItemOnly: true, for calculations, we need to load the book without calculated columns so we don't prevail get loops.
   *  @return List of grade item maps.
   */
  List<GradableItem> loadCourseGradebook(Id courseId, boolean visibleToStudentOnly
      , long bookVersionNumber, int anonymousFlag
      , boolean nonCalculatedItemOnly, Id contentId)
  {
    // Delegates with no title, supplied query or LTI-domain filter.
    return loadCourseGradebook(courseId, visibleToStudentOnly, bookVersionNumber, anonymousFlag
        , nonCalculatedItemOnly, contentId, null, null, null);
  }

  /**
   * Load course gradebook given LTI domainId
   * @param ltiDomainId
   * @return
   */
  List<GradableItem> loadCourseGradebook(Id courseId, boolean visibleToStudentOnly
      , long bookVersionNumber, int anonymousFlag, boolean nonCalculatedItemOnly , Id contentId
      , String displayTitle, Id ltiDomainId)
  {
    // Delegates with a fresh query, so only the title and LTI-domain filters differ from the
    // simpler overloads.
    return loadCourseGradebook(courseId, visibleToStudentOnly, bookVersionNumber, anonymousFlag
        , nonCalculatedItemOnly, contentId, displayTitle, null, ltiDomainId);
  }

  /**
   * Internal method to load course gradebook
   * @param courseId - required
   * @param visibleToStudentOnly - true if only the items visible to students should be returned
   * @param bookVersionNumber - if positive, return the items with a greater version number, otherwise the non-deleted items
   * @param anonymousFlag
   *                     -1 Returns all anonymous and non anonymous grade items
   *                     0 Return all the non-anonymous grade items
   *                     1 Return all the anonymous grade items
   * @param nonCalculatedItemOnly - return the nonCalculated items only
   * @param contentId - return the grade item(column) populated by the content id
   * @param displayTitle - return the items whose display title contains this text
   * @param suppliedQuery - query to use, or null for a new one
   * @param ltiDomainId - return the items of this LTI domain
   * @return a List of gradable item
   */
  @SuppressWarnings("unchecked")
  List<GradableItem> loadCourseGradebook(Id courseId, boolean visibleToStudentOnly
      , long bookVersionNumber, int anonymousFlag, boolean nonCalculatedItemOnly , Id contentId
      , String displayTitle, SelectQuery suppliedQuery, Id ltiDomainId)
  {
    // A supplied query keeps whatever criteria it already has and gets these appended; it must
    // alias gradebook_main as GRADEBOOK_MAIN for the row handler to read it.
    SelectQuery q = suppliedQuery;
    if(q == null)
    {
      q = new SimpleSelectQuery(getMap(), GRADEBOOK_MAIN);
    }

    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("courseId", courseId));
    if(visibleToStudentOnly)
    {
      crit.add(activityBuilder.equal("visibleToStudents", Boolean.TRUE));
    }

    // Flag 0 treats NULL as non-anonymous, flag 1 needs an explicit true, and any other value,
    // such as -1, adds no anonymity filter.
    if(anonymousFlag == 0)
    {
      Criterion c1 = crit.createBuilder().equal("anonymousGrading", Boolean.FALSE);
      Criterion c2 = crit.createBuilder().isNull("anonymousGrading");
      crit.add(crit.or(c1, c2));
    }
    else if (anonymousFlag == 1)
    {
      crit.add(activityBuilder.equal("anonymousGrading", Boolean.TRUE));
    }

    // With a positive version only rows changed after it are returned, and the deleted filter is
    // not applied, so deleted columns come back too; with 0 or less the full live book is
    // returned.
    if(bookVersionNumber > 0)
    {
      crit.add(activityBuilder.greaterThan("bookVersionNumber", new RowVersion(bookVersionNumber)));
    }
    else
    {
      crit.add(activityBuilder.equal("deleted", Boolean.FALSE));
    }

    if(nonCalculatedItemOnly)
    {
      // Lets calculation code load only plain columns, so calculated columns are not read while
      // computing others.
      crit.add(activityBuilder.equal("calculatedInd", GradableItem.CalculationType.NON_CALCULATED));
    }
    
    if(contentId != null)
    {
        crit.add(activityBuilder.equal("courseContentId", contentId));
    }
    
    if(displayTitle != null)
    {
        // The text is wrapped in % on both sides, so "Quiz" matches a display title such as "Week
        // 2 Quiz 1".
        crit.add(activityBuilder.like("displayTitle", '%' + displayTitle + '%', true));
    }

    if (ltiDomainId != null)
    {
      crit.add(activityBuilder.equal("ltiDomainId", ltiDomainId));
    }
    OrderBy ob = q.getOrderBy();
    // Results come back in ascending gradebook position.
    ob.add(ob.ascending("position"));

    // The hand-written handler replaces the default mapping, which is why every column it reads
    // must be in the select.
    q.setRowHandler(new GradableItemRowHandler());

    List<GradableItem> gradableItems = getDAOSupport().loadList(q);

    // Use memoize to build the mapping of scoreProvider handle to ScoreProviders lazily and only once.
    Supplier<Map<String, ScoreProvider>> scoreProvidersSupplier =
        Suppliers.memoize(
            () -> ScoreProviderDAO.get().getAll().stream().collect(Collectors.toMap(ScoreProvider::getHandle, Function.identity())));

    // For each gradableItem, create a supplier so if the score provider is required on the gradableItem it can build it from the map.
    gradableItems.stream().forEach(
        item -> item.setScoreProviderSupplier(
            Suppliers.memoize(() -> scoreProvidersSupplier.get().get(item.getScoreProviderHandle()))));

    // The suppliers run only when a caller asks an item for its provider, so the provider load
    // happens at most once per call; duplicate handles make Collectors.toMap throw
    // IllegalStateException at that point, and an unknown handle gives null.
    return gradableItems;
  }
  
  public List<Id> loadCourseGradebookColumnIds(Id courseId)
  {
    // Returns ids of live, non-anonymous columns, treating a NULL anonymous flag as not anonymous;
    // no ordering is applied.
    String sql = "select pk1 from gradebook_main where crsmain_pk1=? " +
                 "and deleted_ind='N' and (anonymous_grading_ind is null or anonymous_grading_ind='N') ";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, courseId);
    try
    {
      query.executeQuery();

      List<Id> listIds = new ArrayList<>();
      while(query.next())
      {
        Id itemId = query.getId(1, GradableItem.DATA_TYPE);
        listIds.add(itemId);
      }

      return listIds;
    }
    finally
    {
      query.close();
    }
  }


  public List<GradableItem> loadCourseGradebookForCalculation(Id courseId)
      throws PersistenceRuntimeException
  {
    // Only the ten columns calculations need are read, so every other field of the returned items
    // is left at its default.
    String sql = "SELECT pk1, grading_term_pk1, gradebook_type_pk1, possible, weight, " +
                 "      calculated_ind, scorable_ind, limited_attendance_ind, gradebook_translator_pk1, visible_ind " +
                 "  FROM gradebook_main WHERE crsmain_pk1=? AND deleted_ind='N'";

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, courseId);
    try
    {
      query.executeQuery();
  
      List<GradableItem> items = new ArrayList<GradableItem>();
      while(query.next())
      {
        GradableItem item = new GradableItem();
        item.setId(query.getId(1, GradableItem.DATA_TYPE));
        item.setGradingPeriodId(query.getId(2, GradingPeriod.DATA_TYPE));
        item.setCategoryId(query.getId(3, GradebookType.DATA_TYPE));
        BigDecimal points = query.getBigDecimal(4);
        // Points are rescaled through a double exactly as in GradableItemRowHandler, so both load
        // paths agree on scale.
        BigDecimal rscale =  points != null ? BigDecimal.valueOf(points.doubleValue()) : null;
                                                                      
        item.setPointsBigDecimal(rscale);
        // A NULL weight becomes BigDecimal.ZERO instead of null.
        item.setWeight(query.getBigDecimal(5, BigDecimal.ZERO));
    
        item.setCalculatedInd(GradableItem.CalculationType.fromEnumString(query.getString(6)));
        Boolean scorable = query.getYesNo(7);
        // A NULL scorable flag counts as scorable.
        item.setScorable(scorable == null ? true : scorable.booleanValue());
        item.setLimitedAttendance(query.getYesNo(8));
        item.setGradingSchemaId(query.getId(9, GradingSchema.DATA_TYPE));
        item.setVisibleToStudents(query.getYesNo(10));
    
        items.add(item);
      }
  
      return items;
    }
    finally
    {
      query.close();
    }
  }

  public GradableItem loadExternalGradeItem(Id courseId)
      throws KeyNotFoundException
  {
    // The settings side of the join is filtered to the publicForced attribute.
    DbObjectMap mapGradebookSettings = new FilteredDbObjectMap(
        AnnotationMappingFactory.getMap(GradebookSettings.class), new String[]{"publicForced"});

    // Each joined row arrives as the column plus the course's settings; addResult copies
    // publicForced onto the item and marks it external before keeping it.
    SimpleJoinQuery query = new SimpleJoinQuery(getMap(), GRADEBOOK_MAIN)
    {
      @SuppressWarnings("unchecked")
      protected void addResult(Object result)
      {
        // The list holds the objects in join order: index 0 is the column, index 1 is the
        // settings.
        List<Object> objects = (List<Object>) result;
        GradableItem item = (GradableItem) objects.get(0);
        GradebookSettings settings = (GradebookSettings) objects.get(1);
        item.setIsPublicForced(settings.isPublicForced());
        item.setIsExternalGrade(true);
        super.addResult(item);
      }

    };
    // Inner join on settings.publicItemId = column id, limited to the given course's settings, so
    // only the column the settings name as public is found; load throws KeyNotFoundException when
    // there is none.
    SimpleJoinQuery.Join j = query.addJoin(SimpleJoinQuery.JoinType.Inner, mapGradebookSettings, GRADEBOOK_SETTINGS, "publicItemId", "id", true);
    Criteria joinCriteria = j.getCriteria();
    CriterionBuilder m = joinCriteria.createBuilder(GRADEBOOK_SETTINGS);
    joinCriteria.add(m.equal("courseId", courseId));

    return getDAOSupport().load(query);
  }

  /**
   *  Get all items contained by a category.
   *
   *  @param gradebookTypeId
   *  @return List of GradableItems
   *  @throws PersistenceRuntimeException
   */
  public List<GradableItem> loadCategoryItems(Id gradebookTypeId)
    throws PersistenceRuntimeException
  {
    // No deleted filter is applied, so soft-deleted columns of the category are included.
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_MAIN);

    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("categoryId", gradebookTypeId));

    OrderBy ob = q.getOrderBy();
    ob.add(ob.ascending("position"));

    return getDAOSupport().loadList(q);
  }

  @SuppressWarnings("unchecked")
  public List<GradableItem> getGrdableItemByGradingPeriod(Id gradingPeriodId, long bookVersionNumber)
    throws PersistenceRuntimeException
  {
    // Same version rule as loadCourseGradebook: a positive version returns changed rows including
    // deleted ones, otherwise only live rows.
    SimpleSelectQuery q = new SimpleSelectQuery(getMap(), GRADEBOOK_MAIN);
    Criteria crit = q.getCriteria();
    CriterionBuilder activityBuilder = crit.createBuilder();
    crit.add(activityBuilder.equal("gradingPeriodId", gradingPeriodId));

    if(bookVersionNumber > 0L)
    {
      crit.add(activityBuilder.greaterThan("bookVersionNumber", new RowVersion(bookVersionNumber)));
    }
    else
    {
      crit.add(activityBuilder.equal("deleted", Boolean.FALSE));
    }

    Criterion weightedGrade = activityBuilder.notEqual("calculatedInd",
        GradableItem.CalculationType.WEIGHTED_TOTAL);
    Criterion totalGrade = activityBuilder.notEqual("calculatedInd",
        GradableItem.CalculationType.TOTAL);
    // Both conditions must hold, so total and weighted-total columns are excluded and every other
    // column type is kept.
    Criterion notIncludeGrade = activityBuilder.and(weightedGrade, totalGrade);

    crit.add(notIncludeGrade);
    // Order the result set by position.
    OrderBy ob = q.getOrderBy();
    ob.add(ob.ascending("position"));
    return getDAOSupport().loadList(q);
  }

  public int getMaxPosition(Id courseId)
  {
    // The SQL comes from the named external query; the handler below reads only the first row's
    // first column.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.get_max_item_position");
    query.setResultHandler(new RowHandler() {
      public Object processRow(SelectQuery selectQuery, ResultSet rst) throws SQLException,
          PersistenceException {
        // get max item position
        List<Object> results = new ArrayList<>();
        if (rst.next()) {
          results.add(rst.getInt(1));
        }
        return results;
      }
    });

    query.setValue("course_id", courseId);

    try {
      query.run();
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
    List<?> results = query.getResults();

    // An empty result is reported as a NullPointerException whose message names the course.
    if (results.isEmpty()) {
      throw new NullPointerException("no book version for " + courseId);
    }

    // If the maximum is SQL NULL, getInt has already turned it into 0.
    return (Integer) results.get(0);
  }

  public void updateLayout(Id itemId, Id gradingPeriodId, int position, Id categoryId, boolean visibleInBook, boolean visibleInAllGradingPeriods)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(UPDATE_LAYOUT);
    query.setInt(1, position);
    // A null grading period or category is bound as an integer SQL NULL, which clears the
    // reference.
    if(null == gradingPeriodId)
    {
      // null
      query.setNull(2, java.sql.Types.INTEGER);
    }
    else
    {
      query.setId(2, gradingPeriodId);
    }

    if(null == categoryId)
    {
      // null
      query.setNull(3, java.sql.Types.INTEGER);
    }
    else
    {
      query.setId(3, categoryId);
    }
    query.setString(4, visibleInBook ? "Y" : "N");

    query.setString(5, visibleInAllGradingPeriods ? "Y" : "N");

    // The column's pk1 binds last, matching UPDATE_LAYOUT's WHERE clause.
    query.setId(6, itemId);
    query.executeUpdate();
  }

  public RowVersion getMaxItemVersion(Id courseId)
  {
    // The maximum covers every column of the course, including soft-deleted ones.
    JdbcQueryHelper max = new JdbcQueryHelper("SELECT max(i.version) from gradebook_main i where i.crsmain_pk1 = ?");
    max.setId(1, courseId);

    try
    {
      max.executeQuery();
      // An aggregate query yields one row even for a course with no columns, so the RowVersion(0)
      // branch is reached only when no row comes back at all.
      if(max.next())
      {
        return max.getRowVersion(1);
      }
      else
      {
        return new RowVersion(0);
      }
    }
    finally
    {
      max.close();
    }
  }

  /**
   * Deletes the alias rows that reference a grade item.
   *
   *    Does 2 main steps:
   *       1. Delete from gb_custom_view_alias where gradebook_main_pk1 = id
   *       2. Delete from gradebook_formula_alias where gradebook_main_pk1 = id
   *
   * @param id - id of the grade item
   * @throws PersistenceRuntimeException in case of JDBC error
   */
  public void preDeleteItem(Id id) throws PersistenceRuntimeException {
    // Both alias tables are cleared for the column, custom view aliases first and then formula
    // aliases, each in its own statement.
    JdbcQueryHelper query = new JdbcQueryHelper(DELETE_CUSTOM_VIEW_ALIAS);
    query.setId(1, id);
    query.executeUpdate();

    query = new JdbcQueryHelper(DELETE_FORMULA_ALIAS);
    query.setId(1, id);
    query.executeUpdate();
  }

  /**
   * Update grade item attempt grade version when attempt aggregation model value is changed.
   *
   * @param g {@link GradableItem} update grade item object
   */
  public void updateGradeVersionOnAggregationModelChange(GradableItem g) {
    // Returns early for a null id or the UNSET_ID instance itself; the comparison is by reference.
    if (g.getId() == null || g.getId() == Id.UNSET_ID)
      return;

    // Rewrites each grade row with its own value, and only while the stored aggregation_model
    // still differs from the new one, so this must run before the item is saved with the new model
    // or the subquery matches nothing.
    String sql =
        "update gradebook_grade set gradebook_main_pk1 = gradebook_main_pk1 " +
            "where gradebook_main_pk1 in ( " +
            "select pk1 from gradebook_main where pk1=? and aggregation_model <> ?)";

    JdbcQueryHelper update = new JdbcQueryHelper(sql);
    update.setId(1, g.getId());
    // The model's database value is parsed as an int, so a non-numeric value throws
    // NumberFormatException before any SQL runs.
    update.setInt(2, Integer.parseInt(g.getAggregationModel().getDbValue()));

    update.executeUpdate();
  }

  public void removeSoftDeletedItems(Id courseId)
  {
    // Physically deletes the course's columns whose deleted flag is set, such as those
    // soft-deleted by deleteById.
    SimpleDeleteQuery query = new SimpleDeleteQuery(getMap());
    query.addWhere("courseId", courseId);
    query.addWhere("deleted", true);

    getDAOSupport().delete(query);
  }
  

  /**
   * 
   * @param contentId Id of the content that need to be searched on 
   * @return GradableItem object if found or null
   * @throws PersistenceRuntimeException in case of query execution failed
   */
  public GradableItem loadByContentId(Id contentId)
      throws PersistenceRuntimeException
  {
    try
    {
      // No match raises KeyNotFoundException, reported here as null.
      return getDAOSupport().load(getLoadByContentIdQuery (contentId));
    }
    catch(KeyNotFoundException e)
    {
      return null;
    }
  }
  
  /**
   * Get gradable items by content ids
   * @param contentId Array of Ids of the content that need to be searched on
   * @return List of gradable items
   * @throws PersistenceRuntimeException in case of query execution failed
   */
  public List<GradableItem> getGradableItemsByContentId(Id... contentId)
      throws PersistenceRuntimeException
  {
    // An empty argument list returns an empty list without querying; a null array throws
    // NullPointerException on length.
    if (contentId.length == 0)
    {
      return Collections.emptyList();
    }
    return getDAOSupport().loadList(getLoadByContentIdQuery(contentId));
  }

  private SimpleSelectQuery getLoadByContentIdQuery(Id... contentId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    // One id becomes an equality test and several become an IN list; for example three ids produce
    // courseContentId IN (a, b, c).
    if (contentId.length == 1)
    {
      c.add(cb.equal("courseContentId", contentId[0]));
    }
    else
    {
      c.add(cb.in("courseContentId", (Object[]) contentId));
    }
    c.add(cb.notEqual("deleted", true));

    return q;
  }


  public Id getIdFromContentId(Id contentId)
  {
    // This SQL does not filter soft-deleted columns, and only the first row's id is returned.
    JdbcQueryHelper query = new JdbcQueryHelper("select pk1 from gradebook_main where course_contents_pk1 = ?");
    query.setId(1, contentId);
    try
    {
      query.executeQuery();

      if (!query.next())
      {
        return null;
      }

      // Null is returned when no column references the content.
      return query.getId(1, GradableItem.DATA_TYPE);
    }
    finally
    {
      query.close();
    }
  }
  
  public Id getContentId(Id gradableItemId)
  {
    // Returns null both when no row exists and, through getId, possibly when the content column is
    // NULL.
    JdbcQueryHelper query= new JdbcQueryHelper("select course_contents_pk1 from gradebook_main where pk1 = ?");
    query.setId(1, gradableItemId);
    try
    {
      query.executeQuery();
      
      if (!query.next())
      {
        return null;
      }
      
      return query.getId(1, Content.DATA_TYPE);
    }
    finally
    {
      query.close();
    }
  }

  public Id getIdFromGroupAssignmentId(Id groupAssignmentId)
  {
    // Maps a group assignment to its content, then to the column with that content; null when
    // nothing matches.
    String msg = "select gm.pk1 from gradebook_main gm join course_content_group ccg on ccg.course_contents_pk1 = gm.course_contents_pk1 where ccg.pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(msg);
    query.setId(1, groupAssignmentId);
    try
    {
      query.executeQuery();

      if(!query.next()){
        return null;
      }

      return query.getId(1, GradableItem.DATA_TYPE);
    }
    finally
    {
      query.close();
    }
  }

  
  /**
   * This method parameterizes the visibility, due date and column type
   * @param courseId
   * @param visibleToStudent
   * @param onlyWithDueDate
   * @param onlyManualColumns
   * @return List<GradableItem>
   */
  public List<GradableItem> getGradableItemByCourse(Id courseId, boolean visibleToStudent, boolean onlyWithDueDate, boolean onlyManualColumns)
  {
    if(courseId == null || !courseId.isSet())
    {
      throw new IllegalArgumentException("courseId=" + courseId);
    }
    // The visibility flag is matched exactly, so false returns only hidden columns rather than all
    // of them.
    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    query.addWhere("courseId", courseId);
    query.addWhere("visibleToStudents", visibleToStudent);
    if(onlyWithDueDate)
    {
      // Keeps only columns that have a due date.
      query.addNotNullWhere("due_date");
    }
    if(onlyManualColumns)
    {
      // Columns with no content link are kept, which are the manually created ones this flag asks
      // for.
      query.addNullWhere("courseContentId");
    }
    query.addWhere("deleted", false);
    
    return getDAOSupport().loadList(query);
  }
  

  public boolean setLimitedAttendance(Id gradableItemId, boolean flag){
    // A compare-and-set: the row changes only if its current flag is the opposite, so setting true
    // on a column already true updates nothing and returns false.
    String sql ="update gradebook_main set limited_attendance_ind = ? where pk1 = ? and limited_attendance_ind = ?";

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setYesNo(1, flag);
    query.setId(2,gradableItemId);
    query.setYesNo(3,!flag);

    return  query.executeUpdate() > 0;
  }

  /**
   * Updates grade item linkId by it's ID
   * @param itemId item ID
   * @param linkId linkId
   */
  public void updateLinkIdById(Id itemId, String linkId)
      throws PersistenceRuntimeException {
    GenericUpdateQuery query = new GenericUpdateQuery(getMap());
    // Only linkId is written, on the single column whose id matches.
    query.set("linkId", linkId);
    
    Criteria crit = query.getCriteria();
    crit.add(crit.equal("id", itemId));
    
    getDAOSupport().execute(query);
  }
  
  /**
   * Updates grade item by content id
   * @param contentId content id
   * @param attributes a list of attributes to update
   */
  public void updateAttributesByContentId(Id contentId, Map<String, ?> attributes)
      throws PersistenceRuntimeException {
    // An empty map returns without running any update; keys are mapping attribute names, not
    // column names.
    if (attributes.isEmpty())
      return;

    GenericUpdateQuery query = new GenericUpdateQuery(getMap());
    attributes.forEach((name, value) -> query.set(name, value));

    Criteria crit = query.getCriteria();
    // Every column linked to the content is updated, deleted ones included.
    crit.add(crit.equal("courseContentId", contentId));
    
    getDAOSupport().execute(query);
  }

    /**
     * Updates due date by contentId
     * @param contentId
     * @param dueDate
     */
  public void updateDueDateByContentId(Id contentId, Calendar dueDate) throws PersistenceRuntimeException
  {
    GenericUpdateQuery query = new GenericUpdateQuery(getMap());
    // Applies to all columns linked to the content; a null date writes NULL.
    query.set("due_date", dueDate);
    Criteria crit = query.getCriteria();
    crit.add(crit.equal("courseContentId", contentId));
    getDAOSupport().execute(query);
  }
  
  /**
   * Updates linkrefid for external asmt type items within a course
   * @param courseId course id
   * @param originallinkId original linkrefid
   * @param newLinkId new linkrefid
   */
  public void updateLinkIdByCourseIdAndLinkId(Id courseId, String originallinkId, String newLinkId)
      throws PersistenceRuntimeException {
    // Every column of the course with the old link id is renamed, including soft-deleted ones.
    String updateQueryStr = "update gradebook_main set linkrefid = ? where linkrefid = ? and crsmain_pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(updateQueryStr);
    query.setString(1,newLinkId );
    query.setString(2,originallinkId );
    query.setId(3,courseId);
    query.executeUpdate();
  }
  
  /**
   * Loads GradableItem list by ids
   * @param gradableItemIds gradbale item ids
   * @return List of gradable item object
   */
  public List<GradableItem> loadByIds(Id[] gradableItemIds)
      throws PersistenceRuntimeException {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap(), GRADEBOOK_MAIN);
    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder(GRADEBOOK_MAIN);
    // Returns the columns whose ids appear in the array, soft-deleted ones included, in no set
    // order.
    criteria.add(builder.in("id", (Object[]) gradableItemIds));

    return getDAOSupport().loadList(query);
  }
  
  /**
   * Load gradable item by batch uid
   * @param batchUid
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceRuntimeException
   */
  public GradableItem loadByBatchUid(String batchUid)
      throws KeyNotFoundException, PersistenceRuntimeException {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = query.getCriteria();
    // The not-null test keeps columns without a batch uid out of the match; no row means
    // KeyNotFoundException from load.
    c.add(c.isNotNull("batchUid"));
    c.add(c.equal("batchUid", batchUid));

    return getDAOSupport().load(query);
  }
  
  /**
   * Updates visibleInBook of gradable item
   * @param gradableItemId gradable item id
   * @param visibleInBook visibility
   */
  public void updateVisibleInBook(Id gradableItemId, boolean visibleInBook)
      throws PersistenceRuntimeException {
    // Runs through DAO support, so the update takes part in whatever that support provides for
    // other executes.
    UpdateVisibleInBookQuery query = new UpdateVisibleInBookQuery(gradableItemId, visibleInBook);
    getDAOSupport().execute(query);
  }
  
  public boolean isAttemptHiddenToInstructors(Id gradableItemId)
  {
    // A missing column yields false.
    JdbcQueryHelper query = new JdbcQueryHelper("select hide_attempt_ind from gradebook_main where pk1 = ?");
    query.setId(1, gradableItemId);
    try
    {
      query.executeQuery();
      if (!query.next()) {
        return false;
      }
      return query.getYesNo(1);
    }
    finally
    {
      query.close();
    }
  }
  
  /**
   * Is a gradable item linked to an assessment with external submission mechanism
   * @param gradableItemId
   * @return true if the column data is populated by the external submission otherwise return false
   */
  public boolean isGradableItemLinkedToExternalSubmissionsCourseAssessment(Id gradableItemId)
  {
    StringBuilder queryStr = new StringBuilder();
    queryStr.append("select ca.collect_external_sub_ind from gradebook_main g ");
    // Left joins keep the column even with no linked course assessment, in which case the flag is
    // NULL.
    queryStr.append("left join link l on l.course_contents_pk1 = g.course_contents_pk1 and l.link_source_table = 'COURSE_ASSESSMENT' ");
    queryStr.append("left join course_assessment ca on ca.pk1 = l.link_source_pk1 where g.pk1=?");

    try (JdbcQueryHelper query = new JdbcQueryHelper(queryStr.toString()))
    {
      query.setId(1, gradableItemId);
      query.executeQuery();

      if (query.next())
      {
        // A NULL flag from the left joins, meaning no linked assessment, counts as false.
        return query.getYesNo(1, false);
      }

      return false;
    }
  }

  /**
   * Bulk retrieval that indicates if a collection of gradable items is linked to an assessment with external submission mechanism
   * @param gradableItemIds id values of gradable items
   * @return Map<Id, Boolean> linking true or false values to their item id.
   */
  public Map<Id, Boolean> areGradableItemsLinkedToExternalSubmissionCourseAssessment(List<Id> gradableItemIds)
  {
    StringBuilder queryStr = new StringBuilder();
    queryStr.append("select g.pk1, ca.collect_external_sub_ind from gradebook_main g ");
    queryStr.append("left join link l on l.course_contents_pk1 = g.course_contents_pk1 and l.link_source_table = 'COURSE_ASSESSMENT' ");
    // Builds one IN placeholder per id, so the SQL text matches the number of ids.
    queryStr.append("left join course_assessment ca on ca.pk1 = l.link_source_pk1 where g.pk1 in (");

    StringJoiner placeholders = new StringJoiner(",");
    for(int x = 0; x < gradableItemIds.size(); x++) {
      placeholders.add("?");
    }

    queryStr.append(placeholders.toString());
    queryStr.append(")");

    Map<Id, Boolean> results = new HashMap<>();

    try (JdbcQueryHelper query = new JdbcQueryHelper(queryStr.toString()))
    {
      for(int x = 0; x < gradableItemIds.size(); x++)
      {
        // Ids bind from placeholder 1 upward in list order.
        query.setId(x + 1, gradableItemIds.get(x));
      }

      query.executeQuery();
      while (query.next())
      {
        // Ids with no row are absent from the map; if a content item has several assessment links,
        // a later row overwrites the earlier value for that id.
        results.put(query.getId(1, GradableItem.DATA_TYPE), query.getYesNo(2, false));
      }

      return results;
    }
  }
  
  /**
   * getHideAttemptGradableItemByCourse
   * @param courseId
   * @return List<Id>  List of gradable items' id which set hideAttempt true
   */
  public List<Id> getHideAttemptGradableItemByCourse(Id courseId)
  {
    // The map is filtered to the id attribute, so only ids are read from the rows.
    DbObjectMap hiddenAttemptByCourseMap = new FilteredDbObjectMap(getMap(), new String[] { "id" });
    
    if (!Id.isValid(courseId))
    {
      throw new IllegalArgumentException("courseId=" + courseId);
    }
    SimpleSelectQuery q = new SimpleSelectQuery(hiddenAttemptByCourseMap);
    q.addWhere("courseId", courseId);
    // No deleted filter is applied, so soft-deleted columns with hidden attempts are also
    // returned.
    q.addWhere("hideAttempt", true);
    
    List<GradableItem> result = getDAOSupport().loadList(q);
    List<Id> resultId = new ArrayList<Id>();

    for(GradableItem gradableItem : result)
    {
      resultId.add(gradableItem.getId());
    }

    return resultId;
  }
  
  /**
   * clearExternalReferences
   */
  public void clearExternalReferences (Id gradableItemId)
  {
    // Clears external references for exactly one column.
    JdbcQueryHelper query = new JdbcQueryHelper(CLEAR_EXTERNAL_REF_QUERY + "WHERE pk1=?");
    query.setId(1, gradableItemId);
    query.executeUpdate();
  }

  /**
   * clearExternalReferences
   */
  @Deprecated
  public void clearExternalReferences (Id courseId,String linkRefId)
  {
    // Clears every column of the course with this link id, whatever its score provider.
    JdbcQueryHelper query = new JdbcQueryHelper(CLEAR_EXTERNAL_REF_QUERY + "WHERE crsmain_pk1=? and linkrefid=?");
    query.setId(1, courseId);
    query.setString(2, linkRefId);
    query.executeUpdate();
  }

  /**
   * clearExternalReferences
   */
  public void clearExternalReferences (Id courseId, String linkRefId, String scoreProviderHandle)
  {
    // Narrows the clear to columns that also have this score provider handle, so columns from
    // other providers with the same link id are kept.
    JdbcQueryHelper query = new JdbcQueryHelper(CLEAR_EXTERNAL_REF_QUERY + "WHERE crsmain_pk1=? and linkrefid=? and score_provider_handle=?");
    query.setId(1, courseId);
    query.setString(2, linkRefId);
    query.setString(3, scoreProviderHandle);
    query.executeUpdate();
  }
  
  /**
   * Query handling for updating the visibleInBook attribute
   */
  private static class UpdateVisibleInBookQuery extends ModificationQuery
  {
    private final Id _gradableItemId;
    private final boolean _visibleInBook;

    public UpdateVisibleInBookQuery(Id gradableItemId, boolean visibleInBook)
    {
      _gradableItemId = gradableItemId;
      _visibleInBook = visibleInBook;
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(UPDATE_VISIBLE_IN_BOOK);
      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      String sql = getSql();

      PreparedStatement stmt = con.prepareStatement(sql);
      // The boolean is stored as "Y" or "N" before the column's id is bound.
      stmt.setString(1, _visibleInBook ? "Y" : "N");
      Bb5Util.setId(stmt, 2, _gradableItemId);
      return stmt;
    }
  }
  
  /**
   * Updates gradebook_main item visible_ind by it's ID
   * @param gradableItemId The gradable item id 
   * @param visible visibility
   */
  public void setColumnStudentVisibility(Id gradableItemId, boolean visible) throws PersistenceRuntimeException
  {
    // Writes visible_ind for one column through UpdateVisibleToStudentsQuery.
    UpdateVisibleToStudentsQuery query = new UpdateVisibleToStudentsQuery(gradableItemId, visible);
    getDAOSupport().execute(query);
  }
  
  /**
   * Query handling for updating the visibleToStudents attribute
   */
  private static class UpdateVisibleToStudentsQuery extends ModificationQuery
  {
    private final Id _gradableItemId;
    private final boolean _visible;

    public UpdateVisibleToStudentsQuery(Id gradableItemId, boolean visible)
    {
      _gradableItemId = gradableItemId;
      _visible = visible;
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append(UPDATE_VISIBLE_INDEX);
      return sql.toString();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      String sql = getSql();

      PreparedStatement stmt = con.prepareStatement(sql);
      // Same "Y"/"N" encoding and parameter order as the book-visibility query.
      stmt.setString(1, _visible ? "Y" : "N");
      Bb5Util.setId(stmt, 2, _gradableItemId);
      return stmt;
    }
  }
  /**
   * a wrapper that call getAnonymousReleasable without specified the target gradable item id
   *
   * @return List<Id> list of the gradableItemId
   */
  public List<Id> getAnonymousReleasable()
  {
    // A null id skips the single-item check, so every releasable column is returned.
    return getAnonymousReleasable(null);
  }

  /**
   * Give a specific anonymous grade item
   * Determine if the grade item is ready for releasing
   * @param itemId  Gradable Item id
   * @return boolean if the item has readiness for release or not
   */
  public boolean readyForAnonymousRelease(Id itemId)
  {
    List<Id> ids = getAnonymousReleasable(itemId);

    // True when the query returns at least one id for the given column.
    return (null != ids && ids.size() > 0);
  }

  /**
   * a wrapper that will run the anonymous releasable sql mapper
   *
   * @param itemId: Id of the AnonymousGradable item
   * @return List<Id> of the gradableitem id
   */
  private List<Id> getAnonymousReleasable(Id itemId)
  {
    String queryName = "gradebook2/gradebook/gradebook.get_anonymous_releasable_items";

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getDAOSupport().getMap());

    // The current time is passed in, so the query compares release dates against the moment of the
    // call.
    query.setValue("now", new Timestamp(Calendar.getInstance().getTime().getTime()));

    // The single-item variable and id are set only for a valid id; otherwise the query runs
    // without them.
    if (Id.isValid(itemId))
    {
      query.setVariable("checkParticularItem", true);
      query.setValue("itemId", itemId);
    }

    return ExternalQueryPatterns.getIdList(query, GradableItem.DATA_TYPE);
  }

  public boolean isDelegatedGradingEnabled(Id gradableItemId){
    // With no matching column the supplied FALSE is returned.
    JdbcQueryHelper query = new JdbcQueryHelper("select delegated_grading_ind from gradebook_main where pk1=?");
    query.setId(1, gradableItemId);
    return query.getFirstYesNo(Boolean.FALSE);
  }

  /**
   * Find the number of Groups a gradebook column is associated with.
   *
   * @param gradableItemId gradable item to check
   * @return number of associated groups or -1 if the query returns no row
   * @throws PersistenceRuntimeException in case of JDBC error
   */
  public int getNumberOfGroupsAssignedToItem(Id gradableItemId) throws PersistenceRuntimeException
  {
    // Counts distinct groups attached to the column's content; a column without content joins to
    // nothing and counts 0.
    String sql = "select count(distinct ccg.groups_pk1) from course_content_group ccg " +
        "JOIN gradebook_main g on ccg.course_contents_pk1 = g.course_contents_pk1 where g.pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);
    try
    {
      query.executeQuery();

      if (!query.next())
      {
        // A count query returns one row, so -1 appears only if no row comes back at all.
        return -1;
      }

      return query.getInt(1);
    }
    finally
    {
      query.close();
    }
  }


  public boolean hasCalculatedColumn(Id courseId, List<Id> columnIds)
  {
    // A throwaway mapping with just pk1 lets QueryUtil build the IN criterion over the given ids.
    DbBbObjectMap gradeDbMap = new DbBbObjectMap(GradableItem.class, "gradebook_main");
    // map gradebook item pk1
    gradeDbMap.addMapping(new IdMapping("pk1", GradableItem.DATA_TYPE, "pk1"
        , Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));
    Criteria columnCriteria = QueryUtil.createInCriteria(gradeDbMap, null, "pk1", columnIds);

    // Counts columns of the course that are calculated, meaning calculated_ind is not 'N', and
    // whose ids are in the list.
    StringBuilder sql = new StringBuilder(
        "select count(pk1) from gradebook_main where crsmain_pk1 = ? and calculated_ind <> 'N' and ")
        .append(columnCriteria.generateSql());

    JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());
    int i = 1;
    // The course id binds first, then each column id in list order, matching the generated IN
    // placeholders.
    query.setId(i++, courseId);

    for (Id id : columnIds)
    {
      query.setId(i++, id);
    }

    if (i == 1)
      return false;

    try
    {
      query.executeQuery();

      if (!query.next())
      {
        return false;
      }

      // True when at least one listed column is calculated.
      return query.getInt(1) > 0;
    }
    finally
    {
      query.close();
    }
  }

  public int getNumNonSubmitters(Id columnId)
  {
    // The count comes from a named external query; only the first row's first column is read.
    TypedExternalSelectQuery<Integer> query =
        Queries.createSelect("gradebook2/gradebook/gradebook.get_num_nonsubmitters");

    query.setValue("columnId", columnId);
    query.setResultHandler(new RowHandler(){
      @Override
      public Object processRow(SelectQuery selectQuery, ResultSet rst)
          throws SQLException, PersistenceException {
        List<Object> results = new ArrayList<>();
        if (rst.next()){
          results.add(rst.getInt(1));
        }
        return results;
      }
    });

    return query.getSingleResult();
  }

  public List<User> getNonSubmitters(Id columnId)
  {
    // Rows are mapped to User objects through UserDbMap.
    TypedExternalSelectQuery<User> query =
        Queries.createSelect("gradebook2/gradebook/gradebook.get_nonsubmitters");

    query.setValue("columnId", columnId);
    query.addMap(UserDbMap.MAP);
    return query.getListResult();
  }
  
  public List<GradableItem> getGradableItemsByCourseIdAndScoreProviderHandle(Id courseId, String scoreProviderHandle)
  {
    if(courseId == null || !courseId.isSet()) 
    {
      throw new IllegalArgumentException("courseId=" + courseId);
    }
    
    // An empty handle is rejected along with an invalid course id.
    if(StringUtil.isEmpty(scoreProviderHandle))
      throw new IllegalArgumentException("scoreProviderHandle=" + scoreProviderHandle);

    SimpleSelectQuery q = new SimpleSelectQuery(getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("courseId", courseId));
    c.add(cb.equal("scoreProviderHandle", scoreProviderHandle));
    c.add(cb.notEqual("deleted", true));

    try
    {
      return getDAOSupport().loadList(q);
    }
    catch(PersistenceRuntimeException e)
    {
      // The failure is logged with handle and course, then rethrown unchanged.
      LogServiceFactory.getInstance().logError("Failed to get gradableitem by scoreProviderHandle: " +
            scoreProviderHandle + " and course id: " + courseId.toExternalString(), e);
      throw e;
    }
  }

  public List<GradableItem> loadOverdueItemsWithContentAndSchemaByCourse(Id courseId) {
    // Adds only the course filter to the shared overdue defaults.
    return loadOverdueItemsWithContentAndSchema(query -> {
      Criteria c = query.getCriteria();
      c.add(c.equal("courseId", courseId));
    });
  }

  public List<GradableItem> loadOverdueItemsWithContentAndSchemaByContents(List<Id> contentIds) {
    // Restricts overdue columns to the given contents in courses whose settings enable automatic
    // zero.
    return loadOverdueItemsWithContentAndSchema(query -> {
      // join the gradebook settings so we can check the enable automatic zero setting
      query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(GradebookSettings.class), GRADEBOOK_SETTINGS,
          "courseId", "courseId", false);
      Criteria c = query.getCriteria();
      // The content ids are matched on the joined content table's id.
      c.add(c.createBuilder(COURSE_CONTENTS).in("id", contentIds.toArray()));
      c.add(c.createBuilder(GRADEBOOK_SETTINGS).equal("enableAutomaticZero", true));
    });
  }

  @SuppressWarnings("unchecked")
  private List<GradableItem> loadOverdueItemsWithContentAndSchema(Consumer<SimpleJoinQuery> criteriaBuilder) {
    // The column side reads only these five attributes.
    SimpleJoinQuery query = new SimpleJoinQuery(new FilteredDbObjectMap(getDAOSupport().getMap(),
        new String[]{"courseId", "courseContentId", "points", "calculatedInd", "gradingSchemaId"}), GRADEBOOK_MAIN) {

      @Override
      protected Object transformRow(List<Object> objects) {
        // Row objects arrive in join order: the column, then its content.
        GradableItem item = (GradableItem) objects.get(0);
        item.setCourseContent((Content) objects.get(1));
        try {
          // The schema comes from the cached loader; a missing schema becomes a
          // PersistenceRuntimeException that aborts the whole load.
          item.setGradingSchema(GradebookCachingLoader.getInstance().getGradingSchemaById(item.getGradingSchemaId()));
          return item;
        } catch (KeyNotFoundException e) {
          throw new PersistenceRuntimeException(e);
        }
      }
    };

    // Inner join on content id = column content id, so columns without content are dropped;
    // content rows carry only the three listed attributes.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, new FilteredDbObjectMap(ContentDbMap.MAP, new String[] { "ContentHandler", "Folder", "IsGroupContent" }),
            COURSE_CONTENTS, "id", "courseContentId", true);

    // default filter for any overdue command
    Criteria c = query.getCriteria();
    // A column is overdue when its due date is before the moment of the call; only non-calculated
    // columns qualify.
    c.add(c.lessThan("due_date", Calendar.getInstance()));
    c.add(c.equal("calculatedInd", GradableItem.CalculationType.NON_CALCULATED));

    // The caller's criteria are added after the defaults, so both sets apply together.
    criteriaBuilder.accept(query);

    return getDAOSupport().loadList(query);
  }

  /**
   * Checks whether the items of the given contents have a manual grade or an attempt that needs grading or later.
   * @param contentIds
   */
  public boolean hasGradesOrAttempts(Id[] contentIds)
  {
    // Null or empty input returns false without a query.
    if (contentIds == null || contentIds.length == 0)
      return false;
    // Counts grade rows whose column is linked to one of the contents.
    SimpleCountQuery q = new SimpleCountQuery(GradeDetailDAO.get().getMap(), "gg");
    q.addJoin(SimpleJoinQuery.JoinType.Inner, getMap(), GRADEBOOK_MAIN, "id", "gradableItemId",  false);
    // The attempt join is a left join, so a grade with no attempts can still match through its
    // manual grade.
    q.addJoin(SimpleJoinQuery.JoinType.LeftOuter, AttemptDAO.get().getMap(), "at", "gradeId",  "id",  false);
    Criteria c = q.getCriteria();
    c.add(c.createBuilder(GRADEBOOK_MAIN).in("courseContentId", (Object[]) contentIds));
    // A grade counts when it has a manual grade or any attempt whose status is at or above
    // NEEDS_GRADING.
    c.add(c.or(c.isNotNull("manualGrade"), c.createBuilder("at").greaterThanEqual("status", AttemptStatus.NEEDS_GRADING)));
    getDAOSupport().execute(q);
    // True when at least one grade row matches.
    return q.getCount() > 0;
  }
}
