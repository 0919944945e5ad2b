/*
 * Maps a RowVersion property to one column, built from whatever object the driver returns for it.
 * Insert and update use are both NONE, so those statements do not write the column, while marshall
 * and registerOutParameter still bind or register it as a BIGINT. isVersioned only reports the
 * flag given to the constructor.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.RowVersion;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Handles persistence of RowVersion properties. The column is maintained by the database, so the
 * mapping is only read; a versioned mapping is the one used for optimistic locking.
 */
public class RowVersionMapping extends OneColumnMapping
{
  private final boolean _versioned;

  public RowVersionMapping( String strName, String strColumnName, boolean versioned )
  {
    super( strName, strColumnName, Use.NONE, Use.NONE, false );
    _versioned = versioned;
  }

  /**
   * @return true if the row version is checked on update
   */
  public boolean isVersioned()
  {
    return _versioned;
  }

  /**
   * Numeric versions arrive as Number and binary ones as byte[]; each byte becomes two uppercase
   * hex digits after "0x", e.g. {0x01, 0xAB} gives "0x01AB", and any other type falls back to
   * toString.
   */
  private static RowVersion toVersion( Object value )
  {
    if ( value == null )
    {
      return null;
    }
    if ( value instanceof Number )
    {
      return new RowVersion( ( (Number) value ).longValue() );
    }
    if ( value instanceof byte[] )
    {
      StringBuilder sb = new StringBuilder( "0x" );
      for ( byte b : (byte[]) value )
      {
        sb.append( String.format( "%02X", b ) );
      }
      return new RowVersion( sb.toString() );
    }
    return new RowVersion( value.toString() );
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    // getObject rather than getLong, so binary columns reach toVersion intact.
    return toVersion( rst.getObject( getFullColumnName( strTableAlias ) ) );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    return toVersion( stmt.getObject( nStartPos ) );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    RowVersion v = (RowVersion) obj;
    if ( v == null )
    {
      stmt.setNull( nStartPos, Types.BIGINT );
    }
    else
    {
      stmt.setLong( nStartPos, v.getValue() );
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
    // The string is passed to RowVersion as is, without the numeric or hex handling applied to
    // values read from the database.
    return new RowVersion( value );
  }

  @Override
  protected String convertToString( Object value )
  {
    return value.toString();
  }
}
