package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.impl.SimpleCriteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A SimpleSelectQuery on a main table joined with other mapped tables. Each join relates a
 * property of the joined table to a property of the main table (or of an earlier join) and may
 * carry conditions of its own in its ON clause. The columns of a join are selected when it is
 * included; unless the query is set to a single object, the objects of included joins are read
 * from each row and passed with the main object to {@link #transformRow(List)} (not when the caller
 * set its own main unmarshaller, which then reads the joined objects itself).
 */
public class SimpleJoinQuery extends SimpleSelectQuery
{
  /**
   * The kinds of join.
   */
  public enum JoinType
  {
    Inner( "INNER JOIN" ), LeftOuter( "LEFT OUTER JOIN" ), RightOuter( "RIGHT OUTER JOIN" );

    private final String _sql;

    JoinType( String sql )
    {
      _sql = sql;
    }

    public String getSql()
    {
      return _sql;
    }
  }

  /**
   * One joined table.
   */
  public class Join
  {
    private final JoinType _type;
    private final DbObjectMap _map;
    private final String _alias;
    private final String _joinProperty;
    private final String _otherAlias;
    private final String _otherProperty;
    private final boolean _include;
    private final Criteria _criteria;

    Join( JoinType type, DbObjectMap map, String alias, String joinProperty, String otherAlias, String otherProperty,
          boolean include )
    {
      _type = type;
      _map = map;
      _alias = alias;
      _joinProperty = joinProperty;
      _otherAlias = otherAlias;
      _otherProperty = otherProperty;
      _include = include;
      // The join's criteria default to the join alias, so property names in ON conditions resolve
      // against the joined table.
      _criteria = new SimpleCriteria( getQueryContext(), alias );
    }

    /**
     * @return the conditions of the join's ON clause, on the joined table by default
     */
    public Criteria getCriteria()
    {
      return _criteria;
    }

    public DbObjectMap getMap()
    {
      return _map;
    }

    public String getAlias()
    {
      return _alias;
    }

    public JoinType getType()
    {
      return _type;
    }

    public boolean isIncluded()
    {
      return _include;
    }

    String generateSql()
    {
      // For example: " INNER JOIN t2 b ON b.c1 = a.c1 AND <join criteria>".
      StringBuilder sb = new StringBuilder( " " ).append( _type.getSql() ).append( ' ' ).append( _map.getTableName() )
          .append( ' ' ).append( _alias ).append( " ON " );
      List<String> conditions = new ArrayList<>();
      if ( _joinProperty != null )
      {
        String[] joinCols = getQueryContext().getColumns( _alias, _joinProperty );
        String[] otherCols = getQueryContext().getColumns( _otherAlias, _otherProperty );
        // A property may map to several columns, which are paired by position; if the two counts
        // differ, the extra columns get no condition.
        for ( int i = 0; i < joinCols.length && i < otherCols.length; i++ )
        {
          conditions.add( joinCols[i] + " = " + otherCols[i] );
        }
      }
      if ( !_criteria.isEmpty() )
      {
        // bindJoinClause binds these values join by join in the same order, so the order of the
        // SQL and of the binding must stay in step.
        conditions.add( _criteria.generateSql() );
      }
      if ( conditions.isEmpty() )
      {
        // "1 = 1" keeps the ON clause valid when the join has neither a property pair nor
        // criteria.
        conditions.add( "1 = 1" );
      }
      return sb.append( String.join( " AND ", conditions ) ).toString();
    }
  }

  private final List<Join> _joins = new ArrayList<>();
  private boolean _singleObject = false;

  public SimpleJoinQuery( DbObjectMap map, String strTableAlias )
  {
    super( map, strTableAlias );
  }

  /**
   * With a single object, only the main object is read from each row even when joins are included.
   */
  public void setSingleObject( boolean singleObject )
  {
    _singleObject = singleObject;
  }

  public boolean isSingleObject()
  {
    return _singleObject;
  }

  /**
   * Joins a table whose joinProperty equals the mainProperty of the main table.
   */
  public Join addJoin( JoinType type, DbObjectMap map, String alias, String joinProperty, String mainProperty,
                       boolean include )
  {
    // The main table's alias is the other side of the join.
    return addJoin( type, map, alias, joinProperty, _strTableAlias, mainProperty, include );
  }

  /**
   * Joins a table whose joinProperty equals the otherProperty of the table under otherAlias.
   */
  public Join addJoin( JoinType type, DbObjectMap map, String alias, String joinProperty, String otherAlias,
                       String otherProperty, boolean include )
  {
    getQueryContext().registerMap( alias, map );
    // Reset on every join so that unqualified properties in the query's criteria keep resolving
    // against the main table.
    getQueryContext().setDefaultAlias( _strTableAlias );
    Join join = new Join( type, map, alias, joinProperty, otherAlias, otherProperty, include );
    _joins.add( join );
    return join;
  }

  /**
   * Joins a table on the conditions of the returned join's criteria only.
   */
  public Join addJoin( JoinType type, DbObjectMap map, String alias, boolean include )
  {
    return addJoin( type, map, alias, null, null, null, include );
  }

  public List<Join> getJoins()
  {
    return _joins;
  }

  @Override
  protected String getSelectColumns( BbDatabase database )
  {
    StringBuilder sb = new StringBuilder( super.getSelectColumns( database ) );
    for ( Join j : _joins )
    {
      if ( j._include )
      {
        String cols = j._map.getSelectColumnListSql( j._alias, database );
        // A map without selectable columns adds nothing, so no empty ", " is left in the select
        // list.
        if ( !cols.isEmpty() )
        {
          sb.append( ", " ).append( cols );
        }
      }
    }
    return sb.toString();
  }

  @Override
  protected String getJoinClause( BbDatabase database )
  {
    StringBuilder sb = new StringBuilder();
    for ( Join j : _joins )
    {
      sb.append( j.generateSql() );
    }
    return sb.toString();
  }

  @Override
  protected void bindJoinClause( PreparedStatement stmt, BindIndex index ) throws SQLException
  {
    for ( Join j : _joins )
    {
      if ( !j._criteria.isEmpty() )
      {
        // Joins without conditions bind nothing and do not move the index.
        j._criteria.bind( stmt, index );
      }
    }
  }

  @Override
  protected java.sql.Statement prepareStatement( java.sql.Connection con ) throws SQLException
  {
    return prepareSelectStatement( con );
  }

  /**
   * Unless the query reads single objects, the default unmarshaller reads a whole row: a list of
   * the main object followed by the object of each included join.
   */
  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    DbUnmarshaller main = super.createUnmarshaller();
    // In single-object mode, joins still shape the FROM clause but only the main object is read.
    if ( _singleObject )
    {
      return main;
    }
    List<DbUnmarshaller> row = new ArrayList<>();
    row.add( main );
    for ( Join j : _joins )
    {
      if ( j._include )
      {
        // The main object comes first, then included joins in the order they were added;
        // transformRow relies on this order.
        row.add( j._map.getUnmarshaller( j._alias ) );
      }
    }
    return new RowUnmarshaller( row );
  }

  @Override
  protected void processResults() throws SQLException, blackboard.persist.PersistenceException
  {
    // Reset on every run so the unmarshaller is bound to the new result set on its first row.
    _rowInitialized = false;
    super.processResults();
  }

  /**
   * A row read as a list (see {@link #createUnmarshaller()}) goes through {@link #transformRow(List)}
   * when the query has included joins or a row transformer; without them the row's result is its
   * main object. An unmarshaller that a subclass or caller puts in place of the default one gives
   * the row's result itself.
   */
  @Override
  protected void processRow( java.sql.ResultSet rst ) throws SQLException, blackboard.persist.PersistenceException
  {
    // These cases bypass the row list and read through the superclass.
    if ( _singleObject || getRowHandler() != null || isUnmarshallerSet() )
    {
      super.processRow( rst );
      return;
    }
    DbUnmarshaller um = getUnmarshaller();
    if ( !_rowInitialized )
    {
      // Bound once per run, not once per row.
      um.init( getContainer(), rst );
      _rowInitialized = true;
    }
    Object read = um.unmarshall();
    Object result;
    if ( read instanceof RowList )
    {
      List<Object> objects = (RowList) read;
      // Without included joins or a transformer, the list holds only the main object, which
      // becomes the result. With one included join, the list holds two objects and always goes
      // through transformRow.
      result = ( objects.size() > 1 || getRowTransformer() != null ) ? transformRow( objects ) : objects.get( 0 );
    }
    else
    {
      result = read;
    }
    // A null result, for instance from transformRow, adds nothing, so there can be fewer results
    // than rows.
    if ( result != null )
    {
      addResult( result );
    }
  }

  private boolean _rowInitialized = false;

  /** The objects read from one row, main object first. */
  private static final class RowList extends ArrayList<Object>
  {
    private static final long serialVersionUID = 1L;
  }

  /** Reads the objects of one row with the unmarshallers of the main table and included joins. */
  private static final class RowUnmarshaller implements DbUnmarshaller
  {
    private final List<DbUnmarshaller> _parts;

    RowUnmarshaller( List<DbUnmarshaller> parts )
    {
      _parts = parts;
    }

    @Override
    public void init( blackboard.persist.Container container, java.sql.ResultSet rst )
    {
      for ( DbUnmarshaller u : _parts )
      {
        // Every part reads from the same result set, each with the alias it was created for.
        u.init( container, rst );
      }
    }

    @Override
    public Object unmarshall() throws SQLException, blackboard.persist.PersistenceException
    {
      // A new list for each row, so a list passed to transformRow is never reused by the next row.
      RowList row = new RowList();
      for ( DbUnmarshaller u : _parts )
      {
        row.add( u.unmarshall() );
      }
      return row;
    }
  }
}
