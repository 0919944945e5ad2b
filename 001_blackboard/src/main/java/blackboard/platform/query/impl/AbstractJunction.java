/*
 * Joins child conditions with one operator inside parentheses, and binds their values in the same
 * order the SQL lists them, so placeholders and bound values stay aligned. Subclasses only choose
 * the operator.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.Junction;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Conditions joined by one operator, written in parentheses. An empty junction is always true.
 */
public abstract class AbstractJunction implements Junction
{
  private final List<Criterion> _criteria = new ArrayList<>();
  private final String _op;

  protected AbstractJunction( String op, Criterion... criteria )
  {
    _op = op;
    if ( criteria != null )
    {
      _criteria.addAll( Arrays.asList( criteria ) );
    }
  }

  @Override
  public Junction add( Criterion criterion )
  {
    _criteria.add( criterion );
    return this;
  }

  @Override
  public boolean isEmpty()
  {
    return _criteria.isEmpty();
  }

  @Override
  public String generateSql( Criteria criteria )
  {
    if ( _criteria.isEmpty() )
    {
      // An empty junction writes a condition that always holds, so it can be combined or written
      // alone without producing empty parentheses.
      return "1 = 1";
    }
    StringBuilder sb = new StringBuilder( "(" );
    for ( int i = 0; i < _criteria.size(); i++ )
    {
      if ( i > 0 )
      {
        // With op "AND" and children "a = ?" and "b IS NULL", the result is "(a = ? AND b IS
        // NULL)".
        sb.append( ' ' ).append( _op ).append( ' ' );
      }
      sb.append( _criteria.get( i ).generateSql( criteria ) );
    }
    return sb.append( ')' ).toString();
  }

  @Override
  public void bind( PreparedStatement stmt, BindIndex index, Criteria criteria ) throws SQLException
  {
    for ( Criterion c : _criteria )
    {
      c.bind( stmt, index, criteria );
    }
  }
}
