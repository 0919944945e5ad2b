/*
 * Maps Calendar properties to a timestamp column by carrying epoch milliseconds between Calendar
 * and java.sql.Timestamp in both directions. The text form is the millisecond count, and parsing
 * also accepts ISO date-times that carry an offset.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * Handles persistence of Calendar properties, stored as timestamps.
 */
public class CalendarMapping extends OneColumnMapping
{
  public CalendarMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
  }

  /**
   * @return a Calendar at the timestamp's time, or null
   */
  protected static Calendar toCalendar( Timestamp ts )
  {
    if ( ts == null )
    {
      return null;
    }
    // Only the instant comes from the timestamp, so the returned Calendar uses the JVM's default
    // time zone and locale.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis( ts.getTime() );
    return cal;
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    return toCalendar( rst.getTimestamp( getFullColumnName( strTableAlias ) ) );
  }

  @Override
  public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
      PersistenceException
  {
    return toCalendar( stmt.getTimestamp( nStartPos ) );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    if ( obj == null )
    {
      // Null binds a TIMESTAMP NULL, and toCalendar turns a NULL read back into null.
      stmt.setNull( nStartPos, Types.TIMESTAMP );
    }
    else
    {
      stmt.setTimestamp( nStartPos, new Timestamp( ( (Calendar) obj ).getTimeInMillis() ) );
    }
    return 1;
  }

  @Override
  public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
  {
    stmt.registerOutParameter( nStartPos, Types.TIMESTAMP );
  }

  /**
   * Parses milliseconds since the epoch, or an ISO date-time.
   */
  @Override
  protected Object convertToObject( String value )
  {
    Calendar cal = Calendar.getInstance();
    String v = value.trim();
    // Text made of an optional minus and digits is taken as milliseconds, so 1000 is one second
    // after the epoch. An overlong number throws NumberFormatException. Other text goes to
    // OffsetDateTime.parse, which needs an offset such as Z or +02:00 and throws
    // DateTimeParseException without one.
    if ( v.matches( "-?\\d+" ) )
    {
      cal.setTimeInMillis( Long.parseLong( v ) );
    }
    else
    {
      cal.setTimeInMillis( java.time.OffsetDateTime.parse( v ).toInstant().toEpochMilli() );
    }
    return cal;
  }

  @Override
  protected String convertToString( Object value )
  {
    // Only the milliseconds are written, so the Calendar's zone is lost. Parsing this string gives
    // the same instant in the default zone.
    return Long.toString( ( (Calendar) value ).getTimeInMillis() );
  }
}
