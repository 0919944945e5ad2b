/*
 * Checks a course's needs-grading queue for one student's attempt on an assignment column. Setup
 * makes a course, enrolls a student and adds a column with the assignment score provider. An
 * attempt is then created and marked as needing grading. A query by course and status must return
 * exactly that attempt, with the student's last name and the column title. Once a grade is
 * recorded, the same query returns nothing.
 */
package blackboard.platform.gradebook2.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradingQueueAttemptVO;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The grading queue: a student's submitted attempt on an assignment column is in the course's
 * needs-grading queue with the student's name, and leaves it once graded.
 */
class GradingQueueAttemptDAOTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void submittedAttemptIsQueuedUntilGraded() throws Exception
  {
    // The nanoTime suffix keeps course and user names unique across runs.
    String suffix = Long.toString( System.nanoTime() );
    Id courseId = GradebookTestData.course( "GQ-" + suffix, null );
    Id membershipId = GradebookTestData.student( courseId, GradebookTestData.user( "gqstudent-" + suffix, "Queued" ) );
    GradableItem item = new GradableItem();
    item.setCourseId( courseId );
    item.setTitle( "Essay" );
    item.setPointsBigDecimal( new BigDecimal( "10" ) );
    item.setScoreProviderHandle( "resource/x-bb-assignment" );
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( item );

    AttemptManager attempts = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck();
    AttemptDetail attempt = attempts.createAttempt( item.getId(), membershipId );
    // This moves the attempt into the NEEDS_GRADING status that the queue query filters on.
    attempts.setAttemptToNeedsGrading( attempt.getId(), "my essay", true );

    List<GradingQueueAttemptVO> queue = GradingQueueAttemptDAO.get()
        .getByCourseItemStatus( courseId, null, AttemptStatus.NEEDS_GRADING, true, false );
    assertEquals( 1, queue.size() );
    assertEquals( attempt.getId(), queue.get( 0 ).getAttemptId() );
    assertEquals( "Queued", queue.get( 0 ).getLastName() );
    assertEquals( "Essay", queue.get( 0 ).getItemName() );

    // Recording a score of 7 with display grade 7 takes the attempt out of NEEDS_GRADING, so the
    // repeated query counts zero.
    attempts.updateAttemptGrade( membershipId, item.getId(), attempt.getId(), new BigDecimal( "7" ), "7" );
    assertEquals( 0, GradingQueueAttemptDAO.get().getByCourseItemStatus( courseId, null, AttemptStatus.NEEDS_GRADING, true, false ).size() );
  }
}
