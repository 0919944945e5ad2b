/*
 * Builds an UPDATE for one target object from its DbObjectMap. The SET list holds each mapping
 * whose update use is INPUT and whose database use is not NONE, other than the primary key, whose
 * columns form the WHERE clause instead. Values are bound in SQL order: the updated mappings
 * first, then the key. A map without a primary key or with nothing to update is rejected.
 */
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Updates the row of an object: "UPDATE table SET column = ? ... WHERE primary key = ?", with the
 * mappings used on update (INPUT) and the object's primary key.
 */
public class UpdateQuery extends ModificationQuery
{
  private final DbObjectMap _map;
  private final Object _target;

  public UpdateQuery( DbObjectMap map, Object target )
  {
    _map = map;
    _target = target;
  }

  public Object getTarget()
  {
    return _target;
  }

  @Override
  protected Statement prepareStatement( Connection con ) throws SQLException, PersistenceException
  {
    Mapping pk = _map.getPrimaryKeyMapping();
    if ( pk == null )
    {
      throw new PersistenceException( "The map of table " + _map.getTableName() + " has no primary key" );
    }
    List<Mapping> updated = new ArrayList<>();
    List<String> sets = new ArrayList<>();
    for ( Mapping m : _map.getMappingList() )
    {
      if ( m.getUpdateUse() == Mapping.Use.INPUT && m.getDatabaseUse() != Mapping.Use.NONE && !m.getIsPrimaryKey() )
      {
        updated.add( m );
        // A mapping may span several columns, so each column gets its own placeholder.
        for ( String col : m.getColumns() )
        {
          sets.add( col + " = ?" );
        }
      }
    }
    if ( sets.isEmpty() )
    {
      throw new PersistenceException( "Nothing to update in table " + _map.getTableName() );
    }
    List<String> where = new ArrayList<>();
    for ( String col : pk.getColumns() )
    {
      where.add( col + " = ?" );
    }
    String sql = "UPDATE " + _map.getTableName() + " SET " + String.join( ", ", sets ) + " WHERE "
                 + String.join( " AND ", where );
    PreparedStatement stmt = con.prepareStatement( sql );
    try
    {
      int pos = 1;
      for ( Mapping m : updated )
      {
        // The position advances by the count marshall returns. For example, a two-column mapping
        // bound at position 1 leaves pos at 3.
        pos += m.marshall( getContainer(), stmt, pos, _map.getTargetValue( _target, m.getName() ) );
      }
      // The key is bound last because its placeholders follow every SET placeholder.
      pk.marshall( getContainer(), stmt, pos, _map.getTargetValue( _target, pk.getName() ) );
    }
    catch ( SQLException | PersistenceException | RuntimeException e )
    {
      // The statement is closed here because a failed binding never reaches the caller.
      stmt.close();
      throw e;
    }
    return stmt;
  }
}
