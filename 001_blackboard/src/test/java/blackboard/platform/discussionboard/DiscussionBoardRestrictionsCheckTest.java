/*
 * Tests the discussion restriction checks and the grade helper on fresh courses whose ultra_status
 * is set directly, 'U' for Ultra and 'C' for classic. Each forum is built as raw rows, a board,
 * then a forum on it, then one forum_registry entry, so that the key and value the checks read
 * come from that single setting. The grade helper tests build an unsaved GradableItem whose link
 * id is compared with the forum's FORUM_GRADE_HANDLE entry.
 */
package blackboard.platform.discussionboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.course.CourseGroupManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Discussion restrictions apply to Ultra courses only: there only a forum that allows grading has
 * a grade to remove, and a group without discussions may change; the grade helper finds a classic course's
 * graded forum through the forum registry.
 */
class DiscussionBoardRestrictionsCheckTest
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
   * Inserts a course with the given ultra_status and loads it back as a Course through its
   * generated key.
   */
  private static Course course(String ultraStatus) throws Exception
  {
    String batch = "DBR-" + System.nanoTime();
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name, ultra_status) VALUES (?, ?, ?, ?)", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).setString(4, ultraStatus).executeUpdate();
      return CourseDbLoader.Default.getInstance().loadById(h.getGeneratedKey(Course.DATA_TYPE));
    }
  }

  /** A forum on a board of the course, with one registry setting. */
  private static Id forum(Course course, String key, String value)
  {
    // Board of the course, which the forum needs as its parent.
    Id confId;
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO conference_main (crsmain_pk1, name) VALUES (?, 'board')", true))
    {
      h.setId(1, course.getId()).executeUpdate();
      confId = h.getGeneratedKey(Conference.DATA_TYPE);
    }
    Id forumId;
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO forum_main (confmain_pk1, name) VALUES (?, 'forum')", true))
    {
      h.setId(1, confId).executeUpdate();
      forumId = h.getGeneratedKey(Forum.DATA_TYPE);
    }
    // One registry row holds the key and value passed in.
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO forum_registry (forummain_pk1, registry_key, registry_value) VALUES (?, ?, ?)"))
    {
      h.setId(1, forumId).setString(2, key).setString(3, value).executeUpdate();
    }
    return forumId;
  }

  @Test
  void restrictionsApplyToUltraCourses() throws Exception
  {
    Course ultra = course("U");
    // On an Ultra course, a forum with grading allowed has a grade that may be removed.
    assertTrue(DiscussionBoardRestrictionsCheck.canRemoveGradeOnThread(ultra, forum(ultra, "ALLOW_FORUM_GRADING", "Y")));
    // With grading not allowed the answer must be false.
    assertFalse(DiscussionBoardRestrictionsCheck.canRemoveGradeOnThread(ultra, forum(ultra, "ALLOW_FORUM_GRADING", "N")));

    Course classic = course("C");
    // On a classic course the check must answer true.
    assertTrue(DiscussionBoardRestrictionsCheck.canRemoveGradeOnThread(classic, forum(classic, "ALLOW_FORUM_GRADING", "Y")));

    Group group = new Group();
    group.setCourseId(ultra.getId());
    group.setTitle("Team");
    CourseGroupManagerFactory.getInstance().persistGroup(group);
    // A new group in the Ultra course has no discussions, so it may be removed or changed.
    assertTrue(DiscussionBoardRestrictionsCheck.canRemoveOrModifyGroup(group.getId()));
  }

  @Test
  void gradeHelperFindsTheGradedForumOfAClassicCourse() throws Exception
  {
    Course classic = course("C");
    // The FORUM_GRADE_HANDLE value link-42 equals the item's link id, which is how the helper is
    // expected to reach this forum.
    Id forumId = forum(classic, "FORUM_GRADE_HANDLE", "link-42");
    GradableItem item = new GradableItem();
    item.setCourseId(classic.getId());
    item.setLinkId("link-42");
    // The discussion board score provider marks the item as a forum grade.
    item.setScoreProviderHandle(ScoreProvider.DISCUSSION_BOARD);
    assertEquals(forumId, DiscussionGradeHelper.loadGradedForum(item).getId());
  }

  @Test
  void gradeHelperFindsNoForumWithoutTheThreadOfAnUltraCourse() throws Exception
  {
    GradableItem item = new GradableItem();
    // No forum of this Ultra course carries the link id, so the helper must return null.
    item.setCourseId(course("U").getId());
    item.setLinkId("link-none");
    item.setScoreProviderHandle(ScoreProvider.DISCUSSION_BOARD);
    assertNull(DiscussionGradeHelper.loadGradedForum(item));
  }
}
