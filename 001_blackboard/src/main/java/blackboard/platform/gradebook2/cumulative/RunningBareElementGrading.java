package blackboard.platform.gradebook2.cumulative;

/**
 * A grading that combines a list of bare child elements and can run in "running" mode, where
 * children that have no score yet are left out.
 */
public interface RunningBareElementGrading
{
  /**
   * @return true when children without a score are left out of the result
   */
  boolean isRunning();
}
