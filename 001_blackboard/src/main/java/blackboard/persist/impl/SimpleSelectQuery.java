package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.impl.SimpleOrder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Selects the objects of one mapped table: "SELECT columns FROM table alias WHERE ... GROUP BY ...
 * ORDER BY ...". Conditions come from {@link #getCriteria()} and the addWhere methods; every value
 * is a bound parameter.
 */
public class SimpleSelectQuery extends UnmarshallSelectQuery
{
  protected DbObjectMap _map;
  protected String _strTableAlias;

  /**
   * Conditions in the order they were added. prepareWhereClause and bindParametersInWhereClause
   * walk this list in the same order, so the placeholders and the bound values line up.
   */
  private final List<String> _groupBy = new ArrayList<>();
  private final List<WhereEntry> _where = new ArrayList<>();
  private boolean _useColumnAliases = true;

  /**
   * A condition added through addWhere: property, operator and value (null for the IS [NOT] NULL
   * operators).
   */
  private static final class WhereEntry
  {
    final String _name;
    final String _op;
    final Object _value;
    final boolean _toLower;

    boolean isBound()
    {
      // IS NULL and IS NOT NULL write no placeholder and bind no value. Every other operator
      // writes one placeholder per column and binds the entry's value.
      return !_op.startsWith( "IS " );
    }

    WhereEntry( String name, String op, Object value )
    {
      this( name, op, value, false );
    }

    WhereEntry( String name, String op, Object value, boolean toLower )
    {
      _name = name;
      _op = op;
      _value = value;
      _toLower = toLower;
    }
  }

  /**
   * Selects from the map's table under the map's own alias.
   */
  public SimpleSelectQuery( DbObjectMap map )
  {
    // A map without an alias gets "", so its columns are written without a qualifier.
    this( map, map.getAliasTableName() == null ? "" : map.getAliasTableName() );
  }

  public SimpleSelectQuery( DbObjectMap map, String strTableAlias )
  {
    _map = map;
    // A null alias becomes "", so getSqlQuery can test isEmpty without a null check.
    _strTableAlias = strTableAlias == null ? "" : strTableAlias;
    // Registering the map under the alias lets group-by and order-by resolve a property to its
    // columns through that alias.
    getQueryContext().registerMap( _strTableAlias, map );
    getQueryContext().setDefaultAlias( _strTableAlias );
  }

  /**
   * @return the properties of the main table the results are grouped by
   */
  public List<String> getGroupBy()
  {
    return _groupBy;
  }

  /**
   * Orders by a property of the main table, ascending.
   *
   * @return this query, so that subclasses can chain the calls
   */
  public SimpleSelectQuery addOrderBy( String name )
  {
    return addOrderBy( name, true );
  }

  /**
   * Orders by a property of the main table.
   *
   * @return this query, so that subclasses can chain the calls
   */
  public SimpleSelectQuery addOrderBy( String name, boolean ascending )
  {
    OrderBy orderBy = getOrderBy();
    orderBy.add( ascending ? orderBy.createBuilder( _strTableAlias ).ascending( name ) : orderBy.createBuilder(
        _strTableAlias ).descending( name ) );
    return this;
  }

  /**
   * Orders by a property of the main table, with null values placed last or first.
   */
  public void addOrderBy( String name, boolean ascending, boolean nullsLast )
  {
    // For example, ascending with nulls last gives "ASC NULLS LAST".
    String op = ( ascending ? "ASC" : "DESC" ) + ( nullsLast ? " NULLS LAST" : " NULLS FIRST" );
    getOrderBy().add( new SimpleOrder( _strTableAlias, name, op ) );
  }

  /**
   * Adds the condition "property = value"; a null value means IS NULL.
   */
  public void addWhere( String name, Object value )
  {
    // A null value becomes IS NULL because "= NULL" matches no row in SQL.
    _where.add( value == null ? new WhereEntry( name, "IS NULL", null ) : new WhereEntry( name, "=", value ) );
  }

  public void addNullWhere( String name )
  {
    _where.add( new WhereEntry( name, "IS NULL", null ) );
  }

  public void addNotNullWhere( String name )
  {
    _where.add( new WhereEntry( name, "IS NOT NULL", null ) );
  }

  /**
   * Adds the condition "property &gt; date".
   */
  public void addDateAfterWhere( String name, Calendar date )
  {
    _where.add( new WhereEntry( name, ">", date ) );
  }

  /**
   * Adds the condition "property &lt; date".
   */
  public void addDateBeforeWhere( String name, Calendar date )
  {
    _where.add( new WhereEntry( name, "<", date ) );
  }

  /**
   * Adds the condition "property LIKE pattern"; the caller supplies the wildcards.
   */
  public void addLikeWhere( String name, String pattern )
  {
    _where.add( new WhereEntry( name, "LIKE", pattern ) );
  }

  /**
   * Adds the condition "LOWER(property) LIKE pattern" with the pattern in lower case; the caller
   * supplies the wildcards.
   */
  public void addCaseInsensitiveLikeWhere( String name, String pattern )
  {
    // The pattern is lower-cased here and again by LOWER(?) in the SQL. The column is lowered
    // through the database's DML.
    _where.add( new WhereEntry( name, "LIKE", pattern == null ? null : pattern.toLowerCase(), true ) );
  }

  /**
   * With column aliases (the default) each column is selected as "alias__column", so the columns of
   * several tables can be told apart.
   */
  public void setUseColumnAliases( boolean useColumnAliases )
  {
    _useColumnAliases = useColumnAliases;
  }

  public boolean getUseColumnAliases()
  {
    return _useColumnAliases;
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    // The unmarshaller reads the columns under the same prefix that getSelectColumns used, or
    // under plain names when aliases are off.
    return _map.getUnmarshaller( _useColumnAliases ? _strTableAlias : "" );
  }

  protected BbDatabase getDatabase()
  {
    // Without a database of its own, the query uses the default instance.
    return getBbDatabase() != null ? getBbDatabase() : BbDatabase.getDefaultInstance();
  }

  /**
   * @return the select list of the main table
   */
  protected String getSelectColumns( BbDatabase database )
  {
    if ( _useColumnAliases )
    {
      return _map.getSelectColumnListSql( _strTableAlias, database );
    }
    return MappingUtils.getSelectColumnListSql( _map.getMappingList(), _strTableAlias, database, false,
                                                MappingUtils.ALLOW_DUPLICATE_COLUMNS );
  }

  /**
   * @return the joins written after the main table ("" for none)
   */
  protected String getJoinClause( BbDatabase database )
  {
    return "";
  }

  /**
   * Binds the parameters of the join clause.
   */
  protected void bindJoinClause( PreparedStatement stmt, BindIndex index ) throws SQLException
  {
  }

  /**
   * Writes the column a where condition applies to.
   */
  protected String buildWhereColumn( String strTableAlias, String strColumnName, Mapping mapping, BbDatabase database,
                                     boolean toLower )
  {
    // A null or empty alias writes the bare column.
    String col = ( strTableAlias == null || strTableAlias.isEmpty() ) ? strColumnName : strTableAlias + "."
                                                                                        + strColumnName;
    return toLower ? database.getType().getDML().getColumnInLowerCase( col ) : col;
  }

  private Mapping getMainMapping( String name )
  {
    Mapping m = _map.getMapping( name );
    if ( m == null )
    {
      // An unknown property fails while the SQL is being built, before anything is sent to the
      // database.
      throw new IllegalArgumentException( "No mapping " + name + " in the map of table " + _map.getTableName() );
    }
    return m;
  }

  /**
   * Appends " WHERE conditions" when the query has conditions.
   */
  protected void prepareWhereClause( StringBuilder sql )
  {
    List<String> parts = new ArrayList<>();
    BbDatabase db = getDatabase();
    for ( WhereEntry w : _where )
    {
      Mapping m = getMainMapping( w._name );
      String[] columns = m.getColumns();
      if ( columns.length > 1 && "=".equals( w._op ) )
      {
        // a value kept in several columns (a typed id: key and data type) is equal when every
        // column is; the mapping binds one parameter per column
        List<String> each = new ArrayList<>();
        for ( String c : columns )
        {
          each.add( buildWhereColumn( _strTableAlias, c, m, db, false ) + " = ?" );
        }
        parts.add( "(" + String.join( " AND ", each ) + ")" );
        continue;
      }
      String col = buildWhereColumn( _strTableAlias, columns[0], m, db, w._toLower );
      // Examples: "u.pk1 = ?", "LOWER(u.name) LIKE LOWER(?)", "u.x IS NULL".
      parts.add( w.isBound() ? col + " " + w._op + ( w._toLower ? " LOWER(?)" : " ?" ) : col + " " + w._op );
    }
    // Criteria come after the addWhere conditions, and bindParametersInWhereClause binds them in
    // the same order.
    if ( hasCriteria() )
    {
      parts.add( getCriteria().generateSql() );
    }
    if ( !parts.isEmpty() )
    {
      sql.append( " WHERE " ).append( String.join( " AND ", parts ) );
    }
  }

  /**
   * Binds the parameters of the where clause starting at startAt.
   *
   * @return the number of parameters bound
   */
  protected int bindParametersInWhereClause( PreparedStatement stmt, int startAt ) throws SQLException,
      PersistenceException
  {
    int index = startAt;
    for ( WhereEntry w : _where )
    {
      if ( w.isBound() )
      {
        // marshall returns the number of parameters it set, for example two for a value kept in
        // two columns. Adding that count keeps the index in step with the placeholders.
        index += getMainMapping( w._name ).marshall( getContainer(), stmt, index, w._value );
      }
    }
    if ( hasCriteria() )
    {
      BindIndex bi = new BindIndex( index );
      getCriteria().bind( stmt, bi );
      index = bi.getIndex();
    }
    // This is a count, not a position. Starting at 3 with two parameters bound returns 2.
    return index - startAt;
  }

  /**
   * Appends " GROUP BY columns" when the query is grouped.
   */
  protected void prepareGroupByClause( StringBuilder sql )
  {
    if ( _groupBy.isEmpty() )
    {
      return;
    }
    List<String> cols = new ArrayList<>();
    for ( String name : _groupBy )
    {
      // A property can span several columns, and all of them are grouped.
      for ( String c : getQueryContext().getColumns( _strTableAlias, name ) )
      {
        cols.add( c );
      }
    }
    sql.append( " GROUP BY " ).append( String.join( ", ", cols ) );
  }

  /**
   * Appends " ORDER BY orderings" when the query is ordered.
   */
  protected void prepareOrderByClause( StringBuilder sql )
  {
    if ( hasOrderBy() )
    {
      sql.append( " ORDER BY " ).append( getOrderBy().generateSql() );
    }
  }

  /**
   * @return the SQL of the query
   */
  public String getSqlQuery()
  {
    BbDatabase db = getDatabase();
    StringBuilder sql = new StringBuilder( "SELECT " );
    sql.append( getSelectColumns( db ) );
    sql.append( " FROM " ).append( _map.getTableName() );
    if ( !_strTableAlias.isEmpty() )
    {
      sql.append( ' ' ).append( _strTableAlias );
    }
    // The join clause is written before WHERE, so bind must bind its parameters first.
    sql.append( getJoinClause( db ) );
    prepareWhereClause( sql );
    prepareGroupByClause( sql );
    prepareOrderByClause( sql );
    return sql.toString();
  }

  /**
   * Binds every parameter of the query, in the order of the SQL.
   */
  public void bind( PreparedStatement stmt, BindIndex index ) throws SQLException
  {
    bindJoinClause( stmt, index );
    try
    {
      // The index is advanced past the where parameters so the caller can bind any that follow.
      index.setIndex( index.getIndex() + bindParametersInWhereClause( stmt, index.getIndex() ) );
    }
    catch ( PersistenceException e )
    {
      // bind declares only SQLException, so the persistence error is wrapped with its cause.
      throw new SQLException( e.getMessage(), e );
    }
  }

  @Override
  protected Statement prepareStatement( Connection con ) throws SQLException, PersistenceException
  {
    return prepareSelectStatement( con );
  }

  /**
   * Prepares the statement of {@link #getSqlQuery()} with every parameter bound.
   */
  protected PreparedStatement prepareSelectStatement( Connection con ) throws SQLException
  {
    PreparedStatement stmt = con.prepareStatement( getSqlQuery() );
    try
    {
      bind( stmt, new BindIndex() );
    }
    catch ( SQLException | RuntimeException e )
    {
      // On failure the statement is closed here, because the caller never receives it.
      stmt.close();
      throw e;
    }
    return stmt;
  }
}
