package blackboard.platform.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A select used inside a condition of another query (IN, IS NULL).
 */
public interface Subquery
{
  /**
   * @return the SQL of the subquery, without surrounding parentheses
   */
  String generateSql( Criteria outer );

  /**
   * Binds its values at the position where its SQL sits in the outer statement.
   */
  void bind( PreparedStatement stmt, BindIndex index, Criteria outer ) throws SQLException;
}
