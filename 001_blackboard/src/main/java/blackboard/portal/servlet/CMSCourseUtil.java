package blackboard.portal.servlet;

import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Course and organization look-ups of the portal's course modules.
 */
public class CMSCourseUtil
{
  /** Enrollments of the user in organizations (service level 'C'). */
  private static final String COUNT_ORGS = "SELECT COUNT(*) FROM course_users cu"
      + " JOIN course_main cm ON cm.pk1 = cu.crsmain_pk1"
      + " WHERE cu.users_pk1 = ? AND cu.row_status = 0 AND cm.row_status = 0 AND cm.service_level = 'C'";

  /** Enrollments of the user in courses (any other service level). */
  private static final String COUNT_COURSES = "SELECT COUNT(*) FROM course_users cu"
      + " JOIN course_main cm ON cm.pk1 = cu.crsmain_pk1"
      + " WHERE cu.users_pk1 = ? AND cu.row_status = 0 AND cm.row_status = 0"
      + " AND (cm.service_level IS NULL OR cm.service_level <> 'C')";

  private CMSCourseUtil()
  {
  }

  /**
   * @param userId the user
   * @param serviceLevel COMMUNITY counts the user's organizations, any other level the user's courses
   * @return the number of active enrollments of the user in courses or organizations
   */
  public static int getCourseOrgCount(Id userId, Course.ServiceLevel serviceLevel) throws PersistenceException
  {
    // Only COMMUNITY (service level 'C') counts organizations. A null level and every other level
    // count courses, including rows whose service_level is NULL.
    String sql = Course.ServiceLevel.COMMUNITY.equals(serviceLevel) ? COUNT_ORGS : COUNT_COURSES;
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = null;
    try
    {
      // The connection is obtained inside try, so a ConnectionNotAvailableException becomes a
      // PersistenceException. con then stays null and finally releases nothing.
      con = cm.getConnection();
      try (PreparedStatement stmt = con.prepareStatement(sql))
      {
        Bb5Util.setId(stmt, 1, userId);
        try (ResultSet rs = stmt.executeQuery())
        {
          // COUNT(*) without GROUP BY always returns exactly one row, so the result of next() is
          // not checked.
          rs.next();
          return rs.getInt(1);
        }
      }
    }
    catch (SQLException | ConnectionNotAvailableException e)
    {
      throw new PersistenceException("Could not count the enrollments of " + userId.toExternalString(), e);
    }
    finally
    {
      if (con != null)
      {
        // The connection is handed back through the manager that lent it rather than closed.
        cm.releaseConnection(con);
      }
    }
  }
}
