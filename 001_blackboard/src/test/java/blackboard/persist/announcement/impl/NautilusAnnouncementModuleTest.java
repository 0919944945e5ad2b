/*
 * Checks announcement notifications end to end on the database. start calls cleanUp, so rows left
 * by an aborted run do not clash, then seeds a course, a student and the student's enrolment with
 * plain SQL; cleanUp runs again after all tests. One test saves a course announcement through the
 * manager, finds its notification by source id and counts the student's recipient row. It then
 * deletes the announcement and finds no notification. The other test checks the content
 * notification policy on an item and on a folder.
 */
package blackboard.persist.announcement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.persist.content.impl.ContentNotificationPolicy;
import blackboard.platform.announcement.service.AnnouncementManagerFactory;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Announcement notifications: a saved announcement of a course with the announcements tool on is
 * announced to the bound event handler, which adds its notification, and its delete removes it; the
 * content policy decides which content items notify.
 */
class NautilusAnnouncementModuleTest
{
  /**
   * Id of the seeded course, set in start and shared by both tests.
   */
  private static Id _courseId;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // Clears leftovers first, since the inserts use the fixed ids h16pd-course and h16pd-student.
    cleanUp();
    sql("INSERT INTO course_main (course_id, course_name, available_ind) VALUES ('h16pd-course', 'Chemistry', 'Y')");
    // The pk1 that the database gave the new course becomes a Course id.
    _courseId = Id.generateId(Course.DATA_TYPE, sqlLong("SELECT pk1 FROM course_main WHERE course_id = 'h16pd-course'"));
    sql("INSERT INTO users (user_id, firstname, lastname) VALUES ('h16pd-student', 'Sam', 'Student')");
    // Enrols the student with role S by joining the two seeded rows, so no pk1 is written by hand.
    sql("INSERT INTO course_users (crsmain_pk1, users_pk1, role) SELECT c.pk1, u.pk1, 'S' FROM course_main c, users u"
        + " WHERE c.course_id = 'h16pd-course' AND u.user_id = 'h16pd-student'");
  }

  @AfterAll
  static void cleanUp() throws Exception
  {
    // Deletes by the fixed course and user ids; with nothing seeded it deletes no rows and does
    // not fail.
    sql("DELETE FROM course_main WHERE course_id = 'h16pd-course'");
    sql("DELETE FROM users WHERE user_id = 'h16pd-student'");
  }

  @Test
  void savedAnnouncementNotifiesThroughItsEventHandlerAndDeleteClearsIt() throws Exception
  {
    Announcement a = new Announcement();
    a.setCourseId(_courseId);
    a.setTitle("Lab closed");
    a.setBody(new FormattedText("No lab this week", FormattedText.Type.PLAIN_TEXT));
    a.setType(Announcement.Type.COURSE);
    a.setIsPermanent(true);
    // the manager tells the bound handler (NautilusAnnouncementModule); the course's announcements
    // tool is on by default
    AnnouncementManagerFactory.getInstance().saveAnnouncement(a, null);
    // A notification is keyed by the announcement id, the module's source type and its available
    // event; the first part is passed as null.
    SourceId source = new SourceId(null, a.getId(), NautilusAnnouncementModule.ANNOUNCEMENT_SOURCE_TYPE,
        NautilusAnnouncementModule.ANNOUNCEMENT_AVAILABLE_EVENT);
    assertNotNull(DiscoveryManagerFactory.getInstance().getNotification(source));
    // the course's student holds the learners' notification entitlement, so is a recipient
    assertEquals(1, sqlLong("SELECT count(*) FROM notification_item_recipient r JOIN users u ON u.pk1 = r.users_pk1"
        + " WHERE u.user_id = 'h16pd-student'"));

    AnnouncementManagerFactory.getInstance().deleteAnnouncement(a.getId());
    // The same source id now finds nothing, so deleting the announcement removed its notification.
    assertNull(DiscoveryManagerFactory.getInstance().getNotification(source));
  }

  @Test
  void contentPolicySendsForItemsButNotFolders()
  {
    Content item = new Content();
    item.setCourseId(_courseId);
    item.setTitle("Reading");
    // A plain content item notifies.
    assertTrue(new ContentNotificationPolicy(null, item).shouldSendNotification());
    // The folder is a clone of the item, so it differs from the item only in its content handler.
    Content folder = (Content) item.clone();
    folder.setContentHandler(ContentHandlerInfo.Folder.getHandle());
    assertFalse(new ContentNotificationPolicy(null, folder).shouldSendNotification());
  }

  /**
   * Runs one update on a pooled connection and returns the connection in finally, even if the
   * statement fails.
   */
  private static void sql(String sql) throws Exception
  {
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      stmt.executeUpdate(sql);
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  /**
   * Reads the first column of the first row as an int, on a pooled connection that is released in
   * finally.
   */
  private static int sqlLong(String sql) throws Exception
  {
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql))
    {
      rs.next();
      return rs.getInt(1);
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }
}
