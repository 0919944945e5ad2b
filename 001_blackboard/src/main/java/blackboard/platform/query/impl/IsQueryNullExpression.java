/*
 * Tests that a subquery yields null by wrapping its SQL in parentheses, and binds the subquery's
 * own values at the point where its placeholders appear in the statement.
 */
package blackboard.platform.query.impl;

import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * "(subquery) IS NULL": the subquery selects nothing, or a null value.
 */
public class IsQueryNullExpression implements Criterion
{
  private final DbObjectMapSubquery _subquery;

  public IsQueryNullExpression( DbObjectMapSubquery subquery )
  {
    _subquery = subquery;
  }

  @Override
  public String generateSql( Criteria criteria )
  {
    // The parentheses make the subquery a single operand of IS NULL.
    return "(" + _subquery.generateSql( criteria ) + ") IS NULL";
  }

  @Override
  public void bind( PreparedStatement stmt, BindIndex index, Criteria criteria ) throws SQLException
  {
    _subquery.bind( stmt, index, criteria );
  }
}
