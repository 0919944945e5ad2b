package blackboard.platform.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds a value of one property as statement parameters, advancing the index past them.
 */
public interface Binder
{
  /**
   * Must advance the index past every parameter it sets, or every later value shifts by one.
   */
  void bind( PreparedStatement stmt, BindIndex index, Object value ) throws SQLException;
}
