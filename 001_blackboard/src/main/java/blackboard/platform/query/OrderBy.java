package blackboard.platform.query;

/**
 * The ORDER BY clause of a query: orderings in the order they were added. An OrderBy is also an
 * OrderBuilder for the query's main table.
 */
public interface OrderBy extends OrderBuilder
{
  QueryContext getQueryContext();

  /**
   * Appends an ordering.
   */
  OrderBy add( Order order );

  /**
   * True when no ordering was added. generateSql then returns "", so ORDER BY has nothing to
   * follow.
   */
  boolean isEmpty();

  /**
   * @return the orderings as SQL, without the ORDER BY keywords; "" when empty
   */
  String generateSql();

  /**
   * @return a builder of orderings on the table of the alias (the main table when none)
   */
  OrderBuilder createBuilder( String... alias );
}
