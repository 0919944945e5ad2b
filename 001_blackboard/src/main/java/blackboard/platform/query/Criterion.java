package blackboard.platform.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One condition of a where clause. It writes its SQL with "?" for its values and binds them in
 * the same order.
 */
public interface Criterion
{
  /**
   * Each "?" written here must receive exactly one parameter from bind, in the same order.
   */
  String generateSql( Criteria criteria );

  void bind( PreparedStatement stmt, BindIndex index, Criteria criteria ) throws SQLException;
}
