/*
 * Runs one group attempt through its full lifecycle on a fresh course. The course row, its grading
 * schema and the group assignment content are inserted as raw rows, and the gradebook column and
 * the group are persisted through their managers. Creating the attempt needs all of this first, so
 * the assignment of the group to the content comes before any submission call. The test then
 * creates the attempt, finds it by group and content, and removes it.
 */
package blackboard.platform.coursecontent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.course.CourseGroupManagerFactory;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.coursecontent.GroupSubmissionManager;
import blackboard.platform.coursecontent.GroupSubmissionManagerFactory;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A group's attempt on a group assignment is created for the group's assignment and column, found
 * by group and assignment, and removed with its grades.
 */
class GroupSubmissionManagerImplTest
{
  /**
   * Starts the platform once before the test, since every factory used below needs it.
   */
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void groupAttemptLifecycle() throws Exception
  {
    // The nanoTime suffix keeps course_id and batch_uid distinct from earlier runs.
    String batch = "GS-" + System.nanoTime();
    Id courseId;
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, ?, ?)", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).executeUpdate();
      courseId = h.getGeneratedKey(Course.DATA_TYPE);
    }
    // Gives the course a score grading schema, titled from BaseGradingSchema.Type.SCORE, before
    // any column is persisted for it.
    new JdbcQueryHelper("INSERT INTO gradebook_translator (crsmain_pk1, title, scale_type, user_defined) VALUES (?, ?, 'S', 'N')")
        .setId(1, courseId).setString(2, BaseGradingSchema.Type.SCORE.getTitle()).executeUpdate();
    Id contentId;
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_contents (crsmain_pk1, title, cnthndlr_handle, is_group_content) "
                                                 + "VALUES (?, 'Group project', 'resource/x-bb-assignment', 'Y')", true))
    {
      h.setId(1, courseId).executeUpdate();
      contentId = h.getGeneratedKey(Content.DATA_TYPE);
    }
    // The column is tied to the content through setCourseContentId, and the attempt below is
    // expected to carry this column's id.
    GradableItem column = new GradableItem();
    column.setCourseId(courseId);
    column.setTitle("Group project");
    column.setCourseContentId(contentId);
    // Persisted through the manager variant that skips the security check.
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem(column);

    Group group = new Group();
    group.setCourseId(courseId);
    group.setTitle("Team A");
    CourseGroupManagerFactory.getInstance().persistGroup(group);
    Content content = ContentDbLoader.Default.getInstance().loadById(contentId);
    // The group is assigned to the content before the attempt is created for that pair.
    GroupAssignmentManagerFactory.getInstance().assignToGroups(content, Collections.singletonList(group.getId()));

    GroupSubmissionManager manager = GroupSubmissionManagerFactory.getInstance();
    // The submitting user is whoever the current context holds.
    Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
    // The second argument is null; the attempt's gradable item must be the column linked to the
    // content.
    GroupAttempt attempt = manager.createGroupAttempt(group.getId(), null, contentId, userId);
    assertEquals(column.getId(), attempt.getGradableItemId());

    // Looking up by group and content must return exactly the attempt just created.
    List<GroupAttempt> found = manager.getGroupAttempts(group.getId(), contentId);
    assertEquals(1, found.size());
    assertEquals(attempt.getId(), found.get(0).getId());

    // Removing the attempt together with its grades must leave no attempt for the pair.
    manager.removeGroupAttemptAndGrades(attempt.getId());
    assertTrue(manager.getGroupAttempts(group.getId(), contentId).isEmpty());
  }
}
