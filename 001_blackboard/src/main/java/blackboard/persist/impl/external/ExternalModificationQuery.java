/*
 * Wraps a named query as an insert, update or delete. Values and template variables go to this
 * query's own ExternalQueryHelper. When the statement is prepared, the helper renders the SQL for
 * the current database type and binds the named values, then an optional StatementPreparer binds
 * the rest.
 */
package blackboard.persist.impl.external;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * An insert, update or delete built from a named query (see {@link ExternalQueryFactory}).
 */
public class ExternalModificationQuery extends ModificationQuery
{
  private final ExternalQueryHelper _helper;
  /**
   * One shared list, set again as the "maps" variable on each add, so the template sees every map
   * added so far, in order.
   */
  private final List<DbObjectMap> _maps = new ArrayList<>();
  private StatementPreparer _statementPreparer;

  public ExternalModificationQuery( ExternalQueryDefinition definition )
  {
    _helper = new ExternalQueryHelper( definition );
  }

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
   * Adds the map of a modified table; the maps are available to the template as
   * <code>$maps</code>.
   */
  public void addMap( DbObjectMap map )
  {
    _maps.add( map );
    _helper.setVariable( "maps", _maps );
  }

  public void setStatementPreparer( StatementPreparer preparer )
  {
    _statementPreparer = preparer;
  }

  @Override
  protected Statement prepareStatement( Connection con ) throws SQLException, PersistenceException
  {
    // With no database on the query the default one is used; if that is missing too, the type is
    // null and the generic text renders.
    BbDatabase db = getBbDatabase() != null ? getBbDatabase() : BbDatabase.getDefaultInstance();
    DbType dbType = db == null ? null : db.getType();
    String sql;
    try
    {
      sql = _helper.buildSql( dbType );
    }
    catch ( RuntimeException e )
    {
      // Rendering failures, such as a parameter without a value, arrive as runtime exceptions and
      // are rethrown with the query's key.
      throw new PersistenceException( "Cannot build query " + _helper.getDefinition().getKey() + ": " + e.getMessage(), e );
    }
    PreparedStatement stmt = con.prepareStatement( sql );
    try
    {
      // The preparer binds at positions recorded by the buildSql call just above, so it must run
      // after it.
      _helper.bindValues( stmt, db );
      if ( _statementPreparer != null )
      {
        _statementPreparer.prepare( stmt );
      }
    }
    catch ( SQLException | RuntimeException e )
    {
      // The caller never receives the statement on failure, so it is closed here.
      stmt.close();
      throw e;
    }
    return stmt;
  }

  @Override
  public String toString()
  {
    return "ExternalModificationQuery[" + _helper.getDefinition().getKey() + "]";
  }
}
