/*
 * Sets up a course by SQL, enrols the administrator in it and gives it a grading schema titled as
 * SCORE, then persists a gradable item whose link id is a handle unique to the run. A CollabObject
 * with that course and handle is graded through CollabGradeManager. The attempt then read back for
 * the same membership must carry the entered score and feedback.
 */
package blackboard.platform.collab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.math.BigDecimal;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A member's grade in a collaboration tool's column is written as a completed attempt with the
 * entered score and feedback, and read back as the member's attempt.
 */
class CollabGradeManagerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void gradeIsStoredAsTheMembersAttempt() throws Exception
  {
    // A per-run batch uid, also used to build the handle, so the item's link id is unique.
    String batch = "COLLAB-" + System.nanoTime();
    Id courseId;
    try (JdbcQueryHelper h = new JdbcQueryHelper("INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, ?, ?)", true))
    {
      h.setString(1, batch).setString(2, batch).setString(3, batch).executeUpdate();
      courseId = h.getGeneratedKey(Course.DATA_TYPE);
    }
    User admin = UserDbLoader.Default.getInstance().loadByUserName("administrator");
    // Enrols the administrator directly in course_users; the membership is loaded back because
    // grading takes the membership id, not the user id.
    new JdbcQueryHelper("INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'S')")
        .setId(1, courseId).setId(2, admin.getId()).executeUpdate();
    CourseMembership cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, admin.getId());
    // Gives the course a grading schema whose title is SCORE's, added before the item is
    // persisted.
    new JdbcQueryHelper("INSERT INTO gradebook_translator (crsmain_pk1, title, scale_type, user_defined) VALUES (?, ?, 'S', 'N')")
        .setId(1, courseId).setString(2, BaseGradingSchema.Type.SCORE.getTitle()).executeUpdate();

    String handle = "collab-" + batch;
    GradableItem item = new GradableItem();
    item.setCourseId(courseId);
    item.setTitle("Session participation");
    // The link id equals the handle given to the CollabObject below, and that match is how the
    // session reaches this column.
    item.setLinkId(handle);
    item.setPointsBigDecimal(new BigDecimal("10"));
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem(item);

    CollabObject session = new CollabObject(courseId, null, handle);
    CollabGradeManager manager = CollabGradeManagerFactory.getInstance();
    // The score arrives as the text "7.5", and reading it back as a BigDecimal shows that it was
    // stored as a number.
    manager.gradeAndLogGradeChange(session, cm.getId(), null, "7.5", new FormattedText("Good", FormattedText.Type.PLAIN_TEXT),
                                   null, Calendar.getInstance(), null);

    AttemptDetail attempt = manager.getAttempt(session, cm.getId(), null);
    // compareTo ignores scale, so a stored 7.50 still matches.
    assertEquals(0, new BigDecimal("7.5").compareTo(attempt.getScoreBigDecimal()));
    assertEquals("Good", attempt.getFeedBackToUser().getText());
  }
}
