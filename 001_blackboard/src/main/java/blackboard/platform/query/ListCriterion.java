package blackboard.platform.query;

/**
 * A condition on a list of values, such as IN.
 */
public interface ListCriterion extends Criterion
{
  /**
   * Adds a value to the list.
   */
  ListCriterion addValue( Object value );
}
