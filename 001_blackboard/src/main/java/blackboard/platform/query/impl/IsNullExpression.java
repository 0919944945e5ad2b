/*
 * Tests whether the columns of a property are null, or not null when negated, and binds nothing
 * because the SQL has no placeholders.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;

import java.sql.PreparedStatement;

/**
 * "column IS NULL", or IS NOT NULL when negated; every column of the property is tested.
 */
public class IsNullExpression extends AliasedCriterion
{
  private final String _name;
  private final boolean _not;

  public IsNullExpression( String alias, String name )
  {
    this( alias, name, false );
  }

  public IsNullExpression( String alias, String name, boolean not )
  {
    super( alias, false );
    _name = name;
    _not = not;
  }

  @Override
  public String generateSql( Criteria criteria )
  {
    StringBuilder sb = new StringBuilder();
    // For a property mapped to two columns c1 and c2 the result is "c1 IS NULL AND c2 IS NULL"; in
    // the negated form every column must be non-null.
    for ( String col : criteria.getQueryContext().getColumns( getAlias(), _name ) )
    {
      if ( sb.length() > 0 )
      {
        sb.append( " AND " );
      }
      sb.append( col ).append( _not ? " IS NOT NULL" : " IS NULL" );
    }
    return sb.toString();
  }

  @Override
  public void bind( PreparedStatement stmt, BindIndex index, Criteria criteria )
  {
  }
}
