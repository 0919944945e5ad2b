/*
 * Reads gradebook outcome definitions from the database by id, content, asiObjectId, course,
 * category, scale, calculation type, link reference or content handler. Most lookups build a
 * SimpleSelectQuery or SimpleJoinQuery over OutcomeDefinitionDbMap with a deleted_ind = false
 * filter, then hand it to the inherited loadObject (single result) or loadList. Most overloads
 * without a Connection pass null to the overload that does the work. The class average instead
 * runs hand-written SQL that calls the database function get_gb_average, returns a BigDecimal, and
 * has float wrappers over it. A private query class loads a course's outcomes with their attempts,
 * merging joined rows through a map keyed by outcome id.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.ExceptionUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads outcome definitions from the database
 */
@Deprecated
public class OutcomeDefinitionDbLoaderImpl extends NewBaseDbLoader<OutcomeDefinition> implements
    OutcomeDefinitionDbLoader, OutcomeDefinitionDbLoaderEx
{

  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadById(blackboard.persist.Id)
   */
  public OutcomeDefinition loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadById(blackboard.persist.Id,
   * java.sql.Connection)
   */
  @Override
  public OutcomeDefinition loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Because deleted_ind must be false, a definition that exists only as a soft-deleted row
    // matches no row here, the same as an id that is not in the table.
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
    query.addWhere("id", id);
    query.addWhere("deleted_ind", Boolean.FALSE);
    return super.loadObject(query, con);
  }

  /*
   * @see 
   * blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByContentId(blackboard.persist.Id)
   */
  public OutcomeDefinition loadByContentId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByContentId(id, null);
  }

  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByContentId(blackboard.persist.Id, java.sql.Connection)
   */
  public OutcomeDefinition loadByContentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
    // Returns one definition through loadObject; loadByCourseContentId returns every non-deleted
    // definition for the same content id as a list.
    query.addWhere("contentId", id);
    query.addWhere("deleted_ind", Boolean.FALSE);
    return super.loadObject(query, con);
  }


  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByAsiDataId(blackboard.persist.Id)
   */
  public OutcomeDefinition loadByAsiDataId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByAsiDataId(id, null);
  }

  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByAsiDataId(blackboard.persist.Id, java.sql.Connection)
   */
  public OutcomeDefinition loadByAsiDataId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
    query.addWhere("asiObjectId", id);
    query.addWhere("deleted_ind", Boolean.FALSE);
    return super.loadObject(query, con);
  }

  public List<OutcomeDefinition> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with Order.DEFAULT and a null connection, so this sorts the same way as the
    // two-argument overload given Order.DEFAULT.
    return loadByCourseId(courseId, Order.DEFAULT, null);
  }

  public List<OutcomeDefinition> loadByCourseId(Id courseId, Order order) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByCourseId(courseId, order, null);
  }

  public List<OutcomeDefinition> loadOutcomesByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadOutcomesByCourseId(courseId, null);
  }

  public List<OutcomeDefinition> loadOutcomesByCourseId(Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // A fresh query object is built per call because it carries per-load state: its outcome map
    // and lazily created unmarshallers. The list holds the outcomes collected by its processRow.
    LoadOutcomesByCourseIdQuery query = new LoadOutcomesByCourseIdQuery(courseId);
    return super.loadList(query, con);
  }

  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByCourseContentId(blackboard.persist.Id)
   */
  public List<OutcomeDefinition> loadByCourseContentId(Id contentId) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByCourseContentId(contentId, null);
  }

  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByCourseContentId(blackboard.persist.Id, java.sql.Connection)
   */
  public List<OutcomeDefinition> loadByCourseContentId(Id contentId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
    query.addWhere("contentId", contentId);
    query.addWhere("deleted_ind", Boolean.FALSE);
    // Sorting by id gives a repeatable order when one content item has several definitions.
    query.addOrderBy("id");
    return super.loadList(query, con);
  }

  public List<OutcomeDefinition> loadByCourseId(Id courseId, Order order, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
    query.addWhere("courseId", courseId);
    query.addWhere("deleted_ind", Boolean.FALSE);

    // Assign the default order if none is specified.
    if (null == order)
    {
      order = Order.DEFAULT;
    }

    // The enum supplies the mapped field name used in the ORDER BY clause.
    query.addOrderBy(order.toFieldName());

    return super.loadList(query, con);
  }

  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByCategoryId(blackboard.persist.Id)
   */
  public List<OutcomeDefinition> loadByCategoryId(Id categoryId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCategoryId(categoryId, null);
  }

  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByCategoryId(blackboard.persist.Id, java.sql.Connection)
   */
  public List<OutcomeDefinition> loadByCategoryId(Id categoryId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
    query.addWhere("categoryId", categoryId);
    query.addWhere("deleted_ind", Boolean.FALSE);
    return super.loadList(query, con);
  }

  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByScaleId(blackboard.persist.Id)
   */
  public List<OutcomeDefinition> loadByScaleId(Id scaleId) throws KeyNotFoundException, PersistenceException
  {
    return loadByScaleId(scaleId, null);
  }

  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByScaleId(blackboard.persist.Id, java.sql.Connection)
   */
  public List<OutcomeDefinition> loadByScaleId(Id scaleId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
    query.addWhere("scaleId", scaleId);
    query.addWhere("deleted_ind", Boolean.FALSE);
    return super.loadList(query, con);
  }

  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByCourseIdAndCalculationType(blackboard.persist.Id,
   * blackboard.data.gradebook.impl.OutcomeDefinition$CalculationType, java.sql.Connection)
   */
  public List<OutcomeDefinition> loadByCourseIdAndCalculationType(Id courseId, OutcomeDefinition.CalculationType ct,
      Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
    query.addWhere("courseId", courseId);
    query.addWhere("calculationType", ct);
    query.addWhere("deleted_ind", Boolean.FALSE);
    return super.loadList(query, con);
  }

  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByCourseIdAndCalculationType(blackboard.persist.Id,
   * blackboard.data.gradebook.impl.OutcomeDefinition$CalculationType)
   */
  public List<OutcomeDefinition> loadByCourseIdAndCalculationType(Id courseId, OutcomeDefinition.CalculationType ct)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndCalculationType(courseId, ct, null);
  }

  public OutcomeDefinition loadByCourseIdAndCategoryTitle(Id courseId, String categoryTitle)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndCategoryTitle(courseId, categoryTitle, null);
  }

  public OutcomeDefinition loadByCourseIdAndCategoryTitle(Id courseId, String categoryTitle, Connection con)
      throws KeyNotFoundException, PersistenceException
  {

    // Get the loader for the category.
    OutcomeDefinitionCategoryDbLoader odcLoader = (OutcomeDefinitionCategoryDbLoader) _pm
        .getLoader("OutcomeDefinitionCategoryDbLoader");

    // Load up the category.
    OutcomeDefinitionCategory category = odcLoader.loadByCourseIdAndTitle(courseId, categoryTitle, con);

    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
    query.addWhere("courseId", courseId);
    // Filters on the category's id as well as the course. When several definitions share that
    // category, loadListByCourseIdAndCategoryTitle is the variant that returns all of them.
    query.addWhere("categoryId", category.getId());
    query.addWhere("deleted_ind", Boolean.FALSE);
    return super.loadObject(query, con);
  }

  /**
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoaderEx#loadListByCourseIdAndCategoryTitle(blackboard.persist.Id,
   *      java.lang.String)
   */
  public List<OutcomeDefinition> loadListByCourseIdAndCategoryTitle(Id courseId, String categoryTitle)
      throws KeyNotFoundException, PersistenceException
  {
    return loadListByCourseIdAndCategoryTitle(courseId, categoryTitle, null);
  }

  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoaderEx#
   *      loadListByCourseIdAndCategoryTitle(blackboard.persist.Id, java.lang.String,
   *      java.sql.Connection)
   */
  public List<OutcomeDefinition> loadListByCourseIdAndCategoryTitle(Id courseId, String categoryTitle,
      Connection con) throws KeyNotFoundException, PersistenceException
  {

    // Create a join query rooted at the outcome definition.
    SimpleJoinQuery query = new SimpleJoinQuery(OutcomeDefinitionDbMap.MAP, "o");
    // Unlike loadByCourseIdAndCategoryTitle, this resolves the category in the same query by
    // joining its table, rather than loading it through a separate loader first.
    query.setSingleObject(true);

    // Join the outcome definition's category.
    SimpleJoinQuery.Join outcomeDefinitionTypeJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner,
        OutcomeDefinitionCategoryDbMap.MAP, "c", "id", "categoryId", false);

    // Title and course filters for the category go on the join's own criteria. The definition's
    // filters use a builder bound to alias "o", so each courseId comparison applies to its own
    // table.
    Criteria joinCriteria = outcomeDefinitionTypeJoin.getCriteria();
    joinCriteria.add(joinCriteria.equal("title", categoryTitle));
    joinCriteria.add(joinCriteria.equal("courseId", courseId));

    Criteria coreCriteria = query.getCriteria();

    CriterionBuilder criterionBuilder = coreCriteria.createBuilder("o");
    // The definition must belong to the same course as the category, and it must not be deleted.
    coreCriteria.add(criterionBuilder.equal("courseId", courseId));
    coreCriteria.add(criterionBuilder.equal("deleted_ind", Boolean.FALSE));

    return super.loadList(query, con);
  }

  /*
   * @deprecated Use {@link #loadClassAverageByIdBigDecimal(blackboard.persist.Id)} instead
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoaderEx#loadClassAverageById(blackboard.persist.Id)
   */
  @Deprecated
  public float loadClassAverageById(Id outcomeDefinitionId) throws KeyNotFoundException, PersistenceException
  {
   // A null average becomes 0; any other value is narrowed with floatValue, so digits beyond float
   // precision are lost.
   BigDecimal ca = this.loadClassAverageByIdBigDecimal(outcomeDefinitionId);
   return  ca == null? 0: ca.floatValue();
  }
  
  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoaderEx#loadClassAverageByIdBigDecimal(blackboard.persist.Id)
   */
  public BigDecimal loadClassAverageByIdBigDecimal(Id outcomeDefinitionId) throws KeyNotFoundException,
      PersistenceException
  {
    Connection con = null;
    // Starts at zero; it is replaced only by the value the connection-taking overload returns.
    BigDecimal result = BigDecimal.ZERO;
    ConnectionManager conMgr = null;
    try
    {
      // This overload obtains its own connection instead of passing null. The finally block below
      // releases the connection whether the query succeeds or throws.
      conMgr = _bbDatabase.getConnectionManager();
      con = conMgr.getConnection();
      result = loadClassAverageByIdBigDecimal(outcomeDefinitionId, con);
    }
    catch (ConnectionNotAvailableException cnae)
    {
      // A missing connection surfaces as a PersistenceException that carries the original cause.
      throw new PersistenceException("cannot get connection", cnae);
    }
    finally
    {
      try
      {
        // conMgr is still null if getConnectionManager threw, and in that case there is nothing to
        // release.
        if (null != conMgr)
        {
          conMgr.releaseConnection(con);
        }
      }
      catch (Throwable ignoreIt)
      {
        // A failure while releasing is not rethrown, so it cannot replace the result or the
        // query's exception. It is only passed to ExceptionUtil.checkForThreadDeath.
        ExceptionUtil.checkForThreadDeath(ignoreIt);
      }
    }
    return result;
  }

  /*
   * @deprecated Use {@link #loadClassAverageByIdBigDecimal(blackboard.persist.Id, java.sql.Connection)} instead
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoaderEx#loadClassAverageById(blackboard.persist.Id, java.sql.Connection)
   */
  @Deprecated
  public float loadClassAverageById(Id outcomeDefinitionId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
   // Same null-to-0 and float narrowing as the single-argument variant, but it runs on the
   // caller's connection.
   BigDecimal ca = this.loadClassAverageByIdBigDecimal(outcomeDefinitionId, con);
   return  ca == null? 0: ca.floatValue();
  }
  /*
   * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoaderEx#loadClassAverageByIdBigDecimal(blackboard.persist.Id, java.sql.Connection)
   */
  public BigDecimal loadClassAverageByIdBigDecimal(Id outcomeDefinitionId, Connection conn) throws KeyNotFoundException,
      PersistenceException
  {
    // The function name is prefixed with a schema only where this database type requires user
    // functions to be qualified. For example, the statement becomes "select
    // <schema>.get_gb_average( pk1 ) ..." instead of "select get_gb_average( pk1 ) ...".
    DbTypeFunctions functions = _bbDatabase.getType().getFunctions();
    StringBuilder sqlStatement = new StringBuilder();
    sqlStatement.append("select ");
    if (functions.requiresSchemaNameForUserFunctions())
    {
      sqlStatement.append(functions.getSchemaNameForUserFunctions()).append(".");
    }
    // The function receives pk1 of the matched row. When the id is unknown or the row has
    // deleted_ind 'Y', no row comes back, bdValue stays ZERO, and the caller gets 0 rather than a
    // KeyNotFoundException.
    sqlStatement.append("get_gb_average( pk1 ) as class_avg from gradebook_main where pk1=? and deleted_ind='N'");
    PreparedStatement stmt = null;
    ResultSet result = null;
    BigDecimal bdValue = BigDecimal.ZERO;
    try
    {
      stmt = conn.prepareStatement(sqlStatement.toString());
      // The outcome definition id fills the statement's single placeholder at index 1.
      Bb5Util.setId(stmt, 1, outcomeDefinitionId);
      result = stmt.executeQuery();
      if (result.next())
      {
        // ZERO is passed as the fallback value for the class_avg column.
        bdValue = DbUtil.getBigDecimal(result, "class_avg", BigDecimal.ZERO);
      }
    }
    catch (Exception e)
    {
      // Every failure while preparing or executing, including SQLException, is wrapped as a
      // PersistenceException.
      throw new PersistenceException("class average cannot be calculated", e);
    }
    finally
    {
      // The result set is closed before the statement that produced it. Both closes run even when
      // preparing or executing failed.
      DbUtil.close(result);
      DbUtil.close(stmt);
    }
    return bdValue;
  }
  
  
  /**
   * Loads a non-deleted outcome definition by its link reference id.
   */
  public OutcomeDefinition loadByLinkRefId(String link_ref_id) throws PersistenceException
  {
    return loadByLinkRefId(link_ref_id, null);
  }

  public OutcomeDefinition loadByLinkRefId(String link_ref_id, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
    // Matches on the linkId field, combined with the usual deleted_ind filter.
    query.addWhere("linkId", link_ref_id);
    query.addWhere("deleted_ind", Boolean.FALSE);
    return super.loadObject(query, con);
  }

  public OutcomeDefinition loadByCourseIdAndLinkRefId(Id course_id, String link_ref_id)
      throws PersistenceException, KeyNotFoundException
  {
    return loadByCourseIdAndLinkRefId(course_id, link_ref_id, null);
  }

  public OutcomeDefinition loadByCourseIdAndLinkRefId(Id course_id, String link_ref_id, Connection con)
      throws PersistenceException, KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
    // Narrows the link reference lookup to one course. Unlike loadByLinkRefId, no deleted_ind
    // condition is added here.
    query.addWhere("linkId", link_ref_id);
    query.addWhere("courseId", course_id);
    return super.loadObject(query, con);
  }

  /**
   * Loads the outcomes of a course's non-deleted outcome definitions, each
   * with its attempts attached.
   */
  private static class LoadOutcomesByCourseIdQuery extends SelectQuery
  {

    Id                            _courseId        = null;

    /**
     * Holds one Outcome per id. It is needed because the date_modified ordering does not keep one
     * outcome's rows next to each other, so later rows must find the outcome built earlier.
     */
    Map<Id, Outcome> _outcomeMap;

    /**
     * Both unmarshallers stay null until processRow sees the first row, because their init needs
     * the ResultSet.
     */
    DbBbObjectMapUnmarshaller     _outcomeUnmarshaller;

    DbBbObjectMapUnmarshaller     _attemptUnmarshaller;

    public LoadOutcomesByCourseIdQuery(Id courseId)
    {
      _courseId = courseId;
      _outcomeMap = new HashMap<Id, Outcome>();
    }

    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sqlColumns = new StringBuilder();
      // Only outcome (alias O) and attempt (alias A) columns are selected. The definition table
      // serves only as a filter, so no OutcomeDefinition objects are built.
      sqlColumns.append(OutcomeDbMap.MAP.getSelectColumnListSql("O") + ", ");
      sqlColumns.append(AttemptDbMap.MAP.getSelectColumnListSql("A"));
      StringBuilder sql = new StringBuilder();

      String outcomeDefinitionTable = OutcomeDefinitionDbMap.MAP.getTableName();
      String outcomeTable = OutcomeDbMap.MAP.getTableName();
      String attemptTable = AttemptDbMap.MAP.getTableName();

      sql.append("select " + sqlColumns.toString());
      sql.append(" from " + outcomeDefinitionTable + " OD inner join " + outcomeTable + " O");
      // The course and deletion conditions sit in the inner join's ON clause. For an inner join
      // this filters the same way a WHERE clause would. The single placeholder is bound to
      // _courseId below.
      sql.append("   on (OD.pk1 = O.gradebook_main_pk1 and OD.crsmain_pk1 = ? and OD.deleted_ind <> 'Y') ");
      // A left join keeps outcomes that have no attempts. For those rows every A column is null.
      sql.append(" left join " + attemptTable + " A");
      sql.append("   on (O.pk1 = A.gradebook_grade_pk1)");
      // This ordering sets the order in which attempts are appended to each outcome. It also sets
      // the result order of outcomes, which follows the row where each outcome first appears.
      sql.append(" order by A.date_modified");
      PreparedStatement stmt = con.prepareStatement(sql.toString());

      Bb5Util.setId(stmt, 1, _courseId);

      return stmt;
    }

    protected void processRow(ResultSet rst) throws SQLException, PersistenceException
    {
      if (null == _outcomeUnmarshaller)
      {
        // Each unmarshaller is created and initialised once per query, then reused for every later
        // row of the same result set.
        _outcomeUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDbMap.MAP, "O");
        _outcomeUnmarshaller.init(getContainer(), rst);
      }
      if (null == _attemptUnmarshaller)
      {
        _attemptUnmarshaller = new DbBbObjectMapUnmarshaller(AttemptDbMap.MAP, "A");
        _attemptUnmarshaller.init(getContainer(), rst);
      }

      Outcome outcome = (Outcome) _outcomeUnmarshaller.unmarshall();
      // Only the first row for an outcome adds it to the results. For example, outcome X with
      // attempts a1 and a2 gives two rows: the first stores X and attaches a1, and the second
      // attaches a2 only.
      if (!_outcomeMap.containsKey(outcome.getId()))
      {
        _outcomeMap.put(outcome.getId(), outcome);
        addResult(outcome);
      }

      Attempt attempt = (Attempt) _attemptUnmarshaller.unmarshall();
      // A null attempt comes from a left-join row with no matching attempt, so only the outcome is
      // recorded. The map lookup below succeeds because the join ties the attempt to this row's
      // outcome, which was stored just above.
      if (null != attempt)
      {
        _outcomeMap.get(attempt.getOutcomeId()).addAttempt(attempt);
      }
    }
  }

@Override
public List<OutcomeDefinition> loadByCourseIdAndContentHandler(Id courseId, String contentHandler,
                                                                 Connection con) 
  throws KeyNotFoundException, PersistenceException
{
  SimpleJoinQuery query = new SimpleJoinQuery(OutcomeDefinitionDbMap.MAP, "o");
  // Both join queries in this loader enable setSingleObject before their joins and criteria are
  // added.
  query.setSingleObject(true);

  // Joins the content table under alias "c" so the definition can be filtered by the content
  // item's handler.
  query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.MAP, "c", "id", "contentId", false);

  CriterionBuilder builder = query.getCriteria().createBuilder("c");
  // Unlike the category-title join, the ContentHandler filter is added to the query's core
  // criteria through a builder bound to alias "c", not to the join's own criteria.
  query.getCriteria().add(builder.equal("ContentHandler", contentHandler));

  Criteria coreCriteria = query.getCriteria();

  CriterionBuilder criterionBuilder = coreCriteria.createBuilder("o");
  // Course and deletion filters apply to the definition alias "o", as in
  // loadListByCourseIdAndCategoryTitle.
  coreCriteria.add(criterionBuilder.equal("courseId", courseId));
  coreCriteria.add(criterionBuilder.equal("deleted_ind", Boolean.FALSE));

  return super.loadList(query, con);
}

@Override
public List<OutcomeDefinition> loadByCourseIdAndContentHandler(Id courseId, String contentHandler)
  throws KeyNotFoundException, PersistenceException
{
  // Passes a null connection to the three-argument overload, which builds and runs the join query.
  return loadByCourseIdAndContentHandler(courseId, contentHandler, null);
}
}
