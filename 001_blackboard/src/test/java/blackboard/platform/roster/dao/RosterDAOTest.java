/*
 * The setup removes earlier test rows and inserts one course and three users. It enrolls all
 * three, with role P for Adams and S for the others, and marks only Cole's membership unavailable.
 * It then stores the course's pk1 in a static field for the test. The test loads the roster by
 * that pk and expects Adams, then Brown.
 */
package blackboard.platform.roster.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The roster lists a course's available members by last name, with their role and whether they
 * show their e-mail address; unavailable memberships are left out.
 */
public class RosterDAOTest
{
  /**
   * The field is set by the static setup and read by the test, so it has to be static.
   */
  private static long _coursePk1;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      // Rows with the fixed test ids are deleted first so that reruns start from the same three
      // users.
      stmt.executeUpdate("DELETE FROM course_main WHERE course_id = 'h8piz-roster'");
      stmt.executeUpdate("DELETE FROM users WHERE user_id LIKE 'h8piz-r-%'");
      stmt.executeUpdate("INSERT INTO course_main (course_id, course_name) VALUES ('h8piz-roster', 'Roster')");
      // The users are inserted in the order B, A, C, so the expected order A, B shows sorting by
      // last name rather than by insertion.
      stmt.executeUpdate("INSERT INTO users (user_id, firstname, lastname, email, show_email_ind) VALUES "
                         + "('h8piz-r-b', 'Bea', 'Brown', 'bea@example.edu', 'N'), "
                         + "('h8piz-r-a', 'Al', 'Adams', 'al@example.edu', 'Y'), "
                         + "('h8piz-r-c', 'Cy', 'Cole', 'cy@example.edu', 'Y')");
      // The CASE expressions give h8piz-r-a role P and the others S, and make only h8piz-r-c
      // unavailable.
      stmt.executeUpdate("INSERT INTO course_users (users_pk1, crsmain_pk1, role, available_ind) "
                         + "SELECT u.pk1, c.pk1, CASE u.user_id WHEN 'h8piz-r-a' THEN 'P' ELSE 'S' END, "
                         + "CASE u.user_id WHEN 'h8piz-r-c' THEN 'N' ELSE 'Y' END "
                         + "FROM users u, course_main c WHERE u.user_id LIKE 'h8piz-r-%' AND c.course_id = 'h8piz-roster'");
      // The generated pk1 is read back to build the course Id for the roster load.
      try (ResultSet rs = stmt.executeQuery("SELECT pk1 FROM course_main WHERE course_id = 'h8piz-roster'"))
      {
        rs.next();
        _coursePk1 = rs.getLong(1);
      }
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  @Test
  void listsAvailableMembersByLastName() throws Exception
  {
    List<RosterUser> roster = new RosterDAO().loadRoster(Id.generateId(Course.DATA_TYPE, _coursePk1));

    // Two members, not three, because Cole's membership is unavailable.
    assertEquals(2, roster.size());
    RosterUser adams = roster.get(0);
    assertEquals("Adams", adams.getUserLastName());
    assertEquals("h8piz-r-a", adams.getUserId());
    assertEquals("P", adams.getUserRole());
    assertTrue(adams.isShowEmail());
    // The user pk comes as an external id string such as "_123_1".
    assertTrue(adams.getUserPk1().matches("_\\d+_1"));
    assertEquals("Brown", roster.get(1).getUserLastName());
    // Brown was stored with show_email_ind 'N', so isShowEmail is false.
    assertFalse(roster.get(1).isShowEmail());
  }
}
