/*
 * Builds one day's e-mail digest for a user whose stored e-mail preference is digest. Setup
 * inserts a course, the user, and a user-level EMAIL_SETTING row of 'D'. The test adds an
 * available notification for the user through the discovery manager. It then calls
 * NotificationDigestTask.loadDigests with a start time one minute back and reads the user's
 * entries from the returned batch. It checks for a single digest entry, for this course, whose
 * message mentions the item's title.
 */
package blackboard.platform.nautilus.service.impl;

import static blackboard.platform.nautilus.service.impl.NautilusTestDb.sql;
import static blackboard.platform.nautilus.service.impl.NautilusTestDb.sqlLong;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.DigestInfo;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NotificationDigestBatch;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.test.PlatformTestSupport;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A user who takes notification e-mails as a digest gets the day's notifications summed up in one
 * e-mail body rendered from the digest template.
 */
class NotificationDigestTaskTest
{
  /**
   * Keys of the inserted course and user, plus the administrator account that creates the
   * notification.
   */
  private static Id _courseId;
  private static Id _studentId;
  private static Id _teacherId;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // Clears an aborted run's rows first, so the inserts and the single-row key lookups do not
    // meet duplicates.
    cleanUp();
    sql("INSERT INTO course_main (course_id, course_name, available_ind) VALUES ('h7piz-digest', 'Chemistry 201', 'Y')");
    sql("INSERT INTO users (user_id, firstname, lastname, email) VALUES ('h7piz-digester', 'Dana', 'Digest', 'dana@school.example')");
    _courseId = Id.generateId(Course.DATA_TYPE, (int) sqlLong("SELECT pk1 FROM course_main WHERE course_id = 'h7piz-digest'"));
    _studentId = Id.generateId(User.DATA_TYPE, (int) sqlLong("SELECT pk1 FROM users WHERE user_id = 'h7piz-digester'"));
    _teacherId = Id.generateId(User.DATA_TYPE, (int) sqlLong("SELECT pk1 FROM users WHERE user_id = 'administrator'"));
    // The user's key is looked up again and concatenated into the statement; the row with
    // attribute_value 'D' is what the test relies on to make loadDigests include this user.
    sql("INSERT INTO nautilus_general_setting (attribute, setting_level, users_pk1, attribute_value) VALUES ('EMAIL_SETTING', 'USER', "
        + sqlLong("SELECT pk1 FROM users WHERE user_id = 'h7piz-digester'") + ", 'D')");
  }

  @AfterAll
  static void cleanUp() throws Exception
  {
    sql("DELETE FROM notification_item WHERE source_id LIKE 'h7piz-%'");
    // The setting row is deleted before the user row because its subquery finds the user by
    // user_id, and would match nothing once that user is gone.
    sql("DELETE FROM nautilus_general_setting WHERE users_pk1 IN (SELECT pk1 FROM users WHERE user_id = 'h7piz-digester')");
    sql("DELETE FROM course_main WHERE course_id = 'h7piz-digest'");
    sql("DELETE FROM users WHERE user_id = 'h7piz-digester'");
  }

  @Test
  void digestSumsUpTheDaysNotifications() throws Exception
  {
    // One minute back puts the notification added just below inside the window.
    Calendar since = Calendar.getInstance();
    since.add(Calendar.MINUTE, -1);
    SourceId source = new SourceId((String) null, "h7piz-attempt", "GB", "GB_ATT_UPDATED");
    AvailableItem item = new AvailableItem(_courseId, "Titration lab", source, _teacherId, null, false);
    DiscoveryManagerFactory.getInstance().addAvailableNotification(item, null,
        NotificationActors.createUsers(Set.of(_studentId)), DiscoverableItem.RecipientDeletionPolicy.NONE);

    // Calls loadDigests directly instead of running the whole task.
    NotificationDigestBatch batch = new NotificationDigestTask().loadDigests(since);

    assertNotNull(batch);
    // getDigests maps user id to that user's list of DigestInfo entries; the student's id is the
    // key.
    List<DigestInfo> digests = batch.getDigests().get(_studentId);
    // One notification in one course gives exactly one entry.
    assertEquals(1, digests.size());
    assertEquals(_courseId, digests.get(0).getCourseId());
    // The message is the assertion message, so a failure shows the rendered body.
    assertTrue(digests.get(0).getMessage().contains("Titration lab"), digests.get(0).getMessage());
  }
}
