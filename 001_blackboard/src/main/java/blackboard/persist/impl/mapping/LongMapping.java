/*
 * Converts a long property between Java Long values and one BIGINT column, reading from result
 * sets or callable-statement out parameters and binding into prepared statements. SQL NULL maps to
 * Java null in both directions, and the string conversions serve import and export.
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
 * Handles persistence of long properties.
 */
public class LongMapping extends OneColumnMapping
{
  public LongMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    // getLong yields 0 for SQL NULL, so wasNull, checked right after the read, tells a stored 0
    // from a null column.
    long n = rst.getLong( getFullColumnName( strTableAlias ) );
    return rst.wasNull() ? null : Long.valueOf( n );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    long n = stmt.getLong( nStartPos );
    return stmt.wasNull() ? null : Long.valueOf( n );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    if ( obj == null )
    {
      stmt.setNull( nStartPos, Types.BIGINT );
    }
    else
    {
      // Any Number is accepted and narrowed with longValue, e.g. an Integer 7 binds as 7L.
      stmt.setLong( nStartPos, ( (Number) obj ).longValue() );
    }
    return 1;
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter( nStartPos, Types.BIGINT );
  }

  @Override
  protected Object convertToObject( String value )
  {
    // Surrounding spaces are trimmed before parsing, so " 42 " gives 42, while non-numeric text
    // throws NumberFormatException.
    return Long.valueOf( value.trim() );
  }

  @Override
  protected String convertToString( Object value )
  {
    return value.toString();
  }
}
