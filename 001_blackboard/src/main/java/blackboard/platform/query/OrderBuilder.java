package blackboard.platform.query;

/**
 * Builds orderings on the properties of one table alias.
 */
public interface OrderBuilder
{
  /**
   * Names are property names, resolved to columns under this builder's alias.
   */
  Order ascending( String name );

  Order descending( String name );
}
