/*
 * Exception thrown when a course merge hits enrollment errors; it carries the
 * FailedCrossListEnrollments result so callers can read each failure, under a fixed validation
 * message.
 */
package blackboard.data.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.FailedCrossListEnrollments;

public class FailedCrossListEnrollmentsException extends ValidationException
{
  public FailedCrossListEnrollmentsException(FailedCrossListEnrollments failedCrossListEnrollments)
  {
    super("Enrollment errors during course merge.");
    _failedCrossListEnrollments = failedCrossListEnrollments;
  }

  public FailedCrossListEnrollments getFailedCrossListEnrollments()
  {
    return _failedCrossListEnrollments;
  }

  private FailedCrossListEnrollments _failedCrossListEnrollments;
}
