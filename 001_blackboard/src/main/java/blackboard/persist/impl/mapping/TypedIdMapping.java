/*
 * Maps an Id whose DataType is stored per row, with the key in the parent's Id column and the
 * DataType name in a second column. getDataType reads the row's type back, and marshall appends
 * the name after the parent's parameters.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * An Id whose DataType varies per row: the key column plus a column holding the DataType name.
 */
public class TypedIdMapping extends IdMapping
{
  private final String _strDataTypeColumn;

  public TypedIdMapping( String strName, String strIdColumn, String strDataTypeColumn, Use eInsertUse,
                         Use eUpdateUse, boolean bPrimaryKey )
  {
    // NULL_DATA_TYPE since the mapping has no single type; each row's type comes from getDataType.
    super( strName, DataType.NULL_DATA_TYPE, strIdColumn, eInsertUse, eUpdateUse, bPrimaryKey );
    _strDataTypeColumn = strDataTypeColumn;
  }

  @Override
  public String[] getColumns()
  {
    return new String[] { _strPk1Column, _strDataTypeColumn };
  }

  @Override
  protected DataType getDataType( ResultSet rst, String strTableAlias ) throws SQLException
  {
    String name = rst.getString( MappingUtils.buildColumnAlias( strTableAlias, _strDataTypeColumn ) );
    return name == null ? DataType.NULL_DATA_TYPE : new DataType( name );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    // The name goes right after the parent's parameters, e.g. nStartPos 3 with one key parameter
    // puts it at 4 and returns 2; a null or unset Id binds a null name.
    int n = super.marshall( container, stmt, nStartPos, obj );
    Id id = (Id) obj;
    if ( id == null || !id.isSet() )
    {
      stmt.setNull( nStartPos + n, Types.VARCHAR );
    }
    else
    {
      stmt.setString( nStartPos + n, id.getDataType().getName() );
    }
    return n + 1;
  }
}
