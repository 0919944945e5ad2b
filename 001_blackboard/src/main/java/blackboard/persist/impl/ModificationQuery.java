package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base of the queries that change rows: the prepared statement is executed as an update and the
 * number of rows it changed is kept.
 */
public abstract class ModificationQuery extends Query
{
  /**
   * Stays 0 until the query has run.
   */
  private int _rowsAffected = 0;

  public ModificationQuery()
  {
  }

  @Override
  protected void doExecute( Connection con ) throws SQLException, PersistenceException
  {
    Statement stmt = getStatementHandle();
    // Only a PreparedStatement can run executeUpdate without SQL text, so any other statement is
    // refused.
    if ( !( stmt instanceof PreparedStatement ) )
    {
      throw new PersistenceException( "A modification query needs a prepared statement" );
    }
    // Each run overwrites the count of the one before.
    _rowsAffected = ( (PreparedStatement) stmt ).executeUpdate();
  }

  /**
   * @return the number of rows changed by the last run
   */
  public int getRowsAffected()
  {
    return _rowsAffected;
  }

  /**
   * Same as {@link #getRowsAffected()}.
   */
  public int getRowsModified()
  {
    return _rowsAffected;
  }
}
