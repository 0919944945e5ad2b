/*
 * Maps Boolean properties to one character column. Writes bind 'Y', 'N' or a CHAR NULL, and reads
 * from result sets, procedure outputs and text all go through parse.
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
 * Handles persistence of boolean properties, stored as the indicator 'Y' or 'N'. Reading also
 * accepts a database boolean or a number.
 */
public class BooleanMapping extends OneColumnMapping
{
  public BooleanMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
  }

  /**
   * @return the Boolean for a stored indicator: Y, y, T, t, true or 1 is true; null for null
   */
  public static Boolean parse( String value )
  {
    if ( value == null )
    {
      return null;
    }
    // Trimming lets a blank-padded CHAR such as "Y " still read as true. Any other text, including
    // N, 0 or false, reads as false rather than null.
    String v = value.trim();
    return v.equalsIgnoreCase( "Y" ) || v.equalsIgnoreCase( "T" ) || v.equalsIgnoreCase( "true" ) || v.equals( "1" );
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    return parse( rst.getString( getFullColumnName( strTableAlias ) ) );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    return parse( stmt.getString( nStartPos ) );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    if ( obj == null )
    {
      // Null is bound as SQL NULL rather than 'N', so it reads back as null through parse.
      stmt.setNull( nStartPos, Types.CHAR );
    }
    else
    {
      // The unboxing cast makes a value that is not a Boolean fail with ClassCastException.
      stmt.setString( nStartPos, ( (Boolean) obj ) ? "Y" : "N" );
    }
    return 1;
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter( nStartPos, Types.CHAR );
  }

  @Override
  protected Object convertToObject( String value )
  {
    return parse( value );
  }

  @Override
  protected String convertToString( Object value )
  {
    // The text form is true or false, which parse also accepts, so convertToString followed by
    // convertToObject gives back the same value. A null value fails on unboxing.
    return ( (Boolean) value ) ? "true" : "false";
  }
}
