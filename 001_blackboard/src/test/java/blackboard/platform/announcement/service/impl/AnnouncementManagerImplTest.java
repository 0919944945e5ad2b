/*
 * Tests the announcement manager on one course with one enrolled student and a local SMTP server
 * that collects outgoing mail. start points the mail settings at that server and rewrites the
 * course, student and enrollment with plain SQL. It then reads their primary keys into ids shared
 * by both tests. announcement builds a permanent course announcement with an HTML body, created by
 * the context's current user. The tests check list order and positions, unread counts, deletion
 * and the e-mail sent to enrolled users.
 */
package blackboard.platform.announcement.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil.SystemInfoRegistryKey;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.platform.announcement.service.AnnouncementManager;
import blackboard.platform.announcement.service.AnnouncementManagerFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.stubs.smtp.LocalSmtpServer;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Course announcements through the announcement manager: saved, listed, dismissed (read) by a
 * student, e-mailed to the course, deleted.
 */
class AnnouncementManagerImplTest
{
  private static final String COURSE_ID = "h5pai-ann";
  private static final String STUDENT = "h5pai-ann-student";
  /**
   * Course and student ids read back after the inserts in start, shared by both tests.
   */
  private static Id _courseId;
  private static Id _studentId;
  /**
   * Listens on the port that the registry is given, and keeps every received message for the mail
   * test.
   */
  private static LocalSmtpServer _smtp;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    _smtp = new LocalSmtpServer();
    // Points outgoing mail at the local server's host and port.
    SystemRegistryUtil.setString(SystemInfoRegistryKey.smtpserver_hostname.name(), "127.0.0.1");
    SystemRegistryUtil.setString(SystemInfoRegistryKey.smtpserver_port.name(), String.valueOf(_smtp.getPort()));
    // the mail manager rereads its SMTP settings when this stamp changes
    SystemRegistryUtil.setString("smtpserver_settings_updated_ts", String.valueOf(System.nanoTime()));
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      // The old course and student are deleted first, so each run inserts them fresh under the
      // same ids.
      stmt.executeUpdate("DELETE FROM course_main WHERE course_id = '" + COURSE_ID + "'");
      stmt.executeUpdate("DELETE FROM users WHERE user_id = '" + STUDENT + "'");
      stmt.executeUpdate("INSERT INTO course_main (course_id, course_name) VALUES ('" + COURSE_ID + "', 'News')");
      stmt.executeUpdate("INSERT INTO users (user_id, firstname, lastname, email) VALUES ('" + STUDENT
                         + "', 'Sam', 'Student', 'sam@school.example')");
      // Enrolls the student as role S with availability Y by joining the two rows just inserted,
      // so the student counts toward unread counts and mail recipients.
      stmt.executeUpdate("INSERT INTO course_users (users_pk1, crsmain_pk1, role, available_ind) SELECT u.pk1, c.pk1, 'S', 'Y'"
                         + " FROM users u, course_main c WHERE u.user_id = '" + STUDENT + "' AND c.course_id = '"
                         + COURSE_ID + "'");
      try (ResultSet rs = stmt.executeQuery("SELECT c.pk1, u.pk1 FROM course_main c, users u WHERE c.course_id = '"
                                            + COURSE_ID + "' AND u.user_id = '" + STUDENT + "'"))
      {
        // Exactly one row is expected, because both ids were inserted just above.
        rs.next();
        _courseId = Id.generateId(Course.DATA_TYPE, rs.getLong(1));
        _studentId = Id.generateId(User.DATA_TYPE, rs.getLong(2));
      }
    }
    finally
    {
      // Hands the connection back to the manager even when a statement fails.
      cm.releaseConnection(con);
    }
  }

  @AfterAll
  static void stop() throws Exception
  {
    // Stops the local SMTP server once all tests are done.
    _smtp.close();
  }

  private static Announcement announcement(String title)
  {
    Announcement a = new Announcement();
    a.setType(Announcement.Type.COURSE);
    a.setCourseId(_courseId);
    // The creator is whatever user the current context holds after the platform starts.
    a.setCreatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());
    a.setTitle(title);
    a.setBody(new FormattedText("<p>" + title + " is on Friday.</p>", FormattedText.Type.HTML));
    a.setIsPermanent(true);
    return a;
  }

  @Test
  void savedAnnouncementIsListedReadAndDeleted() throws Exception
  {
    AnnouncementManager mgr = AnnouncementManagerFactory.getInstance();
    Announcement first = announcement("Field trip");
    mgr.saveAnnouncement(first, null);
    Announcement second = announcement("Quiz");
    mgr.saveAnnouncement(second, null);

    List<ExtendedAnnouncement> listed = mgr.getAnnouncementsListWithUnavailable(_courseId);
    assertEquals(2, listed.size());
    // a new announcement goes on top
    assertEquals("Quiz", listed.get(0).getAnnouncement().getTitle());
    // Quiz is first and Field trip second, at position 2.
    assertEquals(2, listed.get(1).getAnnouncement().getPosition());
    // The student has read neither of the two announcements yet.
    assertEquals(Integer.valueOf(2), mgr.getUnreadCounts(_studentId, _courseId));

    // Dismissing one announcement marks it read for the student, so the count drops from 2 to 1.
    mgr.dismissAnnouncement(first.getId(), _studentId);
    assertEquals(Integer.valueOf(1), mgr.getUnreadCounts(_studentId, _courseId));

    mgr.deleteAnnouncement(second.getId(), _courseId);
    listed = mgr.getAnnouncementsListWithUnavailable(_courseId);
    assertEquals(1, listed.size());
    assertEquals(1, listed.get(0).getAnnouncement().getPosition(), "the one behind the deleted one moves up");
  }

  @Test
  void announcementIsMailedToTheCourse() throws Exception
  {
    Announcement a = announcement("Snow day");
    AnnouncementManagerFactory.getInstance().saveAnnouncement(a, null);
    // Messages pile up across tests, so only the count added by this send is checked.
    int before = _smtp.getMessages().size();

    assertTrue(AnnouncementManagerFactory.getInstance().sendAnnouncementEmail(a, null));

    assertEquals(before + 1, _smtp.getMessages().size());
    // The new message is the first one after the earlier count.
    LocalSmtpServer.Received msg = _smtp.getMessages().get(before);
    assertTrue(msg.recipients.contains("sam@school.example"), msg.recipients.toString());
    assertTrue(msg.data.contains("Snow day"));
  }
}
