package blackboard.platform.validation;

/**
 * Told of each constraint violation a validator finds, for example to collect them and throw.
 */
public interface ViolationListener
{
  /**
   * Called once per violation, in the order found.
   */
  void violationFound(ConstraintViolation violation);
}
