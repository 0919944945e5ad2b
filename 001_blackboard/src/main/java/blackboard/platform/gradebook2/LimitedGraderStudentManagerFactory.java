package blackboard.platform.gradebook2;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.impl.LimitedGraderStudentDAO;

import java.util.List;

/**
 * Hands out the limited grader student manager, wrapped in a transaction proxy so the students of a
 * grader are replaced in one transaction.
 */
public class LimitedGraderStudentManagerFactory
{
  private static final LimitedGraderStudentManager MANAGER =
      TransactionInterfaceFactory.getInstance(LimitedGraderStudentManager.class, new Impl());

  private LimitedGraderStudentManagerFactory()
  {
  }

  public static LimitedGraderStudentManager getInstance()
  {
    return MANAGER;
  }

  /**
   * Private, so callers reach it only through the transactional proxy.
   */
  private static final class Impl implements LimitedGraderStudentManager
  {
    @Override
    public void updateStudentsForGrader(Id graderCourseUserId, List<Id> studentCourseUserIds)
    {
      // A single DAO call; being all-or-nothing depends on the proxy's transaction around it.
      LimitedGraderStudentDAO.get().replaceStudentsForGrader(graderCourseUserId, studentCourseUserIds);
    }
  }
}
