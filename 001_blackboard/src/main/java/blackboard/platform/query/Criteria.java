package blackboard.platform.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The conditions of a query, joined by AND. A Criteria is also a CriterionBuilder for its default
 * table alias; {@link #createBuilder(String...)} gives builders for the other aliases of the query.
 */
public interface Criteria extends CriterionBuilder
{
  /**
   * Conditions resolve columns and binders through this context. generateSql and bind must visit
   * conditions in the same order so each value meets its "?".
   */
  QueryContext getQueryContext();

  /**
   * Adds a condition.
   *
   * @return this criteria, for chained calls
   */
  Criteria add( Criterion criterion );

  /**
   * @return true if no condition was added
   */
  boolean isEmpty();

  /**
   * @return the conditions as SQL joined by AND; "" when empty
   */
  String generateSql();

  /**
   * Binds the values of the conditions in order.
   */
  void bind( PreparedStatement stmt, BindIndex index ) throws SQLException;

  /**
   * @return a builder of conditions on the table of the alias (the default table when none)
   */
  CriterionBuilder createBuilder( String... alias );
}
