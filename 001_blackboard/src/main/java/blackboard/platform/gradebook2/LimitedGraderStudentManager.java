package blackboard.platform.gradebook2;

import blackboard.db.Transaction;
import blackboard.persist.Id;

import java.util.List;

/**
 * Keeps the lists of students that limited graders may grade.
 */
public interface LimitedGraderStudentManager
{
  /**
   * Replaces the students the grader may grade.
   *
   * @param graderCourseUserId the limited grader's course membership
   * @param studentCourseUserIds the students' course memberships
   */
  @Transaction
  void updateStudentsForGrader(Id graderCourseUserId, List<Id> studentCourseUserIds);
}
