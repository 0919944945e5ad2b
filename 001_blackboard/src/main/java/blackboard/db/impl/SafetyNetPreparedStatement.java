package blackboard.db.impl;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.dbcp2.DelegatingPreparedStatement;

/**
 * A prepared statement of a {@link SafetyNetConnection}: running a change marks the connection as
 * having changes to commit (when auto-commit is off).
 */
public class SafetyNetPreparedStatement extends DelegatingPreparedStatement
{
  private final SafetyNetConnection _connection;

  public SafetyNetPreparedStatement( SafetyNetConnection connection, PreparedStatement statement )
  {
    super( connection, statement );
    _connection = connection;
  }

  /**
   * executeQuery() is not overridden, so plain queries do not mark the connection.
   */
  @Override
  public boolean execute() throws SQLException
  {
    // The connection is marked only after the call succeeds. A thrown exception leaves the mark
    // unchanged.
    boolean result = super.execute();
    _connection.setHasPendingCommit();
    return result;
  }

  @Override
  public int executeUpdate() throws SQLException
  {
    int result = super.executeUpdate();
    _connection.setHasPendingCommit();
    return result;
  }

  @Override
  public int[] executeBatch() throws SQLException
  {
    int[] result = super.executeBatch();
    _connection.setHasPendingCommit();
    return result;
  }
}
