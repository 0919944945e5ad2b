/*
 * Binds and reads a nullable integer in one column, keeping SQL NULL distinct from 0 in both
 * directions.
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
 * Handles persistence of int properties.
 */
public class IntegerMapping extends OneColumnMapping
{
  public IntegerMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    int n = rst.getInt( getFullColumnName( strTableAlias ) );
    // getInt yields 0 for NULL, so wasNull decides between null and a real 0.
    return rst.wasNull() ? null : Integer.valueOf( n );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    int n = stmt.getInt( nStartPos );
    return stmt.wasNull() ? null : Integer.valueOf( n );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    if ( obj == null )
    {
      stmt.setNull( nStartPos, Types.INTEGER );
    }
    else
    {
      // Any Number is narrowed with intValue, so a Double 2.9 binds as 2.
      stmt.setInt( nStartPos, ( (Number) obj ).intValue() );
    }
    return 1;
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter( nStartPos, Types.INTEGER );
  }

  @Override
  protected Object convertToObject( String value )
  {
    // Surrounding spaces are allowed, so " 12 " gives 12; non-numeric text throws
    // NumberFormatException and a null value throws NullPointerException.
    return Integer.valueOf( value.trim() );
  }

  @Override
  protected String convertToString( Object value )
  {
    // The result is plain decimal text, which convertToObject reads back.
    return value.toString();
  }
}
