/*
 * Collects the top-level conditions of a query and writes them joined by AND, passing itself as
 * the criteria so each condition can look up columns and binders in the shared query context.
 * Binding walks the conditions in the same order as generateSql, which keeps bound values aligned
 * with placeholders.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.QueryContext;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The conditions of a query joined by AND, built on the query's context.
 */
public class SimpleCriteria extends AbstractCriteria
{
  private final List<Criterion> _criteria = new ArrayList<>();

  public SimpleCriteria( QueryContext context )
  {
    super( context );
  }

  public SimpleCriteria( QueryContext context, String alias )
  {
    super( context, alias );
  }

  @Override
  public Criteria add( Criterion criterion )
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
  public String generateSql()
  {
    // With no conditions the result is an empty string, unlike an empty junction, which writes 1 =
    // 1.
    StringBuilder sb = new StringBuilder();
    for ( Criterion c : _criteria )
    {
      if ( sb.length() > 0 )
      {
        sb.append( " AND " );
      }
      sb.append( c.generateSql( this ) );
    }
    return sb.toString();
  }

  @Override
  public void bind( PreparedStatement stmt, BindIndex index ) throws SQLException
  {
    for ( Criterion c : _criteria )
    {
      c.bind( stmt, index, this );
    }
  }

  @Override
  public CriterionBuilder createBuilder( String... alias )
  {
    // A null or empty alias array selects no alias; when several aliases are given only the first
    // is used.
    return createBuilder( alias == null || alias.length == 0 ? null : alias[0] );
  }

  @Override
  protected CriterionBuilder createBuilder( String alias )
  {
    return new SimpleCriterionBuilder( alias );
  }
}
