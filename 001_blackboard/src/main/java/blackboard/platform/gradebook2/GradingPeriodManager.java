/*
 * Declares the operations on course grading periods: lookup by id or by course, creation, removal,
 * reordering, linking a period to gradable items, and a check that a period belongs to a course.
 * Every method declares BbSecurityException, so callers must handle a denied permission.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * Manages the grading periods of courses.
 */
public interface GradingPeriodManager
{
  GradingPeriod getGradingPeriod(Id gradingPointId) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;
  List<GradingPeriod> getGradingPeriods(Id courseId) throws BbSecurityException;
  void removeGradingPeriod(Id id) throws BbSecurityException;
  void updateGradingPeriodPosition(Id gradingPeriodId, int position) throws BbSecurityException;
  void associatePeriodToItems(GradingPeriod gp) throws BbSecurityException;
  void createGradingPeriod(GradingPeriod g, boolean associate) throws BbSecurityException;
  boolean validateGradingPeriodBelongsToCourse(Id periodId, Id courseId) throws BbSecurityException, PersistenceRuntimeException;
}
