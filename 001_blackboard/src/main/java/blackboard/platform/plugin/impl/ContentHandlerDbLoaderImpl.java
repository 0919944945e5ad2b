/*
 * Loads content handler records from the content_handlers table through the shared base loader. It
 * can load every row for a virtual installation, one row by handle or by linked content id, all
 * rows for a plugin, or the rows usable in a given course. Only loadAll and loadByHandle call
 * addContentHandlerTypes, which fetches type lists for all loaded handlers in one DAO call and
 * sets them on each handler. The course query is built by hand in a nested query class that
 * filters on an application bitmask and a per-course enable flag.
 */
package blackboard.platform.plugin.impl;

import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.plugin.ContentHandlerType;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ContentHandlerDbLoaderImpl extends NewBaseDbLoader<ContentHandler> implements ContentHandlerDbLoader
{
  /**
   * Static, so all loader instances share it; it is used only for the batched type lookup in
   * addContentHandlerTypes.
   */
  private static final ContentHandlerTypeDAO _contentHandlerTypeDao = new ContentHandlerTypeDAO();


  @Override
  public List<ContentHandler> loadAll(VirtualInstallation vi) throws PersistenceException
  {
    // The database comes from the given installation rather than from the loader itself, so the
    // connection is fetched and released here.
    BbDatabase db = BbDatabase.getInstance(vi);
    Connection conn = null;
    List<ContentHandler> list;
    try
    {
      conn = db.getConnectionManager().getConnection();
      SimpleSelectQuery ssq = new SimpleSelectQuery(ContentHandlerDbMap.MAP);
      list = super.loadList(ssq, conn);
      addContentHandlerTypes(list);
    }
    catch (Exception e)
    {
      // Any failure is wrapped with the method name as its message, including a failure in the
      // type lookup after the rows were read.
      throw new PersistenceException("ContentHandlerDbLoaderImpl.loadAll()", e);
    }
    finally
    {
      // Runs on every path, so releaseConnection is still called with null if getConnection threw.
      db.getConnectionManager().releaseConnection(conn);
    }
    return list;
  }

  @Override
  public final ContentHandler loadByHandle(String handle) throws PersistenceException
  {
    return loadByHandle(handle, null);
  }

  @Override
  public final ContentHandler loadByHandle(String handle, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ContentHandlerDbMap.MAP);
    query.addWhere("Handle", handle);
    ContentHandler result = super.loadObject(query, con);
    // The single result goes into a one-element list so that single loads use the same batched
    // type lookup as loadAll.
    addContentHandlerTypes(Collections.singletonList(result));
    return result;
  }

  @Override
  public List<ContentHandler> loadSystemAvailableByCourse(Course crs, Connection con) throws PersistenceException
  {
    LoadSystemEnabledQuery query = new LoadSystemEnabledQuery(crs);
    List<ContentHandler> handlers = super.loadList(query, con);
    // Placement availability is checked in Java after the SQL filter, so rows the query returns
    // can still be dropped here.
    return handlers.stream()
                   .filter(ContentHandler::isPlacementAvailable)
                   .collect(Collectors.toList());
  }

  /**
   * Load content handler type associations for each content handler in list
   */
  private void addContentHandlerTypes(List<ContentHandler> handlers)
  {
    // All ids are gathered first, so the types for every handler come from one DAO call instead of
    // one call per handler.
    List<Id> contentHandlerIds = new ArrayList<Id>();
    for (ContentHandler ch : handlers)
    {
      contentHandlerIds.add(ch.getId());
    }
    Map<Id, List<ContentHandlerType>> typeMap = _contentHandlerTypeDao.loadByContentHandlerIds(contentHandlerIds);
    for (ContentHandler ch : handlers)
    {
      // Map.get returns null for a handler id with no entry, so that handler gets null types
      // rather than an empty list.
      ch.setTypes(typeMap.get(ch.getId()));
    }
  }

  /**
   * Selects available handlers for one course, testing one bit chosen from the course's service
   * level, with the course id as the only bound parameter.
   */
  private static class LoadSystemEnabledQuery extends UnmarshallSelectQuery
  {
    private final int _mask;
    private final Course _crs;

    public LoadSystemEnabledQuery(Course crs)
    {
      _crs = crs;
      // Community courses test the value 4 in the application's enabled_mask, and all other
      // service levels test the value 2.
      if (crs.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
      {
        _mask = 4;
      }
      else
      {
        _mask = 2;
      }
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The alias "ch" must match the alias used in the column list in prepareStatement, or the
      // unmarshaller would read the wrong columns.
      return new DbBbObjectMapUnmarshaller(ContentHandlerDbMap.MAP, "ch");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ").append(ContentHandlerDbMap.MAP.getSelectColumnListSql("ch")).append(" FROM content_handlers ch ");

      // Left outer join is used because it matches and returns all rows from the 'content_handlers' table
      // (left-table) even if there are no matches in the 'application' table and in this case, return null
      // values from joined attributes in the 'application' table if there are no matching rows for the right
      // table
      sql.append("LEFT JOIN application a ON ch.application=a.application ");

      // Similarly, left outer join is used to match and to return all rows from the 'content_handlers' table even
      // if there are no matches in the 'course_application' table
      sql.append("LEFT JOIN course_application ca ON a.application=ca.application AND ca.crsmain_pk1=? ");

      sql.append("WHERE ch.available_ind='Y'");

      // Determine status depending on mask
      DbTypeFunctions functions = getBbDatabase().getType().getFunctions();
      sql.append(" AND ");
      // When no application row joins, enabled_mask is null and is read as 7, which has 1, 2 and 4
      // set, so the test passes. For example, enabled_mask 5 with _mask 2 gives 5 & 2 = 0, not 2,
      // and the handler is excluded; with _mask 4 it gives 4 and the handler is kept.
      sql.append(functions.bitAnd(functions.isNull().render("a.enabled_mask", "7"), String.valueOf(_mask)));
      sql.append(" = ").append(_mask);
      // A missing course_application row counts as 'Y', so a course with no row of its own sees
      // the handler as enabled.
      sql.append(" AND ").append(functions.isNull().render("ca.enable_ind", "'Y'")).append(" = 'Y' ");

      sql.append("ORDER BY ch.pk1");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // The only placeholder is the crsmain_pk1 condition in the second join.
      Bb5Util.setId(stmt, 1, _crs.getId());
      return stmt;
    }
  }

  @Override
  public ContentHandler loadByContentId(Id contentId) throws PersistenceException
  {
    return loadByContentId(contentId, null);
  }

  @Override
  public ContentHandler loadByContentId(Id contentId, Connection con) throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(ContentHandlerDbMap.MAP, "ch");
    // Inner join from the content's ContentHandler property to the handler's Handle, so content
    // whose handle matches no handler yields no row.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.BASE_MAP, "c", "ContentHandler", "Handle", false);
    query.setSingleObject(true);
    CriterionBuilder cb = query.getCriteria().createBuilder("c");
    query.getCriteria().add(cb.equal("id", contentId));

    return super.loadObject(query, con);
  }

  @Override
  public List<ContentHandler> loadByPluginId(Id pluginId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ContentHandlerDbMap.MAP);
    query.addWhere("PlugInId", pluginId);
    // Unlike loadAll and loadByHandle, this does not attach handler types.
    return super.loadList(query, null);
  }


}
