/*
 * Loads a course's content handler settings with a hand-written join, since the handle each
 * setting carries is read from content_handlers. Both public loads build a LoadQuery: a null
 * handle returns every setting of the course, a non-null handle narrows it to that one. Rows are
 * unmarshalled through CourseContentHandlerDbMap.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.CourseContentHandler;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.navigation.CourseContentHandlersDbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Loads the content handler settings of courses from course_content_handlers, with the handle of
 * each content handler.
 */
public class CourseContentHandlersDbLoaderImpl extends NewBaseDbLoader<CourseContentHandler>
    implements CourseContentHandlersDbLoader
{
  @Override
  public List<CourseContentHandler> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    // The null handle drops the handle condition, so all of the course's settings come back
    // ordered by content handler key.
    return super.loadList(new LoadQuery(courseId, null), null);
  }

  @Override
  public CourseContentHandler loadByHandleAndCourseId(String handle, Id courseId)
      throws KeyNotFoundException, PersistenceException
  {
    // Same query with the handle condition added; loadObject yields one object.
    return super.loadObject(new LoadQuery(courseId, handle), null);
  }

  /** The settings of a course, of one handle when it is given. */
  private static class LoadQuery extends UnmarshallSelectQuery
  {
    private final Id _courseId;
    private final String _handle;

    LoadQuery(Id courseId, String handle)
    {
      _courseId = courseId;
      _handle = handle;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(CourseContentHandlerDbMap.MAP, "");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT cch.pk1, cch.crsmain_pk1, cch.content_handlers_pk1, cch.available_ind, ch.handle ");
      // Inner join: a setting whose content_handlers_pk1 matches no content_handlers row is not
      // returned.
      sql.append("FROM course_content_handlers cch JOIN content_handlers ch ON ch.pk1 = cch.content_handlers_pk1 ");
      sql.append("WHERE cch.crsmain_pk1 = ?");
      // The condition and its parameter must be added together. With handle "x" the query ends
      // WHERE cch.crsmain_pk1 = ? AND ch.handle = ?, with the course id at index 1 and "x" at
      // index 2; with null there is one parameter.
      if (_handle != null)
      {
        sql.append(" AND ch.handle = ?");
      }
      sql.append(" ORDER BY cch.content_handlers_pk1");
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _courseId);
      if (_handle != null)
      {
        stmt.setString(2, _handle);
      }
      return stmt;
    }
  }
}
