package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A row handler that says what type each row becomes.
 *
 * @param <T> the type of the rows' results
 */
public abstract class TypedRowHandler<T> implements RowHandler
{
  /**
   * Turns the current row into its result.
   */
  public abstract T handle( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException;

  /**
   * This is final, so subclasses supply only the typed handle.
   */
  @Override
  public final Object processRow( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException
  {
    return handle( query, rst );
  }
}
