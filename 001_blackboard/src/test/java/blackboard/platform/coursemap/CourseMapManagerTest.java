/*
 * Tests how the course map manager turns a course's menu into map items. Each test inserts a fresh
 * course, enrols the administrator with role 'P', writes course_toc rows directly, loads the
 * course and membership, and calls getItems with a null first argument. With the last argument
 * false the first test checks the top-level entries only, while the other two pass true and walk
 * into the children of a content-area entry. Because the manager keeps a map per course, a menu
 * row written after the first read shows up only after invalidateCache is called for that course.
 */
package blackboard.platform.coursemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import blackboard.data.content.Content;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.coursemap.MapItem;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The course map lists the course menu's entries in order, leaving out dividers, and shows a new
 * entry once the course's cached map is invalidated.
 */
class CourseMapManagerTest
{
  /**
   * Starts the platform once before the tests in this class.
   */
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Inserts an enabled menu entry with its guest, observer, entry-point and new-window flags set
   * to 'N'; url is null for the divider.
   */
  private static void toc(Id courseId, String label, String url, int position, String target)
  {
    new JdbcQueryHelper("INSERT INTO course_toc (crsmain_pk1, label, url, position, target_type, enabled_ind, entry_point_ind, "
                        + "allow_guest_ind, allow_observer_ind, launch_in_new_ind) VALUES (?, ?, ?, ?, ?, 'Y', 'N', 'N', 'N', 'N')")
        .setId(1, courseId).setString(2, label).setString(3, url).setInt(4, position).setString(5, target).executeUpdate();
  }

  @Test
  void menuEntriesBecomeMapItems() throws Exception
  {
    String batch = "MAP-" + System.nanoTime();
    Id courseId;
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, ?, ?)", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).executeUpdate();
      courseId = h.getGeneratedKey(Course.DATA_TYPE);
    }
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    // The membership loaded later is this 'P' row for the administrator, and getItems gets it as
    // the viewer's membership.
    new JdbcQueryHelper("INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'P')")
        .setId(1, courseId).setId(2, admin.getId()).executeUpdate();
    Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
    CourseMembership cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, admin.getId());
    // A URL entry at position 1 and a divider at position 2; only the first is expected to become
    // an item.
    toc(courseId, "Library", "https://library.example.org", 1, "URL");
    toc(courseId, "----", null, 2, "DIVIDER");

    CourseMapManager manager = CourseMapManagerFactory.getInstance();
    // One item, carrying the entry's label as title and its url as view URL.
    List<MapItem> items = manager.getItems(null, course, admin, cm, false);
    assertEquals(1, items.size());
    assertEquals("Library", items.get(0).getTitle());
    assertEquals("https://library.example.org", items.get(0).getViewUrl());

    // The new entry at position 3 is written after the map has already been read once.
    toc(courseId, "Syllabus site", "https://syllabus.example.org", 3, "URL");
    // The map must be invalidated before the new entry counts, giving 2 items: Library and
    // Syllabus site.
    manager.invalidateCache(courseId);
    assertEquals(2, manager.getItems(null, course, admin, cm, false).size());
  }

  @Test
  void wholeMapHoldsTheItemsOfAContentArea() throws Exception
  {
    String batch = "MAPALL-" + System.nanoTime();
    Id courseId;
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, ?, ?)", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).executeUpdate();
      courseId = h.getGeneratedKey(Course.DATA_TYPE);
    }
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    new JdbcQueryHelper("INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'P')")
        .setId(1, courseId).setId(2, admin.getId()).executeUpdate();
    // A folder content area persisted through the content persister so that its generated id can
    // be the essay's parent.
    Content area = new Content();
    area.setCourseId(courseId);
    area.setTitle("Materials");
    area.setIsFolder(true);
    area.setContentHandler(ContentHandlerInfo.Folder.getHandle());
    ContentDbPersister.Default.getInstance().persist(area);
    Content essay = new Content();
    essay.setCourseId(courseId);
    essay.setParentId(area.getId());
    essay.setTitle("Essay");
    essay.setContentHandler(ContentHandlerInfo.Item.getHandle());
    ContentDbPersister.Default.getInstance().persist(essay);
    // Links the menu entry to the area with target type CONTENT_LINK, leaving the indicator
    // columns out of the insert.
    new JdbcQueryHelper("INSERT INTO course_toc (crsmain_pk1, course_contents_pk1, label, position, target_type) VALUES (?, ?, 'Materials', 1, 'CONTENT_LINK')")
        .setId(1, courseId).setId(2, area.getId()).executeUpdate();
    Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
    CourseMembership cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, admin.getId());

    // With true the single Materials item must hold the essay as its only child.
    List<MapItem> items = CourseMapManagerFactory.getInstance().getItems(null, course, admin, cm, true);
    assertEquals(1, items.size());
    assertEquals(1, items.get(0).getChildren().size());
    assertEquals("Essay", items.get(0).getChildren().get(0).getTitle());
  }

  @Test
  void itemsDeepUnderADisabledEntryAreUnavailable() throws Exception
  {
    String batch = "MAPOFF-" + System.nanoTime();
    Id courseId;
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, ?, ?)", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).executeUpdate();
      courseId = h.getGeneratedKey(Course.DATA_TYPE);
    }
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    new JdbcQueryHelper("INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'P')")
        .setId(1, courseId).setId(2, admin.getId()).executeUpdate();
    // Builds a three-level tree, Materials, then Week 1, then Essay, to test availability two
    // levels below the menu entry.
    Content area = new Content();
    area.setCourseId(courseId);
    area.setTitle("Materials");
    area.setIsFolder(true);
    area.setContentHandler(ContentHandlerInfo.Folder.getHandle());
    ContentDbPersister.Default.getInstance().persist(area);
    Content week = new Content();
    week.setCourseId(courseId);
    week.setParentId(area.getId());
    week.setTitle("Week 1");
    week.setIsFolder(true);
    week.setContentHandler(ContentHandlerInfo.Folder.getHandle());
    ContentDbPersister.Default.getInstance().persist(week);
    Content essay = new Content();
    essay.setCourseId(courseId);
    essay.setParentId(week.getId());
    essay.setTitle("Essay");
    essay.setContentHandler(ContentHandlerInfo.Item.getHandle());
    ContentDbPersister.Default.getInstance().persist(essay);
    // This entry is written with enabled_ind 'N', unlike the rows from the toc helper.
    new JdbcQueryHelper("INSERT INTO course_toc (crsmain_pk1, course_contents_pk1, label, position, target_type, enabled_ind) VALUES (?, ?, 'Materials', 1, 'CONTENT_LINK', 'N')")
        .setId(1, courseId).setId(2, area.getId()).executeUpdate();
    Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
    CourseMembership cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, admin.getId());

    // The first item is Materials; its first child is Week 1, whose children hold the essay.
    MapItem week1 = CourseMapManagerFactory.getInstance().getItems(null, course, admin, cm, true).get(0).getChildren().get(0);
    assertEquals("Essay", week1.getChildren().get(0).getTitle());
    // The essay must be unavailable because the menu entry above it is disabled, even though it
    // sits two levels below that entry.
    assertFalse(week1.getChildren().get(0).isAvailable());
  }
}
