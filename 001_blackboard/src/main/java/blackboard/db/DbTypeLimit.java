package blackboard.db;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.QueryParameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Vendor specific ways of limiting the rows a query returns.
 */
public interface DbTypeLimit
{
  /**
   * Rewrites a statement so that it returns at most the number of rows bound to the added
   * placeholder.
   *
   * @param sql the statement to limit
   * @param maxResults the intended limit (bound by the caller)
   * @return the rewritten statement
   */
  public MaxResultLimitedSql limitMaximumResults( String sql, int maxResults );

  /**
   * Prepares a statement that returns the rows {@code offset} to {@code offset + limit - 1} of the
   * given query, binding the query's parameters and the paging values.
   *
   * @param sql the query, ordered by the caller
   * @param params parameters of the query, bound in order
   * @param con the connection to prepare on
   * @param offset number of rows to skip
   * @param limit maximum number of rows to return
   * @return the prepared statement, ready to execute
   */
  public PreparedStatement prepareLimitStatement( String sql, List<QueryParameter> params, Connection con, int offset,
                                                  int limit )
    throws SQLException, PersistenceException;
}
