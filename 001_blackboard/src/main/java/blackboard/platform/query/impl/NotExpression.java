/*
 * Negates one condition by wrapping its SQL in NOT and parentheses, and hands binding straight to
 * it, since negation adds no placeholders.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * "NOT (condition)".
 */
public class NotExpression implements Criterion
{
  private final Criterion _criterion;

  public NotExpression( Criterion criterion )
  {
    _criterion = criterion;
  }

  @Override
  public String generateSql( Criteria criteria )
  {
    // The parentheses make the negation cover the whole inner condition, e.g. "NOT (a = ? AND b =
    // ?)".
    return "NOT (" + _criterion.generateSql( criteria ) + ")";
  }

  @Override
  public void bind( PreparedStatement stmt, BindIndex index, Criteria criteria ) throws SQLException
  {
    _criterion.bind( stmt, index, criteria );
  }
}
