package blackboard.platform.query;

/**
 * Conditions joined by AND or OR.
 */
public interface Junction extends Criterion
{
  /**
   * Adds a condition to the junction.
   */
  Junction add( Criterion criterion );

  /**
   * @return true if the junction holds no condition
   */
  boolean isEmpty();
}
