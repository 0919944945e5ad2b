/*
 * Tests that a large text column holds a non-empty value, using only the property's first column;
 * the SQL has no placeholders, so the bind step does nothing.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;

import java.sql.PreparedStatement;

/**
 * A large text column that holds a value: not null and not empty.
 */
public class ClobIsNotNullExpression extends AliasedCriterion
{
  private final String _name;

  public ClobIsNotNullExpression( String alias, String name )
  {
    super( alias, false );
    _name = name;
  }

  @Override
  public String generateSql( Criteria criteria )
  {
    String col = criteria.getQueryContext().getColumns( getAlias(), _name )[0];
    // The parentheses keep both tests together when this condition is combined with OR.
    return "(" + col + " IS NOT NULL AND LENGTH(" + col + ") > 0)";
  }

  @Override
  public void bind( PreparedStatement stmt, BindIndex index, Criteria criteria )
  {
  }
}
