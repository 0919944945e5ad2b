/*
 * Maps a String property to one VARCHAR column, with SQL NULL and Java null carried through
 * unchanged in both directions. The multi-byte flag is kept for callers through isMultiByte;
 * reading and binding here do not depend on it.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Handles persistence of String properties.
 */
public class StringMapping extends OneColumnMapping
{
  protected final boolean _bMultiByte;

  public StringMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    this( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey, false );
  }

  /**
   * @param bMultiByte true if the column holds multi byte (national) characters
   */
  public StringMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey,
                        boolean bMultiByte )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
    _bMultiByte = bMultiByte;
  }

  public boolean isMultiByte()
  {
    return _bMultiByte;
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    // getString already returns null for SQL NULL, so unlike the numeric mappings no wasNull check
    // is needed.
    return rst.getString( getFullColumnName( strTableAlias ) );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    return stmt.getString( nStartPos );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    if ( obj == null )
    {
      stmt.setNull( nStartPos, Types.VARCHAR );
    }
    else
    {
      // Non-String values are stored in their toString form, e.g. Integer 42 binds as "42".
      stmt.setString( nStartPos, obj.toString() );
    }
    return 1;
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter( nStartPos, Types.VARCHAR );
  }

  @Override
  protected Object convertToObject( String value )
  {
    // Returned untrimmed, so surrounding spaces survive import, unlike LongMapping, which trims
    // before parsing.
    return value;
  }

  @Override
  protected String convertToString( Object value )
  {
    return value.toString();
  }
}
