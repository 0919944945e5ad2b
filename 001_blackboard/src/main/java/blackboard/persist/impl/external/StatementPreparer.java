package blackboard.persist.impl.external;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Extra binding for the statement of a named query, run after the query's named values are
 * bound; see {@link ExternalQueryHelper#createStatementPreparer(blackboard.platform.query.Criteria...)}.
 */
@FunctionalInterface
public interface StatementPreparer
{
  /**
   * The statement arrives with the query's named values already bound; bind any extra parameters
   * here.
   */
  void prepare( PreparedStatement stmt ) throws SQLException;
}
