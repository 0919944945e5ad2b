package blackboard.platform.gradebook2.performancecode;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.List;

/**
 * Manages the performance codes of courses.
 */
public interface PerformanceCodeManager
{
  /**
   * @throws KeyNotFoundException when no code has the id
   */
  PerformanceCode getPerformanceCode(Id id) throws BbSecurityException, KeyNotFoundException;

  /**
   * @return the codes found among the ids; ids with no code are skipped
   */
  List<PerformanceCode> getPerformanceCodes(Id... ids) throws BbSecurityException;

  /**
   * Every method declares BbSecurityException, reads included, so callers must handle a refused
   * access on any call.
   */
  List<PerformanceCode> getPerformanceCodesByCourseId(Id courseId) throws BbSecurityException;

  /**
   * Deletes the code and the calculated grades that refer to it.
   */
  void deletePerformanceCode(Id id) throws BbSecurityException, KeyNotFoundException;

  PerformanceCode updatePerformanceCode(PerformanceCode perfCode) throws BbSecurityException;

  /**
   * Stores a new code; a code that already has an id is refused.
   */
  PerformanceCode createPerformanceCode(PerformanceCode perfCode) throws BbSecurityException;
}
