/*
 * Reads and writes Id properties held in a numeric key column plus an optional second integer
 * column. On read, a NULL first column gives null; otherwise the two numbers become a PkId of the
 * mapping's DataType, falling back to Id.UNSET_ID when PkId rejects them. On write, the key comes
 * from a set PkId or XythosId and anything else binds NULL. Parameters and columns always come in
 * the order pk1 then pk2, and the second slot exists only when a pk2 column was given.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.XythosId;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Handles persistence of Id properties stored as a database key: the pk1 column, and optionally a
 * pk2 column. A null column reads as null; an unset or null Id is written as NULL.
 */
public class IdMapping extends AbstractMapping
{
  protected final DataType _dataType;
  protected final String _strPk1Column;
  protected final String _strPk2Column;

  public IdMapping( String strName, DataType dataType, String strColumnName, Use eInsertUse, Use eUpdateUse,
                    boolean bPrimaryKey )
  {
    this( strName, dataType, strColumnName, null, eInsertUse, eUpdateUse, bPrimaryKey );
  }

  public IdMapping( String strName, DataType dataType, String strPk1Column, String strPk2Column, Use eInsertUse,
                    Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, eInsertUse, eUpdateUse, bPrimaryKey );
    // A null DataType is replaced so the stored type is never null.
    _dataType = dataType == null ? DataType.NULL_DATA_TYPE : dataType;
    _strPk1Column = strPk1Column;
    _strPk2Column = strPk2Column;
  }

  /**
   * @return the DataType of the Ids this mapping reads
   */
  public DataType getDataType()
  {
    return _dataType;
  }

  @Override
  public String[] getColumns()
  {
    return _strPk2Column == null ? new String[] { _strPk1Column } : new String[] { _strPk1Column, _strPk2Column };
  }

  /**
   * @return the DataType of the Id read from the current row
   */
  protected DataType getDataType( ResultSet rst, String strTableAlias ) throws SQLException
  {
    // Only the ResultSet path asks this per-row hook; here it ignores the row, and the
    // CallableStatement path uses _dataType directly.
    return _dataType;
  }

  /**
   * @return an Id of the DataType for the key values, or Id.UNSET_ID for keys no Id can hold
   */
  protected Id toId( Container container, DataType dataType, long pk1, int pk2 )
  {
    try
    {
      return new PkId( container, dataType, pk1, pk2 );
    }
    catch ( IllegalArgumentException e )
    {
      return Id.UNSET_ID;
    }
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    long pk1 = rst.getLong( MappingUtils.buildColumnAlias( strTableAlias, _strPk1Column ) );
    // getLong returns 0 for SQL NULL, so wasNull must be checked right after it to tell a missing
    // key from key 0.
    if ( rst.wasNull() )
    {
      return null;
    }
    int pk2 = 1;
    if ( _strPk2Column != null )
    {
      pk2 = rst.getInt( MappingUtils.buildColumnAlias( strTableAlias, _strPk2Column ) );
      if ( rst.wasNull() )
      {
        // A NULL second column falls back to 1, the same default used when there is no pk2 column:
        // pk1 42 with pk2 NULL becomes PkId(42, 1).
        pk2 = 1;
      }
    }
    return toId( container, getDataType( rst, strTableAlias ), pk1, pk2 );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    long pk1 = stmt.getLong( nStartPos );
    if ( stmt.wasNull() )
    {
      return null;
    }
    int pk2 = 1;
    if ( _strPk2Column != null )
    {
      pk2 = stmt.getInt( nStartPos + 1 );
      if ( stmt.wasNull() )
      {
        pk2 = 1;
      }
    }
    return toId( container, _dataType, pk1, pk2 );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    Id id = (Id) obj;
    Long key = null;
    int pk2 = 1;
    if ( id != null && id.isSet() )
    {
      if ( id instanceof PkId )
      {
        key = ( (PkId) id ).getKey();
        pk2 = ( (PkId) id ).getPk2();
      }
      else if ( id instanceof XythosId )
      {
        // A XythosId supplies only the key, so pk2 keeps its default 1.
        key = ( (XythosId) id ).getKey();
      }
    }
    if ( key == null )
    {
      stmt.setNull( nStartPos, Types.BIGINT );
    }
    else
    {
      stmt.setLong( nStartPos, key );
    }
    if ( _strPk2Column != null )
    {
      // The second column is bound even for a null or unset Id, with 1; with nStartPos 3 this
      // binds parameters 3 and 4 and returns 2.
      stmt.setInt( nStartPos + 1, pk2 );
      return 2;
    }
    return 1;
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter( nStartPos, Types.BIGINT );
    if ( _strPk2Column != null )
    {
      stmt.registerOutParameter( nStartPos + 1, Types.INTEGER );
    }
  }
}
