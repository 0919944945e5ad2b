package blackboard.persist.announcement.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.announcement.Announcement;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.persist.content.impl.ContentNotificationPolicy;
import blackboard.data.user.User;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Announcement notifications follow the course's announcements tool (off without a licence) and are
 * removed with the announcement; the content policy decides which content items notify.
 */
class NautilusAnnouncementModuleTest
{
  private static Id _courseId;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    cleanUp();
    sql("INSERT INTO course_main (course_id, course_name, available_ind) VALUES ('h16pd-course', 'Chemistry', 'Y')");
    _courseId = Id.generateId(Course.DATA_TYPE, sqlLong("SELECT pk1 FROM course_main WHERE course_id = 'h16pd-course'"));
  }

  @AfterAll
  static void cleanUp() throws Exception
  {
    sql("DELETE FROM course_main WHERE course_id = 'h16pd-course'");
  }

  @Test
  void announcementNotifiesOnlyWithTheToolLicensedAndRemovalClearsIt() throws Exception
  {
    Announcement a = new Announcement();
    a.setId(Id.generateId(Announcement.DATA_TYPE, 916001));
    a.setCourseId(_courseId);
    a.setTitle("Lab closed");
    a.setType(Announcement.Type.COURSE);
    SourceId source = new SourceId(null, a.getId(), NautilusAnnouncementModule.ANNOUNCEMENT_SOURCE_TYPE,
        NautilusAnnouncementModule.ANNOUNCEMENT_AVAILABLE_EVENT);
    // no licence ships, so the course's announcements tool is off and nothing is created
    NautilusAnnouncementModule.handleAnnouncementUpdateNotification(a);
    assertNull(DiscoveryManagerFactory.getInstance().getNotification(source));

    Id admin = Id.generateId(User.DATA_TYPE, sqlLong("SELECT pk1 FROM users WHERE user_id = 'administrator'"));
    DiscoveryManagerFactory.getInstance().addAvailableNotification(new AvailableItem(_courseId, "Lab closed", source, admin, null, false),
        null, NotificationActors.createUsers(Set.of(admin)), DiscoverableItem.RecipientDeletionPolicy.NONE);
    assertNotNull(DiscoveryManagerFactory.getInstance().getNotification(source));
    new NautilusAnnouncementModule().announcementRemoved(a.getId());
    assertNull(DiscoveryManagerFactory.getInstance().getNotification(source));
  }

  @Test
  void contentPolicySendsForItemsButNotFolders()
  {
    Content item = new Content();
    item.setCourseId(_courseId);
    item.setTitle("Reading");
    assertTrue(new ContentNotificationPolicy(null, item).shouldSendNotification());
    Content folder = (Content) item.clone();
    folder.setContentHandler(ContentHandlerInfo.Folder.getHandle());
    assertFalse(new ContentNotificationPolicy(null, folder).shouldSendNotification());
  }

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
