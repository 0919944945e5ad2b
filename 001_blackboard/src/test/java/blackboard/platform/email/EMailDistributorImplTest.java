/*
 * Sets up a course, a student and administrator-level notification settings directly in the
 * database, saves an announcement, then hands a distribution message for it to the e-mail
 * distributor. The sql helper both runs setup statements and refreshes the course and student
 * keys. Its first call, with no statements, records the highest settings key, so teardown deletes
 * only rows added after that mark. The mail is sent off the test thread, so the test polls the
 * SMTP server until a message arrives.
 */
package blackboard.platform.email;

import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil.SystemInfoRegistryKey;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.platform.announcement.service.AnnouncementManagerFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.stubs.smtp.LocalSmtpServer;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A notification of a new announcement is e-mailed by the e-mail distributor, one message per
 * recipient, to the local SMTP server.
 */
class EMailDistributorImplTest
{
  /**
   * Natural keys of the test's course and student, used both to delete leftovers from earlier runs
   * and to look up their primary keys.
   */
  private static final String COURSE_ID = "h5pai-mail";
  private static final String STUDENT = "h5pai-mail-student";
  private static final String SENDER = "notices@school.example";
  /**
   * Filled by sql once both rows exist; null until then.
   */
  private static Id _courseId;
  private static Id _studentId;
  private static LocalSmtpServer _smtp;
  /** Settings rows above this key are the test's own. */
  private static long _settingsFrom = -1;

  /** Runs the statements, then reads the keys of the test's course and student. */
  private static void sql(String... statements) throws Exception
  {
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    // The connection comes from the connection manager and goes back to it in the finally block,
    // not through close.
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      for (String s : statements)
      {
        // Run in the order given, so the deletes come before the inserts and a rerun does not meet
        // the course or user of an earlier run.
        stmt.executeUpdate(s);
      }
      // The two lookups are joined without a condition, so a row comes back only when both the
      // course and the user exist.
      try (ResultSet rs = stmt.executeQuery("SELECT c.pk1, u.pk1 FROM course_main c, users u WHERE c.course_id = '"
                                            + COURSE_ID + "' AND u.user_id = '" + STUDENT + "'"))
      {
        // If either row is missing, the ids keep their previous values, which are null on the
        // first call.
        if (rs.next())
        {
          _courseId = Id.generateId(Course.DATA_TYPE, rs.getLong(1));
          _studentId = Id.generateId(User.DATA_TYPE, rs.getLong(2));
        }
      }
      // COALESCE gives 0 on an empty table, so the result is never null.
      try (ResultSet rs = stmt.executeQuery("SELECT COALESCE(MAX(pk1), 0) FROM nautilus_general_setting"))
      {
        rs.next();
        // The -1 sentinel lets only the first call set the mark. For example, if the table's
        // highest key is 41 before setup, the mark is 41 and teardown only considers rows above
        // 41.
        if (_settingsFrom < 0)
        {
          _settingsFrom = rs.getLong(1);
        }
      }
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    _smtp = new LocalSmtpServer();
    SystemRegistryUtil.setString(SystemInfoRegistryKey.smtpserver_hostname.name(), "127.0.0.1");
    SystemRegistryUtil.setString(SystemInfoRegistryKey.smtpserver_port.name(), String.valueOf(_smtp.getPort()));
    SystemRegistryUtil.setString(BbMailManager.SMTP_SETTINGS_UPDATED_TS_KEY, String.valueOf(System.nanoTime()));
    // Records the settings mark before any of the test's settings rows are inserted.
    sql();
    sql("DELETE FROM course_main WHERE course_id = '" + COURSE_ID + "'",
        "DELETE FROM users WHERE user_id = '" + STUDENT + "'",
        "INSERT INTO course_main (course_id, course_name) VALUES ('" + COURSE_ID + "', 'Mail course')",
        "INSERT INTO users (user_id, firstname, lastname, email) VALUES ('" + STUDENT + "', 'Mo', 'Mail', 'mo@school.example')",
        // the administrator's notification settings: individual e-mails, sent from the notices address
        "INSERT INTO nautilus_general_setting (attribute, setting_level, attribute_value, user_modifiable_ind)"
        + " VALUES ('EMAIL_SETTING', 'ADMIN', 'I', 'N'), ('EMAIL_ADDRESS', 'ADMIN', '" + SENDER + "', 'N')");
  }

  @AfterAll
  static void stop() throws Exception
  {
    // Restricted to rows above the mark, at ADMIN level, holding one of the two inserted values,
    // so settings that existed before the test stay in place.
    sql("DELETE FROM nautilus_general_setting WHERE pk1 > " + _settingsFrom
        + " AND setting_level = 'ADMIN' AND attribute_value IN ('I', '" + SENDER + "')");
    _smtp.close();
  }

  @Test
  void announcementNotificationIsMailedToEachRecipient() throws Exception
  {
    Announcement a = new Announcement();
    a.setType(Announcement.Type.COURSE);
    a.setCourseId(_courseId);
    a.setTitle("Lab closed");
    a.setBody(new FormattedText("<p>The lab is closed today.</p>", FormattedText.Type.HTML));
    a.setIsPermanent(true);
    // Saved first so the announcement has an id for the source identifier.
    AnnouncementManagerFactory.getInstance().saveAnnouncement(a, null);

    NotificationItem item = new NotificationItem();
    item.setCourseId(_courseId);
    item.setTitle(a.getTitle());
    // The notification's owner is whoever the current context's user is.
    item.setOwnerUserId(ContextManagerFactory.getInstance().getContext().getUserId());
    // Ties the notification to the course and the saved announcement, with the announcement's data
    // type name and the two codes as given.
    item.setSourceIdentifier(new SourceId(_courseId, a.getId(), Announcement.DATA_TYPE.getName(), "AN", "AN_AVAIL"));
    NotificationDistributionInfo info = new NotificationDistributionInfo(item);
    info.setCourseName("Mail course");
    info.setCourseIdentifier(COURSE_ID);
    // The test expects the placeholder in the subject to be replaced by the item's title, giving
    // New announcement: Lab closed.
    SimpleMessage message = new SimpleMessage("New announcement: @X@nautilus.title@X@", "The lab is closed today.");
    int before = _smtp.getMessages().size();

    // One distribution message addressed to a set holding only the student.
    new EMailDistributorImpl().postNotifications(
        List.of(new DistributionMessage(info, message, Collections.singleton(_studentId))));

    // sent on the mail manager's pool
    for (int i = 0; i < 100 && _smtp.getMessages().size() == before; i++)
    {
      // Up to 100 tries of 100 ms, so about ten seconds; if nothing arrives, the get below fails
      // with an index error.
      Thread.sleep(100);
    }
    LocalSmtpServer.Received msg = _smtp.getMessages().get(before);
    assertTrue(msg.recipients.contains("mo@school.example"), msg.recipients.toString());
    assertTrue(msg.data.contains("New announcement: Lab closed"), msg.data);
    // The sender address from the administrator settings must appear in the message data.
    assertTrue(msg.data.contains(SENDER));
  }
}
