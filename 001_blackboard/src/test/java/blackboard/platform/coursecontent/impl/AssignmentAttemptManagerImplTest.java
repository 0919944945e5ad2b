/*
 * Builds what an assignment attempt needs: a course, the current context user as a student in it,
 * a score schema row, an assignment content item and a grade column tied to that content. The
 * attempt manager is then asked for the user's attempt on the column. The grade detail behind that
 * attempt is loaded and checked against the membership and the column.
 */
package blackboard.platform.coursecontent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentAttemptManager;
import blackboard.platform.coursecontent.AssignmentAttemptManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A student who has not submitted an assignment yet gets a new attempt on the student's grade in
 * the assignment's column, with nothing submitted.
 */
class AssignmentAttemptManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void firstAttemptOfAStudent() throws Exception
  {
    String batch = "ATT-" + System.nanoTime();
    Id courseId;
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, ?, ?)", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).executeUpdate();
      courseId = h.getGeneratedKey(Course.DATA_TYPE);
    }
    // The user is whoever the platform start placed in the context, so no user row is inserted.
    Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
    new JdbcQueryHelper("INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'S')")
        .setId(1, courseId).setId(2, userId).executeUpdate();
    CourseMembership cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, userId);
    // This is the course's score schema row, titled from the SCORE type and written before the
    // column is persisted.
    new JdbcQueryHelper("INSERT INTO gradebook_translator (crsmain_pk1, title, scale_type, user_defined) VALUES (?, ?, 'S', 'N')")
        .setId(1, courseId).setString(2, BaseGradingSchema.Type.SCORE.getTitle()).executeUpdate();
    Id contentId;
    // The content's generated key is kept to link the column to it and to load the content later.
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_contents (crsmain_pk1, title, cnthndlr_handle) "
                                                 + "VALUES (?, 'Essay', 'resource/x-bb-assignment')", true))
    {
      h.setId(1, courseId).executeUpdate();
      contentId = h.getGeneratedKey(Content.DATA_TYPE);
    }
    GradableItem column = new GradableItem();
    column.setCourseId(courseId);
    column.setTitle("Essay");
    // Setting the content Id ties the column to the assignment content that the attempt lookup
    // takes as its third argument.
    column.setCourseContentId(contentId);
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem(column);
    Content content = ContentDbLoader.Default.getInstance().loadById(contentId);

    AssignmentAttemptManager manager = AssignmentAttemptManagerFactory.getInstance();
    // Nothing has been submitted, so the returned attempt has no student submission, but it does
    // carry a grade Id.
    AttemptDetail attempt = manager.getAttemptDetailByUserId(userId, column.getId(), content);
    assertNull(attempt.getStudentSubmission());
    GradeDetail grade = GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().getGradeDetailById(attempt.getGradeId());
    // The membership and grade Ids are compared as external strings rather than as Id objects.
    assertEquals(cm.getId().toExternalString(), grade.getCourseUserId().toExternalString());
    assertEquals(column.getId(), grade.getGradableItemId());
    // With no submission, the latest submitted attempt for the grade is null.
    assertNull(manager.getLatestSubmittedAttemptByGradeDetail(grade));
  }
}
