/*
 * Prepares an UPDATE on the table of a DbObjectMap from name/value pairs gathered by set and from
 * conditions added through getCriteria; init hands the database type and container to the query
 * context that the criteria use. prepareStatement requires both to be non-empty and writes one
 * placeholder per column in set order. It then binds the values in that same order and the
 * criteria after them, so both loops must walk _values identically.
 */
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.query.SimpleDbMappingQueryContext;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.impl.SimpleCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * "UPDATE table SET ... WHERE criteria" for the values given by {@link #set(String, Object)}. A
 * name is a property of the map, or else a column of the table.
 */
public class GenericUpdateQuery extends ModificationQuery
{
  private final DbObjectMap _map;
  private final Map<String, Object> _values = new LinkedHashMap<>();
  private final SimpleDbMappingQueryContext _context = new SimpleDbMappingQueryContext();
  private final Criteria _criteria;

  public GenericUpdateQuery( DbObjectMap map )
  {
    _map = map;
    _context.registerMap( null, map );
    _criteria = new SimpleCriteria( _context );
  }

  /**
   * Sets a property (or column) to a value.
   */
  public GenericUpdateQuery set( String name, Object value )
  {
    // Setting a name again replaces its value but keeps its first position, since
    // LinkedHashMap.put does not reorder an existing key.
    _values.put( name, value );
    return this;
  }

  public Criteria getCriteria()
  {
    return _criteria;
  }

  @Override
  public void init( blackboard.db.BbDatabase db, blackboard.persist.Container cont )
  {
    super.init( db, cont );
    if ( db != null )
    {
      _context.setDbType( db.getType() );
    }
    _context.setContainer( cont );
  }

  @Override
  protected Statement prepareStatement( Connection con ) throws SQLException, PersistenceException
  {
    if ( _values.isEmpty() )
    {
      throw new PersistenceException( "Nothing to update in table " + _map.getTableName() );
    }
    if ( _criteria.isEmpty() )
    {
      throw new PersistenceException( "An update of " + _map.getTableName() + " needs criteria" );
    }
    List<String> sets = new ArrayList<>();
    for ( String name : _values.keySet() )
    {
      // A mapped name contributes one placeholder per mapped column, and an unmapped name is used
      // verbatim as a column name; for example, title (unmapped) followed by a mapping over start
      // and end columns gives SET title = ?, start = ?, end = ?.
      Mapping m = _map.getMapping( name );
      if ( m == null )
      {
        sets.add( name + " = ?" );
      }
      else
      {
        for ( String col : m.getColumns() )
        {
          sets.add( col + " = ?" );
        }
      }
    }
    String sql = "UPDATE " + _map.getTableName() + " SET " + String.join( ", ", sets ) + " WHERE "
                 + _criteria.generateSql();
    PreparedStatement stmt = con.prepareStatement( sql );
    try
    {
      int pos = 1;
      for ( Map.Entry<String, Object> e : _values.entrySet() )
      {
        Mapping m = _map.getMapping( e.getKey() );
        Object value = e.getValue();
        if ( m != null )
        {
          // pos advances by what marshall returns, which must match the mapping's column count; in
          // the example, title binds at 1, the mapping at 2 and 3, and the criteria begin at 4.
          pos += m.marshall( getContainer(), stmt, pos, value );
        }
        else
        {
          // A Calendar becomes a Timestamp of the same instant, and its time zone is not passed
          // on; other values go to setObject as they are.
          stmt.setObject( pos++, value instanceof Calendar ? new Timestamp( ( (Calendar) value ).getTimeInMillis() )
                                                           : value );
        }
      }
      _criteria.bind( stmt, new BindIndex( pos ) );
    }
    catch ( SQLException | PersistenceException | RuntimeException e )
    {
      // The statement is closed on failure because it is never returned to a caller that could
      // close it.
      stmt.close();
      throw e;
    }
    return stmt;
  }
}
