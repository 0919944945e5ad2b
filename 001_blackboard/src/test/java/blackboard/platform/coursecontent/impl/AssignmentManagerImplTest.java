/*
 * Prepares a course with a score schema row and an assignment category row. The assignment manager
 * then fills in an assignment's content values and column values. The content row is inserted by
 * SQL from the values the manager returned, and the column is persisted through the gradable item
 * manager. Each is then found from the other.
 */
package blackboard.platform.coursecontent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.coursecontent.AssignmentManager;
import blackboard.platform.coursecontent.AssignmentManagerFactory;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An assignment's Grade Center column is made with the course's score schema and assignment
 * category, and the assignment and its column are found from each other.
 */
class AssignmentManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void assignmentAndItsColumn() throws Exception
  {
    String batch = "ASG-" + System.nanoTime();
    Id courseId;
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, ?, ?)", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).executeUpdate();
      courseId = h.getGeneratedKey(Course.DATA_TYPE);
    }
    new JdbcQueryHelper("INSERT INTO gradebook_translator (crsmain_pk1, title, scale_type, user_defined) VALUES (?, ?, 'S', 'N')")
        .setId(1, courseId).setString(2, BaseGradingSchema.Type.SCORE.getTitle()).executeUpdate();
    new JdbcQueryHelper("INSERT INTO gradebook_type (crsmain_pk1, name) VALUES (?, 'Assignment.name')").setId(1, courseId).executeUpdate();

    AssignmentManager manager = AssignmentManagerFactory.getInstance();
    // The returned content is not saved; only its title and content handler are copied into the
    // row inserted below.
    Content draft = manager.setAssignmentContentValues("Essay 1", null, courseId);
    Id contentId;
    // available_ind is set to 'Y' on insert; isAssignmentAvailable at the end reads this content
    // row.
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_contents (crsmain_pk1, title, cnthndlr_handle, available_ind) VALUES (?, ?, ?, 'Y')", true))
    {
      h.setId(1, courseId).setString(2, draft.getTitle()).setString(3, draft.getContentHandler()).executeUpdate();
      contentId = h.getGeneratedKey(Content.DATA_TYPE);
    }

    GradableItem column = manager.setGradableItemValues("Essay 1", contentId, courseId);
    // A new assignment column allows a single attempt.
    assertEquals(1, column.getMaxAttempts());
    // Persisting gives the column the Id that getGradableItem is compared against.
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem(column);

    assertEquals(column.getId(), manager.getGradableItem(contentId).getId());
    // getContent works in the other direction, from the column to its content row.
    Content assignment = manager.getContent(column);
    assertEquals("Essay 1", assignment.getTitle());
    assertTrue(manager.isAssignmentAvailable(assignment));
  }
}
