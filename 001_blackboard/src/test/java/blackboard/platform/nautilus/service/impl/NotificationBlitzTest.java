/*
 * Checks that an enrolment blitz catches up a member who joined a course after its notifications
 * were made. Setup inserts the course and a user who is not yet enrolled, and points the SMTP
 * registry settings at a local server. The test adds a notification whose only recipient is the
 * administrator, then enrols the user by a direct course_users insert, so the user has no
 * recipient row for it. processNotificationBlitz then runs with an ENROLLMENT config for that
 * course. The checks are a single mail to the user that names the course, one recipient row for
 * the user, and no notification_item row left with the task id as its uuid.
 */
package blackboard.platform.nautilus.service.impl;

import static blackboard.platform.nautilus.service.impl.NautilusTestDb.sql;
import static blackboard.platform.nautilus.service.impl.NautilusTestDb.sqlLong;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil.SystemInfoRegistryKey;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NautilusBlitzConfig;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManager;
import blackboard.stubs.smtp.LocalSmtpServer;
import blackboard.test.PlatformTestSupport;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An enrolment blitz gives a member who joined after a course's notifications were made those
 * notifications, sends the member one summary e-mail for the course, and clears the blitz's task id.
 */
class NotificationBlitzTest
{
  /**
   * Local SMTP server that receives the blitz's summary mail.
   */
  private static LocalSmtpServer _smtp;
  private static Id _courseId;
  private static Id _teacherId;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    _smtp = new LocalSmtpServer();
    // Clears rows from an aborted run first, so the inserts and the single-row key lookups do not
    // meet duplicates.
    cleanUp();
    sql("INSERT INTO course_main (course_id, course_name, available_ind) VALUES ('h11piz-blitz', 'Geology 110', 'Y')");
    sql("INSERT INTO users (user_id, firstname, lastname, email) VALUES ('h11piz-late', 'Lee', 'Late', 'lee@school.example')");
    _courseId = Id.generateId(Course.DATA_TYPE, (int) sqlLong("SELECT pk1 FROM course_main WHERE course_id = 'h11piz-blitz'"));
    _teacherId = Id.generateId(User.DATA_TYPE, (int) sqlLong("SELECT pk1 FROM users WHERE user_id = 'administrator'"));
    // The SMTP registry keys are set once for the class here, not inside the test.
    SystemRegistryUtil.setString(SystemInfoRegistryKey.smtpserver_hostname.name(), "127.0.0.1");
    SystemRegistryUtil.setString(SystemInfoRegistryKey.smtpserver_port.name(), String.valueOf(_smtp.getPort()));
    // A fresh nanoTime value makes this key differ from any value stored before.
    SystemRegistryUtil.setString("smtpserver_settings_updated_ts", String.valueOf(System.nanoTime()));
  }

  @AfterAll
  static void cleanUp() throws Exception
  {
    // Every notification source id in this class starts with h11piz-, so this pattern removes them
    // all.
    sql("DELETE FROM notification_item WHERE source_id LIKE 'h11piz-%'");
    sql("DELETE FROM course_main WHERE course_id = 'h11piz-blitz'");
    sql("DELETE FROM users WHERE user_id = 'h11piz-late'");
  }

  @AfterAll
  static void stopSmtp() throws Exception
  {
    _smtp.close();
  }

  @Test
  void enrolmentBlitzMailsTheNewMember() throws Exception
  {
    SourceId source = new SourceId((String) null, "h11piz-quiz", "GB", "GB_GRA_UPDATED");
    AvailableItem item = new AvailableItem(_courseId, "Rock samples quiz", source, _teacherId, null, false);
    // At this point only the administrator is a recipient; the late member can gain a recipient
    // row only through the blitz.
    DiscoveryManagerFactory.getInstance().addAvailableNotification(item, null,
        NotificationActors.createUsers(Set.of(_teacherId)), DiscoverableItem.RecipientDeletionPolicy.NONE);
    // the member joins after the notification was made
    sql("INSERT INTO course_users (users_pk1, crsmain_pk1, role) SELECT u.pk1, c.pk1, 'S' FROM users u, course_main c"
        + " WHERE u.user_id = 'h11piz-late' AND c.course_id = 'h11piz-blitz'");

    // The config names the course by its external id string, the blitz kind by the enum's name,
    // and a task id that the final query looks up.
    NautilusBlitzConfig config = new NautilusBlitzConfig();
    config.setAllCourseIds(_courseId.toExternalString());
    config.setBlitzDataType(InternalDiscoveryManager.BlitzDataType.ENROLLMENT.getName());
    config.setTaskId("h11piz-task");
    config.setCheckUserSettings(false);
    ((InternalDiscoveryManager) DiscoveryManagerFactory.getInstance()).processNotificationBlitz(config);

    // Starts empty so the loop below runs at least once.
    List<LocalSmtpServer.Received> mails = List.of();
    // Polls up to 100 times and sleeps 100 ms only while no mail for the member has arrived, so it
    // waits about ten seconds at most.
    for (int i = 0; i < 100 && mails.isEmpty(); i++)
    {
      // Filtering on the recipient ignores mail to the administrator and anything left over from
      // other tests.
      mails = _smtp.getMessages().stream().filter(m -> m.recipients.contains("lee@school.example"))
          .collect(Collectors.toList());
      if (mails.isEmpty())
      {
        Thread.sleep(100);
      }
    }
    // Exactly one: a second mail to the member, for the same course, would fail here.
    assertEquals(1, mails.size());
    assertTrue(mails.get(0).data.contains("Geology 110"), mails.get(0).data);
    // The join counts the member's recipient rows in any notification, so a count of one means the
    // blitz added just this notification for the member.
    assertEquals(1, sqlLong("SELECT count(*) FROM notification_item_recipient r JOIN users u ON u.pk1 = r.users_pk1"
                            + " WHERE u.user_id = 'h11piz-late'"));
    // Zero means no notification_item row still holds the task id as its uuid after the blitz
    // returns.
    assertEquals(0, sqlLong("SELECT count(*) FROM notification_item WHERE uuid = 'h11piz-task'"));
  }
}
