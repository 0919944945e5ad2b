package blackboard.persist.impl.external;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A select built from a named query (see {@link ExternalQueryFactory}). Its rows are read by the
 * maps added to it (the first map gives the main object), or by a row or result handler.
 */
public class ExternalSelectQuery extends UnmarshallSelectQuery
{
  /**
   * Reads the whole result set of a named select; the returned list becomes the results.
   */
  public interface ResultHandler extends blackboard.persist.impl.ResultHandler
  {
    List<?> handleResult( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException;

    @Override
    default List<Object> processResults( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException
    {
      List<?> result = handleResult( query, rst );
      // A null result becomes an empty list. The copy widens the element type to Object.
      return result == null ? new ArrayList<Object>() : new ArrayList<Object>( result );
    }
  }

  private final ExternalQueryHelper _helper;
  private final List<DbObjectMap> _maps = new ArrayList<>();
  private final List<String> _aliases = new ArrayList<>();
  private final Map<DbObjectMap, DbUnmarshaller> _builtUnmarshallers = new IdentityHashMap<>();
  private StatementPreparer _statementPreparer;
  private boolean _cacheable = false;
  /** The result set the main unmarshaller was last set up for. */
  private ResultSet _unmarshallerResultSet;

  public ExternalSelectQuery( ExternalQueryDefinition definition )
  {
    _helper = new ExternalQueryHelper( definition );
  }

  /**
   * @return the helper that renders and binds this query
   */
  public ExternalQueryHelper getHelper()
  {
    return _helper;
  }

  /**
   * Sets the value of the parameter <code>:name</code>.
   */
  public void setValue( String name, Object value )
  {
    _helper.setValue( name, value );
  }

  /**
   * Sets a variable of the query's template.
   */
  public void setVariable( String name, Object value )
  {
    _helper.setVariable( name, value );
  }

  /**
   * Adds a map that reads an object from each row; the first map gives the main object, the
   * objects of further maps are combined with it by the row transformer.
   */
  public void addMap( DbObjectMap map )
  {
    addMap( map, null );
  }

  /**
   * Adds a map whose columns the query selects under a table alias (as the map's aliased column
   * names).
   */
  public void addMap( DbObjectMap map, String tableAlias )
  {
    _maps.add( map );
    // Aliases run parallel to _maps, index for index. A null alias means the columns are
    // unaliased.
    _aliases.add( tableAlias );
    // The first map is read by the unmarshaller from createUnmarshaller. Only later maps get added
    // unmarshallers here.
    if ( _maps.size() > 1 )
    {
      addUnmarshaller( newAddedUnmarshaller( map, tableAlias ) );
    }
  }

  /**
   * An unmarshaller of an added map that gives null for a row without its object (its primary key
   * NULL, as in an outer join), before any other column is read.
   */
  private static DbBbObjectMapUnmarshaller newAddedUnmarshaller( DbObjectMap map, String tableAlias )
  {
    // Added maps take the aliased constructor even without an alias. A null alias becomes an empty
    // prefix, unlike the main map.
    return new DbBbObjectMapUnmarshaller( map, tableAlias == null ? "" : tableAlias )
    {
      @Override
      public Object unmarshall() throws PersistenceException, SQLException
      {
        for ( Mapping mapping : _map.getMappingList() )
        {
          // Primary key mappings the database does not use are skipped. The first used key that
          // reads NULL means the row has no object of this map.
          if ( mapping.getIsPrimaryKey() && mapping.getDatabaseUse() != Mapping.Use.NONE
               && mapping.unmarshall( _container, _rst, _strTableAlias ) == null )
          {
            return null;
          }
        }
        return super.unmarshall();
      }
    };
  }

  private static DbBbObjectMapUnmarshaller newUnmarshaller( DbObjectMap map, String tableAlias )
  {
    return tableAlias == null ? new DbBbObjectMapUnmarshaller( map ) : new DbBbObjectMapUnmarshaller( map, tableAlias );
  }

  public List<DbObjectMap> getMaps()
  {
    return _maps;
  }

  /**
   * Marks whether the results of this query may be kept in the result cache of the DAO that runs
   * it.
   */
  public void setCacheable( boolean cacheable )
  {
    _cacheable = cacheable;
  }

  public boolean isCacheable()
  {
    return _cacheable;
  }

  /**
   * @return a key that identifies this query with its current values and variables, for caching
   */
  public String getCacheKey()
  {
    // The key relies on the toString of every value and variable. The helper's maps keep insertion
    // order, so the same values set in a different order give a different key.
    return _helper.getDefinition().getKey() + _helper.getValues() + _helper.getVariables();
  }

  /**
   * Sets extra binding that runs after the named values are bound.
   */
  public void setStatementPreparer( StatementPreparer preparer )
  {
    _statementPreparer = preparer;
  }

  /**
   * For row and result handlers: an unmarshaller of the map over the current result set, made
   * once per map and query run.
   */
  @SuppressWarnings( "unchecked" )
  public <T extends DbUnmarshaller> T buildDbBbObjectMapUnmarshaller( DbObjectMap map )
  {
    // Cached by map identity and cleared in processResults, so each run builds unmarshallers over
    // its own result set.
    DbUnmarshaller um = _builtUnmarshallers.get( map );
    if ( um == null )
    {
      um = new DbBbObjectMapUnmarshaller( map );
      um.init( getContainer(), _rst );
      _builtUnmarshallers.put( map, um );
    }
    return (T) um;
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    if ( !_maps.isEmpty() )
    {
      return newUnmarshaller( _maps.get( 0 ), _aliases.get( 0 ) );
    }
    // Without a map, each row reads as its first column.
    return new FirstColumnUnmarshaller();
  }

  @Override
  public DbUnmarshaller getUnmarshaller()
  {
    DbUnmarshaller um = super.getUnmarshaller();
    // Initialised once per result set, so repeated calls during one run do not reset it.
    if ( _rst != null && _rst != _unmarshallerResultSet )
    {
      // handlers read rows themselves and expect an unmarshaller over the current result set
      um.init( getContainer(), _rst );
      initAddedUnmarshallers( getContainer(), _rst );
      _unmarshallerResultSet = _rst;
    }
    // The list wrapper is used only when a handler reads rows and there is more than one map.
    // Otherwise handlers get the main unmarshaller itself.
    if ( hasAddedUnmarshallers() && ( getRowHandler() != null || getResultHandler() != null ) )
    {
      // a handler of several maps reads each row's objects as a list, the main object first
      final DbUnmarshaller main = um;
      return new DbUnmarshaller()
      {
        @Override
        public void init( Container container, ResultSet rst )
        {
          main.init( container, rst );
          initAddedUnmarshallers( container, rst );
        }

        @Override
        public Object unmarshall() throws SQLException, PersistenceException
        {
          return rowObjects( main.unmarshall() );
        }
      };
    }
    return um;
  }

  @Override
  protected void processResults() throws SQLException, PersistenceException
  {
    // Cleared before the rows are read, so a handler never receives an unmarshaller bound to an
    // earlier run's result set.
    _builtUnmarshallers.clear();
    super.processResults();
  }

  @Override
  protected Statement prepareStatement( Connection con ) throws SQLException, PersistenceException
  {
    // Same database choice as the modification query. A null type restricts the query to its
    // generic text.
    BbDatabase db = getBbDatabase() != null ? getBbDatabase() : BbDatabase.getDefaultInstance();
    DbType dbType = db == null ? null : db.getType();
    String sql;
    try
    {
      sql = _helper.buildSql( dbType );
    }
    catch ( RuntimeException e )
    {
      throw new PersistenceException( "Cannot build query " + _helper.getDefinition().getKey() + ": " + e.getMessage(), e );
    }
    PreparedStatement stmt = con.prepareStatement( sql );
    try
    {
      _helper.bindValues( stmt, db );
      if ( _statementPreparer != null )
      {
        _statementPreparer.prepare( stmt );
      }
    }
    catch ( SQLException | RuntimeException e )
    {
      // The statement is closed because the caller never receives it when binding fails.
      stmt.close();
      throw e;
    }
    return stmt;
  }

  @Override
  public String toString()
  {
    return "ExternalSelectQuery[" + _helper.getDefinition().getKey() + "]";
  }

  /** Reads the first column of each row, for queries without a map. */
  private static final class FirstColumnUnmarshaller implements DbUnmarshaller
  {
    private ResultSet _rs;

    @Override
    public void init( Container container, ResultSet rst )
    {
      _rs = rst;
    }

    @Override
    public Object unmarshall() throws SQLException, PersistenceException
    {
      // The Java type of the value is whatever the JDBC driver returns for that column.
      return _rs.getObject( 1 );
    }
  }
}
