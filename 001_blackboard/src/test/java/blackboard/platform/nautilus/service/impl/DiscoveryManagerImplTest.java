/*
 * Runs the discovery manager end to end for one notification, against a course and a user with
 * both an e-mail address and a mobile number inserted straight into the default database. The SMTP
 * registry settings are pointed at a local server. The test then adds an available notification
 * for the user and reads its recipient row back through the internal store. It waits for the
 * background mail, checks the text message, and removes the item. All rows carry the h7piz-
 * prefix, so one clean-up method can clear them both before and after the class.
 */
package blackboard.platform.nautilus.service.impl;

import static blackboard.platform.nautilus.service.impl.NautilusTestDb.sql;
import static blackboard.platform.nautilus.service.impl.NautilusTestDb.sqlLong;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.registry.SystemRegistryUtil.SystemInfoRegistryKey;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.stubs.smtp.LocalSmtpServer;
import blackboard.test.PlatformTestSupport;
import standin.sms.SmsGatewayStandIn;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An available notification with its own settings is stored, handed at once to the e-mail and SMS
 * distributors for its receiver, and removed again.
 */
class DiscoveryManagerImplTest
{
  /**
   * Local SMTP server whose port is written into the registry, so every mail the distributor sends
   * during the test lands here.
   */
  private static LocalSmtpServer _smtp;
  /**
   * Listener on the gateway's default port that records each text message it receives.
   */
  private static SmsGatewayStandIn _sms;
  /**
   * Ids of the inserted course and user, read back by primary key in start.
   */
  private static Id _courseId;
  private static Id _studentId;
  /**
   * The existing administrator account acts as the notification's creator; it is never inserted or
   * deleted here.
   */
  private static Id _teacherId;

  /**
   * Order matters: the platform must be up before the database helpers or the registry can be
   * used.
   */
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    _smtp = new LocalSmtpServer();
    // the port of the shipped setting bbconfig.sms.gateway.url
    _sms = new SmsGatewayStandIn(SmsGatewayStandIn.DEFAULT_PORT);
    // Removes rows left by an aborted run, which would otherwise make the inserts or the
    // single-row key lookups below fail or pick the wrong row.
    cleanUp();
    sql("INSERT INTO course_main (course_id, course_name, available_ind) VALUES ('h7piz-course', 'Biology 101', 'Y')");
    sql("INSERT INTO users (user_id, firstname, lastname, email, m_phone) VALUES ('h7piz-student', 'Sam', 'Student',"
        + " 'sam@school.example', '+15550100')");
    // sqlLong returns the first column of the first row; the cast to int expects the key to fit in
    // an int.
    _courseId = Id.generateId(Course.DATA_TYPE, (int) sqlLong("SELECT pk1 FROM course_main WHERE course_id = 'h7piz-course'"));
    _studentId = Id.generateId(User.DATA_TYPE, (int) sqlLong("SELECT pk1 FROM users WHERE user_id = 'h7piz-student'"));
    _teacherId = Id.generateId(User.DATA_TYPE, (int) sqlLong("SELECT pk1 FROM users WHERE user_id = 'administrator'"));
  }

  @AfterAll
  static void cleanUp() throws Exception
  {
    sql("DELETE FROM notification_item WHERE source_id LIKE 'h7piz-%'");
    sql("DELETE FROM course_main WHERE course_id = 'h7piz-course'");
    sql("DELETE FROM users WHERE user_id = 'h7piz-student'");
  }

  @AfterAll
  static void stopSmtp() throws Exception
  {
    _smtp.close();
    _sms.close();
  }

  @Test
  void availableNotificationIsStoredSentAndRemoved() throws Exception
  {
    // The h7piz- prefix on the source id lets the clean-up LIKE pattern delete the stored item.
    SourceId source = new SourceId((String) null, "h7piz-grade", "GB", "GB_GRA_UPDATED");
    AvailableItem item = new AvailableItem(_courseId, "Lab report", source, _teacherId, null, false);
    item.setOverrideSettings(true);
    // Counting the mail already held lets the wait loop notice exactly one new message, even if
    // other tests have sent mail to the same server.
    int before = _smtp.getMessages().size();
    SystemRegistryUtil.setString(SystemInfoRegistryKey.smtpserver_hostname.name(), "127.0.0.1");
    SystemRegistryUtil.setString(SystemInfoRegistryKey.smtpserver_port.name(), String.valueOf(_smtp.getPort()));
    // A fresh nanoTime value makes this key differ from any value stored before.
    SystemRegistryUtil.setString("smtpserver_settings_updated_ts", String.valueOf(System.nanoTime()));

    DiscoveryManagerFactory.getInstance().addAvailableNotification(item, null,
        NotificationActors.createUsers(Set.of(_studentId)), DiscoverableItem.RecipientDeletionPolicy.NONE);

    InternalNotificationStoreManager store = InternalNotificationStoreManagerFactory.getInstance();
    NotificationItem stored = store.getNotification(source, false);
    List<NotificationItemRecipient> recipients = store.getNotificationRecipients(stored.getId());
    assertEquals(1, recipients.size());
    // NOTIFIED is already set when the add call returns, even though the mail itself may still be
    // on its way.
    assertEquals(NotificationItemRecipient.Status.NOTIFIED, recipients.get(0).getStatus());
    // the e-mail distributor sends in the background
    List<LocalSmtpServer.Received> mails = _smtp.getMessages();
    // Up to 100 polls 100 ms apart, so the test waits at most about ten seconds before the
    // assertion fails.
    for (int i = 0; i < 100 && mails.size() == before; i++)
    {
      Thread.sleep(100);
      mails = _smtp.getMessages();
    }
    assertEquals(before + 1, mails.size());
    // The newest message is taken to be the one sent for this notification.
    LocalSmtpServer.Received mail = mails.get(mails.size() - 1);
    assertTrue(mail.recipients.contains("sam@school.example"));
    // The whole mail text is the assertion message, so a failure shows what was actually sent.
    assertTrue(mail.data.contains("Lab report") && mail.data.contains("Biology 101"), mail.data);

    // and as a text message through the SMS gateway, to the student's mobile number
    List<SmsGatewayStandIn.Text> texts = _sms.getTexts();
    // No wait here: the test expects the text to have reached the gateway by the time the add call
    // returned.
    assertEquals(1, texts.size());
    assertEquals("+15550100", texts.get(0).to);
    assertTrue(texts.get(0).text.contains("Lab report") && texts.get(0).text.contains("Biology 101"), texts.get(0).text);

    DiscoveryManagerFactory.getInstance().removeItem(source);
    // After removeItem the lookup returns null instead of the stored item.
    assertNull(store.getNotification(source, true));
  }
}
