/*
 * Stores a notification for a closed course straight through the internal store, bypassing the
 * discovery manager, with the administrator as its one recipient. It then runs
 * NotificationCleanupOperation on a task built by createTask for that course. The checks are that
 * the operation reports COMPLETE, returns a non-null result, and leaves the stored notification
 * gone.
 */
package blackboard.platform.nautilus.service.impl;

import static blackboard.platform.nautilus.service.impl.NautilusTestDb.sql;
import static blackboard.platform.nautilus.service.impl.NautilusTestDb.sqlLong;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemComposite;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.test.PlatformTestSupport;

import java.util.Calendar;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The clean-up operation removes the stored notifications of a closed course.
 */
class NotificationCleanupOperationTest
{
  /**
   * Key of the inserted closed course, and of the administrator account, which is both creator and
   * recipient.
   */
  private static Id _courseId;
  private static Id _userId;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // Clears leftovers from an aborted run so the insert and the single-row key lookup do not meet
    // a duplicate course_id.
    cleanUp();
    // is_closed_ind 'Y' makes this a closed course, the case the operation is expected to clean
    // up.
    sql("INSERT INTO course_main (course_id, course_name, is_closed_ind) VALUES ('h7piz-closed', 'Closed course', 'Y')");
    _courseId = Id.generateId(Course.DATA_TYPE, (int) sqlLong("SELECT pk1 FROM course_main WHERE course_id = 'h7piz-closed'"));
    _userId = Id.generateId(User.DATA_TYPE, (int) sqlLong("SELECT pk1 FROM users WHERE user_id = 'administrator'"));
  }

  @AfterAll
  static void cleanUp() throws Exception
  {
    // Also removes the stored notification if the test failed before the operation could delete
    // it.
    sql("DELETE FROM notification_item WHERE source_id LIKE 'h7piz-%'");
    sql("DELETE FROM course_main WHERE course_id = 'h7piz-closed'");
  }

  @Test
  void removesNotificationsOfClosedCourse() throws Exception
  {
    InternalNotificationStoreManager store = InternalNotificationStoreManagerFactory.getInstance();
    SourceId source = new SourceId((String) null, "h7piz-item", "GB", "GB_GRA_UPDATED");
    NotificationItem item = new NotificationItem(_courseId, "Essay", _userId, source, null, Calendar.getInstance(), false);
    // The constructor does not take a type; it is set to AVAILABLE before the item is stored.
    item.setType(NotificationItem.Type.AVAILABLE);
    NotificationItemComposite composite = new NotificationItemComposite(item, null,
        NotificationActors.createUsers(Set.of(_userId)), null);
    // addNotification stores the item and addPendingData is called after it; the following check
    // shows the pair leaves exactly one recipient row.
    store.addNotification(composite);
    store.addPendingData(composite);
    assertEquals(1, store.getNotificationRecipients(store.getNotification(source, false).getId()).size());

    NotificationCleanupOperation op = new NotificationCleanupOperation();
    // init must receive the task from createTask before execute is called; the task carries the
    // course id.
    op.init(NotificationCleanupOperation.createTask(_courseId));
    String result = op.execute();

    // getStatus is read after execute, which has by then set the final status.
    assertEquals(QueueTask.Status.COMPLETE, op.getStatus());
    assertNotNull(result);
    // With true, the lookup still returns null, so the item row is deleted and not just hidden.
    assertNull(store.getNotification(source, true));
  }
}
