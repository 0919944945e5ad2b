package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes through the remove procedure of a table ("&lt;table&gt;_rm"), called with the values of
 * the properties added by {@link #addParameter(String, Object)}, in that order.
 */
public class DeleteProcedureQuery extends StoredProcedureQuery
{
  private final DbObjectMap _map;
  private final List<Mapping> _mappings = new ArrayList<>();
  private final List<Object> _values = new ArrayList<>();

  public DeleteProcedureQuery( DbObjectMap map )
  {
    // For example, table gradebook_main gives the procedure gradebook_main_rm.
    this( map, map.getTableName() + "_rm" );
  }

  public DeleteProcedureQuery( DbObjectMap map, String procedureName )
  {
    super( procedureName );
    _map = map;
  }

  /**
   * Adds the value of a property as the next parameters of the call.
   */
  public void addParameter( String name, Object value )
  {
    Mapping m = _map.getMapping( name );
    if ( m == null )
    {
      // An unknown property fails here, when it is added, not later at call time.
      throw new IllegalArgumentException( "No mapping " + name + " in the map of table " + _map.getTableName() );
    }
    _mappings.add( m );
    _values.add( value );
    // A mapping can span several columns, and each one becomes its own call parameter.
    for ( String col : m.getColumns() )
    {
      addInputParameter( col );
    }
  }

  @Override
  protected void marshallParams( CallableStatement stmt ) throws SQLException
  {
    int pos = 1;
    try
    {
      for ( int i = 0; i < _mappings.size(); i++ )
      {
        // marshall returns how many positions it filled. For example, mappings of one and two
        // columns bind position 1, then positions 2 and 3.
        pos += _mappings.get( i ).marshall( getContainer(), stmt, pos, _values.get( i ) );
      }
    }
    catch ( PersistenceException e )
    {
      // Wrapped because marshallParams may declare only SQLException.
      throw new SQLException( e.getMessage(), e );
    }
  }
}
