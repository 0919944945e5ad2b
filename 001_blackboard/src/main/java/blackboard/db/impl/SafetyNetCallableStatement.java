/*
 * Wraps a callable statement so that each run through execute, executeUpdate, executeBatch or
 * executeQuery tells the owning SafetyNetConnection, by calling setHasPendingCommit, that it may
 * have left work to commit.
 */
package blackboard.db.impl;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbcp2.DelegatingCallableStatement;

/**
 * A callable statement of a {@link SafetyNetConnection}: running a procedure marks the connection
 * as having changes to commit (when auto-commit is off).
 */
public class SafetyNetCallableStatement extends DelegatingCallableStatement
{
  private final SafetyNetConnection _connection;

  public SafetyNetCallableStatement( SafetyNetConnection connection, CallableStatement statement )
  {
    super( connection, statement );
    _connection = connection;
  }

  @Override
  public boolean execute() throws SQLException
  {
    boolean result = super.execute();
    // The mark comes after the delegate call, so a run that throws leaves the connection unmarked.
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

  @Override
  public ResultSet executeQuery() throws SQLException
  {
    ResultSet result = super.executeQuery();
    // Queries are marked too, since a called procedure can change data while returning rows.
    _connection.setHasPendingCommit();
    return result;
  }
}
