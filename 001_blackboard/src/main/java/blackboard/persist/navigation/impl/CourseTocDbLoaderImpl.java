/*
 * Loads course table-of-contents entries (CourseToc) by id, content id, course id, internal
 * handle, label or entry-point flag. Most lookups build a SimpleSelectQuery on CourseTocDbMap with
 * one or two where clauses, then return a single object through loadObject or a list through
 * loadList. loadAvailableByCourseId works differently: it first refreshes grade-based availability
 * for the user's course membership. It then runs a named external query whose row handler adds
 * availability and emptiness flags from extra result columns. The overloads without a Connection
 * pass null.
 */
package blackboard.persist.navigation.impl;

import blackboard.base.BbList;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseToc;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Queries;
import blackboard.persist.content.avlrule.AvailabilityRuleCalculatedGradeHelper;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.TypedRowHandler;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.TypedExternalSelectQuery;
import blackboard.persist.navigation.CourseTocDbLoader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

public class CourseTocDbLoaderImpl extends NewBaseDbLoader<CourseToc> implements CourseTocDbLoader
{
  /**
   * Named query used only by loadAvailableByCourseId; it takes course_id and user_id and returns
   * content_available and content_empty besides the mapped columns.
   */
  private static final String GET_BY_COURSE_ID_QUERY = "coursetoc/coursetoc_db_specific/coursetoc.get_by_course_id";

  public final CourseToc loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public final CourseToc loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseTocDbMap.MAP);
    query.addWhere("id", id);

    return super.loadObject(query, con);
  }

  public final CourseToc loadByContentId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByContentId(id, null);
  }

  @Override
  public final CourseToc loadByContentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseTocDbMap.MAP);
    query.addWhere("ContentId", id);

    return super.loadObject(query, con);
  }

  public final BbList<CourseToc> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null);
  }

  @Override
  public final BbList<CourseToc> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseTocDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // Ordering by Position returns the entries in table-of-contents order.
    query.addOrderBy("Position");

    return super.loadList(query, con);
  }

  public final List<CourseToc> loadAvailableByCourseId(Id courseId, Id userId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    CourseMembership cm = null;
    // A user with no membership in the course makes the lookup throw KeyNotFoundException; it is
    // caught, the grade refresh is skipped and the select still runs for that user.
    try {
      // Available based on grade
      cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId);
      // Grades are refreshed before the select that reads availability, not after it.
      AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeeded(cm.getId(), courseId);
    } catch (KeyNotFoundException e) {
      cm = null;
    }

    TypedExternalSelectQuery<CourseToc> query = Queries.createSelect(GET_BY_COURSE_ID_QUERY, CourseTocDbMap.MAP);
    query.setValue("course_id", courseId);
    query.setValue("user_id", userId);
    // The row handler replaces the default mapping so each row can also fill the two derived
    // flags.
    query.setRowHandler(new TypedRowHandler<CourseToc>()
    {
      public CourseToc handle(SelectQuery query, ResultSet rst) throws java.sql.SQLException, PersistenceException
      {
        // The cast is needed because the unmarshaller is reached through ExternalSelectQuery, and
        // it builds the entry from the current row's mapped columns.
        CourseToc toc = (CourseToc) ((ExternalSelectQuery) query).getUnmarshaller().unmarshall();
        // Only the character 'Y' marks the content as available; any other value gives false.
        toc.setContentAvailable(DbUtil.getChar(rst, "content_available") == 'Y');
        // An entry counts as empty only when content_empty is 0, for example 0 gives true and 3
        // gives false.
        toc.setContentEmpty(DbUtil.getLong(rst, "content_empty") == 0);
        return toc;
      }
    });

    return super.loadList(query, con);
  }

  public List<CourseToc> loadByCourseIdAndInternalHandle(Id courseId, String internalHandle) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndInternalHandle(courseId, internalHandle, null);
  }

  public List<CourseToc> loadByCourseIdAndInternalHandle(Id courseId, String internalHandle, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseTocDbMap.MAP);
    query.addWhere("CourseId", courseId);
    // Both conditions must match; a list is returned because several entries of one course may
    // share an internal handle.
    query.addWhere("InternalHandle", internalHandle);
    return super.loadList(query, con);
  }

  public CourseToc loadByCourseIdAndLabel(Id courseId, String strLabel) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndLabel(courseId, strLabel, null);
  }

  public CourseToc loadByCourseIdAndLabel(Id courseId, String strLabel, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseTocDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("Label", strLabel);
    // loadObject expects the course and label pair to identify a single entry.
    return super.loadObject(query, con);
  }

  public CourseToc loadEntryPointByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadEntryPointByCourseId(courseId, null);
  }

  public CourseToc loadEntryPointByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CourseTocDbMap.MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("IsEntryPoint", Boolean.TRUE);
    // Entries flagged as entry points are ordered by Position before loadObject picks its result.
    query.addOrderBy("Position", true);
    return super.loadObject(query, con);
  }

}
