/*
 * Exercises the mail manager end to end against an in-process SMTP server. The setup points the
 * system registry's SMTP host and port at that server. Each test builds a message, sends it
 * directly or through the resend queue operation, and inspects what the server received. Because
 * the server is shared by all tests and keeps every message, tests compare counts against a
 * snapshot taken just before sending.
 */
package blackboard.platform.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil.SystemInfoRegistryKey;
import blackboard.platform.queue.data.QueueTask;
import blackboard.stubs.smtp.LocalSmtpServer;
import blackboard.test.PlatformTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BbMailManagerTest
{
  /**
   * Opened once in start and closed in stop, so its message list grows across all tests of the
   * class.
   */
  private static LocalSmtpServer _smtp;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    _smtp = new LocalSmtpServer();
    SystemRegistryUtil.setString(SystemInfoRegistryKey.smtpserver_hostname.name(), "127.0.0.1");
    SystemRegistryUtil.setString(SystemInfoRegistryKey.smtpserver_port.name(), String.valueOf(_smtp.getPort()));
    // Written after the host and port, giving the settings-updated key a new value for this run.
    SystemRegistryUtil.setString(BbMailManager.SMTP_SETTINGS_UPDATED_TS_KEY, String.valueOf(System.nanoTime()));
  }

  @AfterAll
  static void stop() throws Exception
  {
    _smtp.close();
  }

  @Test
  void sendDeliversToSmtpServer() throws Exception
  {
    BbMail mail = BbMailManagerFactory.getInstance().createMessage();
    mail.setFrom("teacher@school.example");
    // Two addresses in one comma-separated string; the test expects both to be delivered and both
    // to be recorded as sent.
    mail.setTo("student@school.example, parent@school.example");
    mail.setSubject("Field trip");
    mail.setBody("<p>Bring lunch.</p>");
    // Snapshot of the count, so the assertion checks for exactly one new message whatever earlier
    // tests sent.
    int before = _smtp.getMessages().size();

    BbMailManagerFactory.getInstance().send(mail);

    List<LocalSmtpServer.Received> received = _smtp.getMessages();
    assertEquals(before + 1, received.size());
    // The newest message is the last in the list.
    LocalSmtpServer.Received msg = received.get(received.size() - 1);
    assertTrue(msg.recipients.contains("student@school.example") && msg.recipients.contains("parent@school.example"));
    assertTrue(msg.data.contains("Field trip") && msg.data.contains("Bring lunch."));
    // One entry per address the mail went to, here the two from the To string.
    assertEquals(2, mail.getSentEmailsAddresses().size());
  }

  @Test
  void toAndBccTogetherStayWithinTheRecipientLimit() throws Exception
  {
    List<String> to = new ArrayList<>();
    List<String> bcc = new ArrayList<>();
    // 60 To plus 60 Bcc addresses make 120 recipients in one mail.
    for (int i = 0; i < 60; i++)
    {
      to.add("to" + i + "@school.example");
      bcc.add("bcc" + i + "@school.example");
    }
    BbMail mail = BbMailManagerFactory.getInstance().createMessage();
    mail.setFrom("teacher@school.example");
    mail.setTo(to);
    mail.setBcc(bcc);
    mail.setSubject("Newsletter");
    mail.setBody("News");
    int before = _smtp.getMessages().size();

    BbMailManagerFactory.getInstance().send(mail);

    // 120 recipients at the default limit of 100 per message go out in two messages
    List<LocalSmtpServer.Received> received = _smtp.getMessages();
    assertEquals(before + 2, received.size());
    for (LocalSmtpServer.Received msg : received.subList(before, received.size()))
    {
      // Only the cap of 100 per message is checked, not how the 120 recipients are split between
      // the two messages.
      assertTrue(msg.recipients.size() <= 100, "recipients: " + msg.recipients.size());
    }
  }

  @Test
  void resendOperationSendsQueuedMail() throws Exception
  {
    BbMail mail = BbMailManagerFactory.getInstance().createMessage();
    mail.setFrom("teacher@school.example");
    mail.setTo("late@school.example");
    mail.setSubject("Resent notice");
    mail.setBody("Second try");
    // The mail is wrapped in a queue task, and init must read it back from the task before execute
    // can send it.
    QueueTask task = EMailResendQueuedOperation.createQueuedTask(mail);
    EMailResendQueuedOperation op = new EMailResendQueuedOperation();
    op.init(task);

    String result = op.execute();

    // The result joins a category and a status key with a pipe.
    assertEquals("email|platform.queuetask.status.complete", result);
    // Takes the newest message, which assumes no other send happened in between.
    LocalSmtpServer.Received msg = _smtp.getMessages().get(_smtp.getMessages().size() - 1);
    assertTrue(msg.recipients.contains("late@school.example"));
    assertTrue(msg.data.contains("Resent notice"));
  }
}
