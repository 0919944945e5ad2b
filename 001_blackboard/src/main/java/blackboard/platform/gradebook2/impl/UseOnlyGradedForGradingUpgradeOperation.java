/*
 * One-time, per-course upgrade step. It runs the stored procedure use_only_graded_attempts_upgr
 * for the course, then records the upgrade version, but only when the course has at least one
 * grade. The lock id is built from the course id, so the step is keyed to that single course.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.singleton.OneTimeSingletonOperation;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class UseOnlyGradedForGradingUpgradeOperation implements OneTimeSingletonOperation
{
  private Id _courseId;
  private int _version;

  public UseOnlyGradedForGradingUpgradeOperation(Id courseId, int version)
  {
    _courseId = courseId;
    _version = version;
  }

  public void execute()
      throws Exception
  {
    // only run this code if you have grades in the course.
    int count = GradeDAO.get().numGradesInCourse(_courseId);
    // With no grades, neither the procedure nor the version update runs, so the course's upgrade
    // version stays unchanged.
    if(count > 0)
    {
      PersistenceServiceFactory.getInstance().getDbPersistenceManager().runDbQuery
          (new UseOnlyGradedForGradingUpgradeProc(_courseId));
      // Recorded only after the procedure call returns without throwing.
      GradebookSettingsDAO.get().setUpgradeVersion(_courseId, _version);
    }
  }

  /**
   * Get ID associated with this single course.
   */
  public String getLockId()
  {
    return "GRADE_CENTER_UPGRADE" + _courseId.toExternalString();
  }

  /**
   * Wraps the stored procedure, whose single input parameter is the course primary key.
   */
  private static class UseOnlyGradedForGradingUpgradeProc extends StoredProcedureQuery
  {
    private Id _courseId;

    private UseOnlyGradedForGradingUpgradeProc(Id courseId)
    {
      super("use_only_graded_attempts_upgr");
      _courseId = courseId;
      addInputParameter("course_pk1");
    }

    @Override
    protected void marshallParams(CallableStatement stmt)
      throws SQLException, PersistenceException
    {
      // Bound at position 1, matching the one input parameter declared in the constructor.
      Bb5Util.setId(stmt, 1, _courseId);
    }
  }
}
