/*
 * Writes a range test on one property and binds its two bounds through that property's binder,
 * lower first, matching the order of the two placeholders.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Binder;
import blackboard.platform.query.Criteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * "column BETWEEN ? AND ?".
 */
public class BetweenExpression extends AliasedCriterion
{
  private final String _name;
  private final Object _lower;
  private final Object _upper;

  public BetweenExpression( String alias, String name, Object lower, Object upper )
  {
    super( alias, false );
    _name = name;
    _lower = lower;
    _upper = upper;
  }

  @Override
  public String generateSql( Criteria criteria )
  {
    // Only the first column of the property is used, and the comparison is never case-insensitive
    // because the constructor passes false.
    return criteria.getQueryContext().getColumns( getAlias(), _name )[0] + " BETWEEN ? AND ?";
  }

  @Override
  public void bind( PreparedStatement stmt, BindIndex index, Criteria criteria ) throws SQLException
  {
    // One binder serves both bounds, so they are marshalled the same way.
    Binder b = criteria.getQueryContext().getBinder( getAlias(), _name );
    b.bind( stmt, index, _lower );
    b.bind( stmt, index, _upper );
  }
}
