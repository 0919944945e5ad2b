package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Inserts an object through the create procedure of its table ("&lt;table&gt;_cr"). The procedure
 * takes the columns of the mappings used on insert, in map order: INPUT mappings as input
 * parameters and OUTPUT mappings (the generated key) as output parameters, which are set back on
 * the object after the call. A column that several mappings share is passed once.
 */
public class InsertProcedureQuery extends StoredProcedureQuery
{
  private final DbObjectMap _map;
  private final Object _target;
  private final Map<String, Integer> _positions = new HashMap<>();

  public InsertProcedureQuery( DbObjectMap map, Object target )
  {
    super( map.getTableName() + "_cr" );
    _map = map;
    _target = target;
    for ( Mapping m : map.getMappingList() )
    {
      Mapping.Use use = m.getInsertUse();
      // Skips mappings not used in the database, and those whose insert use is neither INPUT nor
      // OUTPUT.
      if ( m.getDatabaseUse() == Mapping.Use.NONE || ( use != Mapping.Use.INPUT && use != Mapping.Use.OUTPUT ) )
      {
        continue;
      }
      String[] columns = m.getColumns();
      // A shared column is detected by the first column only.
      if ( _positions.containsKey( columns[0] ) )
      {
        continue; // a column of two mappings (such as the key) is one parameter
      }
      // 1-based position of the mapping's first parameter, e.g. 4 when three are already declared;
      // its other columns follow it.
      _positions.put( columns[0], getParameterNames().size() + 1 );
      for ( String col : columns )
      {
        if ( use == Mapping.Use.INPUT )
        {
          addInputParameter( col );
        }
        else
        {
          addOutputParameter( col );
        }
      }
    }
  }

  public Object getTarget()
  {
    return _target;
  }

  @Override
  protected void marshallParams( CallableStatement stmt ) throws SQLException
  {
    DbMarshaller marshaller = _map.getMarshaller();
    marshaller.init( getContainer(), stmt );
    try
    {
      marshaller.marshall( _target, _positions, DbMarshaller.Type.Insert );
    }
    catch ( PersistenceException e )
    {
      // The override may throw only SQLException, so the persistence failure is wrapped with its
      // cause.
      throw new SQLException( "Could not marshall " + _target + ": " + e.getMessage(), e );
    }
  }

  @Override
  protected void doExecute( Connection con ) throws SQLException, PersistenceException
  {
    CallableStatement stmt = (CallableStatement) getStatementHandle();
    // Outputs come from a result set only if this query asks for one and the database type
    // requires it; otherwise, or when none is returned, they come from out parameters.
    boolean outputInResultSet = getUseResultSet()
                                && getBbDatabase().getType().getFunctions().requiresResultSetForProcedureOutput();
    boolean hasResultSet = stmt.execute();
    if ( outputInResultSet && hasResultSet )
    {
      try ( ResultSet rst = stmt.getResultSet() )
      {
        if ( rst.next() )
        {
          for ( Mapping m : _map.getMappingList() )
          {
            if ( m.getInsertUse() == Mapping.Use.OUTPUT && m.getDatabaseUse() != Mapping.Use.NONE )
            {
              _map.setTargetValue( _target, m.getName(), m.unmarshall( getContainer(), rst, "" ) );
            }
          }
        }
      }
      return;
    }
    for ( Mapping m : _map.getMappingList() )
    {
      if ( m.getInsertUse() == Mapping.Use.OUTPUT && m.getDatabaseUse() != Mapping.Use.NONE )
      {
        // This filter matches the constructor's, so every such mapping has a position; a mapping
        // that shared a column reads the same parameter.
        int pos = _positions.get( m.getColumns()[0] );
        _map.setTargetValue( _target, m.getName(), m.unmarshall( getContainer(), stmt, pos ) );
      }
    }
  }
}
