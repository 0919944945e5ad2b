/*
 * Builds and runs one INSERT for a mapped object. prepareStatement walks the map's mappings: each
 * INPUT mapping gets a "?" per column, bound from the target's value, and the first OUTPUT mapping
 * gets its first column filled from the sequence, with the driver asked to return that column.
 * doExecute runs the update through the superclass, then reads the returned key and sets it on the
 * target. _keyMapping carries the key choice from prepareStatement to doExecute, so
 * prepareStatement must run first.
 */
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FieldObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Inserts an object with an INSERT statement: the INPUT mappings are written, and the OUTPUT
 * mapping (the primary key) takes the next value of the table's sequence ("&lt;table&gt;_seq",
 * or the primary sequence of an annotated class) and is set back on the object.
 */
public class InsertQuery extends ModificationQuery
{
  private final DbObjectMap _map;
  private final Object _target;
  /**
   * Null when the map has no OUTPUT mapping, in which case doExecute reads no key back.
   */
  private Mapping _keyMapping;

  public InsertQuery( DbObjectMap map, Object target )
  {
    _map = map;
    _target = target;
  }

  /**
   * A FieldObjectMap's non-empty primary sequence wins; otherwise table "users" gives "users_seq".
   */
  private String getSequenceName()
  {
    if ( _map instanceof FieldObjectMap )
    {
      String seq = ( (FieldObjectMap) _map ).getPrimarySequence();
      if ( seq != null && !seq.isEmpty() )
      {
        return seq;
      }
    }
    return _map.getTableName() + "_seq";
  }

  @Override
  protected Statement prepareStatement( Connection con ) throws SQLException, PersistenceException
  {
    List<Mapping> inputs = new ArrayList<>();
    List<String> columns = new ArrayList<>();
    List<String> values = new ArrayList<>();
    // Reset so that a second prepare does not keep the key mapping of an earlier one.
    _keyMapping = null;
    for ( Mapping m : _map.getMappingList() )
    {
      // A mapping with database use NONE is skipped whatever its insert use.
      if ( m.getDatabaseUse() == Mapping.Use.NONE )
      {
        continue;
      }
      if ( m.getInsertUse() == Mapping.Use.INPUT )
      {
        inputs.add( m );
        // A mapping may span several columns; each gets its own "?", so parameter positions
        // advance by column count.
        for ( String col : m.getColumns() )
        {
          columns.add( col );
          values.add( "?" );
        }
      }
      else if ( m.getInsertUse() == Mapping.Use.OUTPUT && _keyMapping == null )
      {
        // Only the first OUTPUT mapping becomes the key, and only its first column is written;
        // later OUTPUT mappings are left out of the insert.
        _keyMapping = m;
        columns.add( m.getColumns()[0] );
        values.add( getBbDatabase().getType().getDML().sequenceNextVal( getSequenceName() ) );
      }
    }
    String sql = "INSERT INTO " + _map.getTableName() + " (" + String.join( ", ", columns ) + ") VALUES ("
                 + String.join( ", ", values ) + ")";
    // Naming the key column asks the driver to return its value, which doExecute reads through
    // getGeneratedKeys.
    PreparedStatement stmt = _keyMapping == null ? con.prepareStatement( sql )
                                                 : con.prepareStatement( sql, new String[] { _keyMapping.getColumns()[0] } );
    try
    {
      int pos = 1;
      for ( Mapping m : inputs )
      {
        // pos advances by what marshall returns, so that must be the number of parameters it
        // bound: a two-column mapping starting at 1 leaves pos at 3 for the next mapping.
        pos += m.marshall( getContainer(), stmt, pos, _map.getTargetValue( _target, m.getName() ) );
      }
    }
    catch ( SQLException | PersistenceException | RuntimeException e )
    {
      // The caller never receives the statement on failure, so it is closed here before
      // rethrowing.
      stmt.close();
      throw e;
    }
    return stmt;
  }

  @Override
  protected void doExecute( Connection con ) throws SQLException, PersistenceException
  {
    super.doExecute( con );
    if ( _keyMapping == null )
    {
      return;
    }
    try ( ResultSet keys = getStatementHandle().getGeneratedKeys() )
    {
      // If the driver returns no row, the target's key stays as it was and no error is raised.
      if ( keys.next() )
      {
        long key = keys.getLong( 1 );
        // The key is read as a long and turned into an id by the container; an IdMapping supplies
        // its data type, and any other mapping uses NULL_DATA_TYPE.
        _map.setTargetValue( _target, _keyMapping.getName(),
                             getContainer().generateId( _keyMapping instanceof blackboard.persist.impl.mapping.IdMapping
                                                        ? ( (blackboard.persist.impl.mapping.IdMapping) _keyMapping )
                                                            .getDataType()
                                                        : blackboard.persist.DataType.NULL_DATA_TYPE, key ) );
      }
    }
  }
}
