package blackboard.persist.impl.mapping.query;

import blackboard.persist.impl.Query;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Subquery;
import blackboard.platform.query.impl.SimpleCriteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A subquery selecting one property of a mapped table: "SELECT alias.column FROM table alias WHERE
 * criteria". Its criteria may refer to the aliases of the outer query.
 */
public class DbObjectMapSubquery implements Subquery
{
  private final Query _parent;
  private final DbObjectMap _map;
  private final String _alias;
  private final String _property;
  private final SimpleDbMappingQueryContext _context = new SimpleDbMappingQueryContext();
  private final Criteria _criteria;
  /**
   * Each entry is {join SQL, table, alias, joinProperty, mainProperty}; generateSql reads the
   * entries by these positions.
   */
  private final List<String[]> _joins = new ArrayList<>();
  private boolean _singleObject = false;

  /**
   * @param parent the query the subquery is used in
   * @param map the map of the subquery's table
   * @param alias the alias of the subquery's table
   * @param property the property the subquery selects
   */
  public DbObjectMapSubquery( Query parent, DbObjectMap map, String alias, String property )
  {
    _parent = parent;
    _map = map;
    _alias = alias;
    _property = property;
    // The subquery's own alias is registered first, so its criteria resolve properties against
    // map.
    _context.registerMap( alias, map );
    _criteria = new SimpleCriteria( _context, alias );
  }

  /**
   * @return the conditions of the subquery
   */
  public Criteria getCriteria()
  {
    return _criteria;
  }

  /**
   * Joins a table to the subquery: its joinProperty equals the mainProperty of the subquery's
   * table. The joined table's properties can then be used in the subquery's criteria.
   *
   * @param include ignored: a subquery selects only its one property
   */
  public DbObjectMapSubquery addJoin( SimpleJoinQuery.JoinType type, DbObjectMap map, String alias,
                                      String joinProperty, String mainProperty, boolean include )
  {
    _context.registerMap( alias, map );
    // Properties given without an alias then resolve against the subquery's own table, not the
    // joined one.
    _context.setDefaultAlias( _alias );
    _joins.add( new String[] { type.getSql(), map.getTableName(), alias, joinProperty, mainProperty } );
    return this;
  }

  /**
   * With a single object each value of the property is selected once (SELECT DISTINCT).
   */
  public void setSingleObject( boolean singleObject )
  {
    _singleObject = singleObject;
  }

  public Query getParent()
  {
    return _parent;
  }

  @Override
  public String generateSql( Criteria outer )
  {
    if ( outer != null )
    {
      // The outer context must be set before any column is resolved, so that criteria naming outer
      // aliases can be resolved.
      _context.setParent( outer.getQueryContext() );
    }
    // Only the first column of the property is selected; a property spanning two columns yields
    // just its first.
    String column = _context.getColumns( _alias, _property )[0];
    StringBuilder sql = new StringBuilder( _singleObject ? "SELECT DISTINCT " : "SELECT " ).append( column ).append( " FROM " ).append( _map.getTableName() )
        .append( ' ' ).append( _alias );
    for ( String[] j : _joins )
    {
      String[] joinCols = _context.getColumns( j[2], j[3] );
      String[] mainCols = _context.getColumns( _alias, j[4] );
      sql.append( ' ' ).append( j[0] ).append( ' ' ).append( j[1] ).append( ' ' ).append( j[2] ).append( " ON " );
      // Columns pair up by position and stop at the shorter list; two-column properties give "a =
      // b AND c = d".
      for ( int i = 0; i < joinCols.length && i < mainCols.length; i++ )
      {
        if ( i > 0 )
        {
          sql.append( " AND " );
        }
        sql.append( joinCols[i] ).append( " = " ).append( mainCols[i] );
      }
    }
    if ( !_criteria.isEmpty() )
    {
      // Joins add no parameters, so the criteria's parameters are the only ones bind has to set.
      sql.append( " WHERE " ).append( _criteria.generateSql() );
    }
    return sql.toString();
  }

  @Override
  public void bind( PreparedStatement stmt, BindIndex index, Criteria outer ) throws SQLException
  {
    if ( outer != null )
    {
      // Set again here so binding resolves the same outer aliases that generateSql did.
      _context.setParent( outer.getQueryContext() );
    }
    _criteria.bind( stmt, index );
  }
}
