package blackboard.db;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.RowVersion;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * Helpers for JDBC code: null-safe reading and binding of the column conventions of the schema
 * (flags stored as 'Y'/'N', timestamps as {@link Calendar}, text with a format code), closing of
 * JDBC resources and a few vendor dependent operations.
 */
public final class DbUtil
{
  /** Format of dates kept as text, see {@link #calendarToString(Calendar)}. */
  public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /**
   * This pattern is only a fallback for stringToCalendar. calendarToString always writes
   * DATE_FORMAT.
   */
  private static final String DATE_ONLY_FORMAT = "yyyy-MM-dd";

  private DbUtil()
  {
  }

  // ============== closing ===============

  /**
   * Closes a result set, statement or connection, ignoring {@code null} and any error.
   */
  public static void close( AutoCloseable resource )
  {
    if ( resource == null )
    {
      return;
    }
    try
    {
      resource.close();
    }
    catch ( Exception e )
    {
      // nothing left to do with it
    }
  }

  /**
   * Rolls back the connection's transaction, ignoring {@code null} and any error.
   */
  public static void rollbackConnection( Connection con )
  {
    if ( con == null )
    {
      return;
    }
    try
    {
      // Rollback is only valid on an open connection in manual-commit mode; JDBC throws when
      // auto-commit is on.
      if ( !con.isClosed() && !con.getAutoCommit() )
      {
        con.rollback();
      }
    }
    catch ( SQLException e )
    {
      // the connection is unusable; its pool discards it
    }
  }

  // ============== flags ===============

  /**
   * @return "Y" for {@code true}, "N" for {@code false} or {@code null}
   */
  public static String booleanToYN( Boolean value )
  {
    // The null check comes before unboxing, so null maps to "N" instead of throwing.
    return value != null && value ? "Y" : "N";
  }

  /**
   * @param value a flag as read from the database ("Y"/"N", or a boolean column's text)
   * @return {@code true} for "Y", "T", "true" or "1" (any case); {@code false} otherwise,
   *         including {@code null}
   */
  public static boolean safeBoolean( String value )
  {
    if ( value == null )
    {
      return false;
    }
    // The value is trimmed because CHAR columns can come back padded with spaces.
    String v = value.trim();
    return "Y".equalsIgnoreCase( v ) || "T".equalsIgnoreCase( v ) || "true".equalsIgnoreCase( v ) || "1".equals( v );
  }

  // ============== reading ===============

  public static boolean getBoolean( ResultSet rs, String column ) throws SQLException
  {
    return getBoolean( rs, column, false );
  }

  /**
   * @return the flag in the column, or the default when it is SQL NULL
   */
  public static boolean getBoolean( ResultSet rs, String column, boolean defaultValue ) throws SQLException
  {
    String value = rs.getString( column );
    // The default applies only to SQL NULL. Any other text, even an empty string, is false unless
    // safeBoolean accepts it.
    return value == null ? defaultValue : safeBoolean( value );
  }

  /**
   * @return the first character of the column, or <code>'\0'</code> when it is SQL NULL or empty
   */
  public static char getChar( ResultSet rs, String column ) throws SQLException
  {
    String value = rs.getString( column );
    // An empty string is treated like NULL, because some databases return one for the other.
    return value == null || value.isEmpty() ? '\0' : value.charAt( 0 );
  }

  /**
   * @return the value of the column, or {@code null} when it is SQL NULL
   */
  public static Integer getInteger( ResultSet rs, String column ) throws SQLException
  {
    // getInt returns 0 for SQL NULL. wasNull must be asked right after the read to tell NULL from
    // a real 0.
    int value = rs.getInt( column );
    return rs.wasNull() ? null : value;
  }

  public static int getInteger( ResultSet rs, String column, int defaultValue ) throws SQLException
  {
    int value = rs.getInt( column );
    return rs.wasNull() ? defaultValue : value;
  }

  /**
   * @return the value of the column, 0 when it is SQL NULL
   */
  public static long getLong( ResultSet rs, String column ) throws SQLException
  {
    // Unlike getInteger, this does not distinguish SQL NULL, which reads as 0.
    return rs.getLong( column );
  }

  public static long getLong( ResultSet rs, String column, long defaultValue ) throws SQLException
  {
    long value = rs.getLong( column );
    return rs.wasNull() ? defaultValue : value;
  }

  public static String getString( ResultSet rs, String column ) throws SQLException
  {
    return rs.getString( column );
  }

  public static String getString( ResultSet rs, String column, String defaultValue ) throws SQLException
  {
    String value = rs.getString( column );
    return value == null ? defaultValue : value;
  }

  public static BigDecimal getBigDecimal( ResultSet rs, String column, BigDecimal defaultValue ) throws SQLException
  {
    BigDecimal value = rs.getBigDecimal( column );
    return value == null ? defaultValue : value;
  }

  /**
   * @param stripTrailingZeros whether to drop trailing zeros of the fraction (e.g. 10.5000 becomes
   *          10.5)
   */
  public static BigDecimal getBigDecimal( ResultSet rs, String column, BigDecimal defaultValue,
                                          boolean stripTrailingZeros )
    throws SQLException
  {
    BigDecimal value = getBigDecimal( rs, column, defaultValue );
    if ( value != null && stripTrailingZeros )
    {
      value = value.stripTrailingZeros();
      // stripTrailingZeros can leave a negative scale: 100.00 becomes 1E+2. setScale(0) turns that
      // back into 100 without changing the value.
      if ( value.scale() < 0 )
      {
        value = value.setScale( 0 );
      }
    }
    return value;
  }

  /**
   * @return the timestamp in the column, {@code null} when it is SQL NULL
   */
  public static Calendar getCalendar( ResultSet rs, String column ) throws SQLException
  {
    return safeCalendar( rs.getTimestamp( column ) );
  }

  public static Calendar getCalendar( ResultSet rs, String column, Calendar defaultValue ) throws SQLException
  {
    Calendar value = getCalendar( rs, column );
    return value == null ? defaultValue : value;
  }

  /**
   * @return the time as a calendar in the default time zone, {@code null} for {@code null}
   */
  public static Calendar safeCalendar( Timestamp timestamp )
  {
    if ( timestamp == null )
    {
      return null;
    }
    // The instant is kept, but the calendar is in the JVM's default time zone, not the database's.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis( timestamp.getTime() );
    return cal;
  }

  /**
   * @return the id in a primary or foreign key column, {@code null} when it is SQL NULL
   */
  public static Id getId( ResultSet rs, String column, DataType dataType ) throws SQLException
  {
    long pk = rs.getLong( column );
    // getLong returns 0 for NULL, so wasNull is checked before an id is made.
    if ( rs.wasNull() )
    {
      return null;
    }
    try
    {
      return Id.generateId( dataType, pk );
    }
    catch ( PersistenceException e )
    {
      // The failure is rethrown as SQLException, so row readers handle a single exception type;
      // the original is kept as the cause.
      throw new SQLException( "Cannot make an id of " + column + ": " + e.getMessage(), e );
    }
  }

  /**
   * @return the row version in the column, {@code null} when it is SQL NULL
   */
  public static RowVersion getRowVersion( ResultSet rs, String column ) throws SQLException
  {
    long version = rs.getLong( column );
    return rs.wasNull() ? null : new RowVersion( version );
  }

  /**
   * Reads text stored with a format code column ("H" HTML, "S" smart text, "P" plain text).
   *
   * @return the text, {@code null} when the text column is SQL NULL
   */
  public static FormattedText getFormattedText( ResultSet rs, String textColumn, String typeColumn ) throws SQLException
  {
    String text = rs.getString( textColumn );
    if ( text == null )
    {
      return null;
    }
    return new FormattedText( text, toTextType( rs.getString( typeColumn ) ) );
  }

  private static FormattedText.Type toTextType( String code )
  {
    if ( code != null )
    {
      // The code is trimmed and upper-cased, so " h" means HTML. A null or unknown code gives
      // DEFAULT.
      switch ( code.trim().toUpperCase() )
      {
        case "H":
          return FormattedText.Type.HTML;
        case "S":
          return FormattedText.Type.SMART_TEXT;
        case "P":
          return FormattedText.Type.PLAIN_TEXT;
        default:
          break;
      }
    }
    return FormattedText.Type.DEFAULT;
  }

  /**
   * Converts text to a value of the JDBC type, for binding with <code>setObject</code>.
   *
   * @param value the text, may be {@code null}
   * @param sqlType a {@link Types} constant
   * @return the converted value, {@code null} for {@code null}
   */
  public static Object toObject( String value, int sqlType )
  {
    if ( value == null )
    {
      return null;
    }
    // Numeric text is trimmed, and malformed text throws NumberFormatException. DATE and TIMESTAMP
    // text throws IllegalArgumentException. BIT and BOOLEAN never throw, and any other type
    // returns the text unchanged.
    switch ( sqlType )
    {
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
        return Integer.valueOf( value.trim() );
      case Types.BIGINT:
        return Long.valueOf( value.trim() );
      case Types.NUMERIC:
      case Types.DECIMAL:
        return new BigDecimal( value.trim() );
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
        return Double.valueOf( value.trim() );
      case Types.BIT:
      case Types.BOOLEAN:
        return safeBoolean( value );
      case Types.DATE:
        return java.sql.Date.valueOf( value.trim() );
      case Types.TIMESTAMP:
        return Timestamp.valueOf( value.trim() );
      default:
        return value;
    }
  }

  // ============== binding ===============

  public static void setString( PreparedStatement stmt, int index, String value ) throws SQLException
  {
    if ( value == null )
    {
      // setNull needs a type; VARCHAR matches what setString binds.
      stmt.setNull( index, Types.VARCHAR );
    }
    else
    {
      stmt.setString( index, value );
    }
  }

  /**
   * Binds national character text (SQL Server's NVARCHAR); other databases store all text as
   * Unicode and take it as a plain string.
   */
  public static void setNString( BbDatabase db, PreparedStatement stmt, int index, String value ) throws SQLException
  {
    if ( value == null )
    {
      // The NULL type follows the non-null branch: NVARCHAR on SQL Server, VARCHAR elsewhere.
      stmt.setNull( index, isSqlServer( db ) ? Types.NVARCHAR : Types.VARCHAR );
    }
    else if ( isSqlServer( db ) )
    {
      stmt.setNString( index, value );
    }
    else
    {
      stmt.setString( index, value );
    }
  }

  /**
   * Binds a large text. PostgreSQL keeps large text in <code>text</code> columns, which take a
   * plain string.
   */
  public static void setClob( BbDatabase db, PreparedStatement stmt, int index, String value ) throws SQLException
  {
    if ( value == null )
    {
      // The NULL type matches the column kind: VARCHAR for PostgreSQL text, CLOB elsewhere.
      stmt.setNull( index, isPostgreSQL( db ) ? Types.VARCHAR : Types.CLOB );
    }
    else if ( isPostgreSQL( db ) )
    {
      stmt.setString( index, value );
    }
    else
    {
      // The stream length is the number of chars in the string.
      stmt.setCharacterStream( index, new StringReader( value ), value.length() );
    }
  }

  public static void setNClob( BbDatabase db, PreparedStatement stmt, int index, String value ) throws SQLException
  {
    // A null value goes to setClob, which binds NULL with the CLOB or VARCHAR type.
    if ( isSqlServer( db ) && value != null )
    {
      stmt.setNCharacterStream( index, new StringReader( value ), value.length() );
    }
    else
    {
      setClob( db, stmt, index, value );
    }
  }

  /**
   * Binds binary data. PostgreSQL keeps it in <code>bytea</code> columns, which take the bytes.
   */
  public static void setBlob( BbDatabase db, PreparedStatement stmt, int index, byte[] value ) throws SQLException
  {
    if ( value == null )
    {
      // BINARY matches PostgreSQL bytea columns; other databases get BLOB.
      stmt.setNull( index, isPostgreSQL( db ) ? Types.BINARY : Types.BLOB );
    }
    else if ( isPostgreSQL( db ) )
    {
      stmt.setBytes( index, value );
    }
    else
    {
      stmt.setBinaryStream( index, new java.io.ByteArrayInputStream( value ), value.length );
    }
  }

  public static void setInteger( PreparedStatement stmt, int index, Integer value ) throws SQLException
  {
    if ( value == null )
    {
      stmt.setNull( index, Types.INTEGER );
    }
    else
    {
      stmt.setInt( index, value );
    }
  }

  public static void setLong( PreparedStatement stmt, int index, Long value ) throws SQLException
  {
    if ( value == null )
    {
      stmt.setNull( index, Types.BIGINT );
    }
    else
    {
      stmt.setLong( index, value );
    }
  }

  public static void setFloat( PreparedStatement stmt, int index, Float value ) throws SQLException
  {
    if ( value == null )
    {
      stmt.setNull( index, Types.REAL );
    }
    else
    {
      stmt.setFloat( index, value );
    }
  }

  public static void setDouble( PreparedStatement stmt, int index, Double value ) throws SQLException
  {
    if ( value == null )
    {
      stmt.setNull( index, Types.DOUBLE );
    }
    else
    {
      stmt.setDouble( index, value );
    }
  }

  public static void setBigDecimal( PreparedStatement stmt, int index, BigDecimal value ) throws SQLException
  {
    if ( value == null )
    {
      stmt.setNull( index, Types.NUMERIC );
    }
    else
    {
      stmt.setBigDecimal( index, value );
    }
  }

  /**
   * Binds a flag as 'Y' or 'N'; {@code null} binds SQL NULL.
   */
  public static void setBoolean( PreparedStatement stmt, int index, Boolean value ) throws SQLException
  {
    if ( value == null )
    {
      // CHAR is used because flags are stored as a single character.
      stmt.setNull( index, Types.CHAR );
    }
    else
    {
      stmt.setString( index, booleanToYN( value ) );
    }
  }

  public static void setChar( PreparedStatement stmt, int index, char value ) throws SQLException
  {
    // This always binds one character. The '\0' that getChar returns for NULL or empty is bound as
    // that character, not as SQL NULL.
    stmt.setString( index, String.valueOf( value ) );
  }

  /**
   * Binds a calendar as a timestamp; {@code null} binds SQL NULL.
   */
  public static void setCalendar( PreparedStatement stmt, int index, Calendar value ) throws SQLException
  {
    if ( value == null )
    {
      stmt.setNull( index, Types.TIMESTAMP );
    }
    else
    {
      // Only the instant is bound. The calendar's own time zone is not passed to the driver.
      stmt.setTimestamp( index, new Timestamp( value.getTimeInMillis() ) );
    }
  }

  // ============== dates as text ===============

  /**
   * @return the calendar as text in the format {@value #DATE_FORMAT}, {@code null} for {@code null}
   */
  public static String calendarToString( Calendar cal )
  {
    if ( cal == null )
    {
      return null;
    }
    // SimpleDateFormat is not thread safe, so a new one is made per call. It formats in the
    // calendar's zone, so the text shows that zone's wall-clock time.
    SimpleDateFormat format = new SimpleDateFormat( DATE_FORMAT );
    format.setTimeZone( cal.getTimeZone() );
    return format.format( cal.getTime() );
  }

  /**
   * Parses text written by {@link #calendarToString(Calendar)}, or a date alone (yyyy-MM-dd).
   *
   * @return the calendar, {@code null} for empty or unreadable text
   */
  public static Calendar stringToCalendar( String value )
  {
    if ( value == null || value.trim().isEmpty() )
    {
      return null;
    }
    String v = value.trim();
    // The full pattern must come first. parse ignores trailing text, so the date-only pattern
    // would accept a full timestamp and drop its time of day.
    for ( String pattern : new String[] { DATE_FORMAT, DATE_ONLY_FORMAT } )
    {
      SimpleDateFormat format = new SimpleDateFormat( pattern );
      // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them over.
      format.setLenient( false );
      try
      {
        // Parsing uses the default time zone. Text written from a calendar in another zone reads
        // back as the same wall-clock time in the default zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime( format.parse( v ) );
        return cal;
      }
      catch ( ParseException e )
      {
        // try the next pattern
      }
    }
    return null;
  }

  /**
   * @return the current time of the default database
   */
  public static Calendar getCurrentDbCalendar()
  {
    BbDatabase db = BbDatabase.getDefaultInstance();
    ConnectionManager cm = db.getConnectionManager();
    Connection con = null;
    Statement stmt = null;
    ResultSet rs = null;
    try
    {
      con = cm.getConnection();
      stmt = con.createStatement();
      rs = stmt.executeQuery( db.getType().getStatements().selectCurrentTimestamp() );
      // The statement is expected to return one row. With no row, getTimestamp throws, which
      // surfaces as PersistenceRuntimeException.
      rs.next();
      return safeCalendar( rs.getTimestamp( 1 ) );
    }
    catch ( SQLException | ConnectionNotAvailableException e )
    {
      // The error is wrapped unchecked, so callers of this helper do not declare SQL errors.
      throw new PersistenceRuntimeException( e );
    }
    finally
    {
      // Resources are closed in reverse order of opening, before the connection goes back to the
      // pool.
      close( rs );
      close( stmt );
      cm.releaseConnection( con );
    }
  }

  // ============== misc ===============

  /**
   * @return the text as a SQL string literal (quoted, with quotes doubled); NULL for {@code null}
   */
  public static String getLiteral( String value )
  {
    // Only single quotes are escaped, by doubling: It's becomes 'It''s'.
    return value == null ? "NULL" : "'" + value.replace( "'", "''" ) + "'";
  }

  /**
   * Shortens a label (alias) that is too long for the database into the prefix followed by a
   * hash of the label; the same label always gives the same result.
   */
  public static String getSafeDatabaseLabel( String label, String prefix )
  {
    // The label is always hashed, even when it is short. toHexString gives the unsigned form of a
    // negative hash, so the result is at most the prefix plus 8 hex digits. Different labels can
    // share a hash, and a null label throws NullPointerException.
    return prefix + Integer.toHexString( label.hashCode() );
  }

  /**
   * Switches the connection's schema path, where the database type has one.
   *
   * @param codeFirst whether the code schema comes before the data schema
   */
  public static void setSchemaPath( Connection con, DbType dbType, boolean codeFirst ) throws SQLException
  {
    String sql = dbType.getDML().getSchemaPathSql( codeFirst );
    // A null or empty statement means the type has no schema path, so nothing is executed.
    if ( sql == null || sql.isEmpty() )
    {
      return;
    }
    try ( Statement stmt = con.createStatement() )
    {
      stmt.execute( sql );
    }
  }

  /**
   * @return {@code true} if the exception, or one of its causes, reports a violated integrity
   *         constraint
   */
  public static boolean isIntegrityConstraintViolation( Throwable e )
  {
    for ( Throwable cur = e; cur != null; cur = cur.getCause() )
    {
      if ( cur instanceof SQLException )
      {
        SQLException sql = (SQLException) cur;
        // SQL state class "23" is the SQL standard's integrity constraint violation class, so this
        // also catches drivers that do not use the dedicated subclass.
        if ( sql instanceof java.sql.SQLIntegrityConstraintViolationException
             || ( sql.getSQLState() != null && sql.getSQLState().startsWith( "23" ) ) )
        {
          return true;
        }
      }
      // This stops on an exception that names itself as its cause, which would otherwise loop
      // forever.
      if ( cur.getCause() == cur )
      {
        break;
      }
    }
    return false;
  }

  /**
   * Runs the work under a savepoint of the current thread's transaction on the default database:
   * if it fails, only its own changes are rolled back and the transaction goes on. Outside of a
   * transaction the work runs as it is.
   *
   * @return the work's result
   * @throws PersistenceException if the work fails with a checked exception
   */
  public static <T> T callWithSavepointRollback( Callable<T> work ) throws PersistenceException
  {
    ConnectionManager cm = ConnectionManager.getDefaultInstance();
    Connection con = null;
    Savepoint savepoint = null;
    try
    {
      // A savepoint is set only inside a transaction. Otherwise savepoint stays null, and a
      // failing work's changes are not rolled back here.
      if ( cm.isInTransaction( null ) )
      {
        con = cm.getConnection();
        savepoint = con.setSavepoint();
      }
    }
    catch ( SQLException | ConnectionNotAvailableException e )
    {
      throw new PersistenceException( "Could not set a savepoint", e );
    }

    try
    {
      T result = work.call();
      // The savepoint is released only where the database type supports it; otherwise it ends with
      // the transaction.
      if ( savepoint != null && cm.getDbType().getProperties().supportsReleaseSavepoint() )
      {
        con.releaseSavepoint( savepoint );
      }
      return result;
    }
    catch ( Exception e )
    {
      if ( savepoint != null )
      {
        try
        {
          // Rolling back to the savepoint undoes only the work's changes, so the surrounding
          // transaction can continue.
          con.rollback( savepoint );
        }
        catch ( SQLException re )
        {
          // A rollback failure is attached as suppressed, so the work's own exception is the one
          // reported.
          e.addSuppressed( re );
        }
      }
      // Runtime exceptions and PersistenceException are rethrown as they are. Any other checked
      // exception is wrapped in a PersistenceException.
      if ( e instanceof RuntimeException )
      {
        throw (RuntimeException) e;
      }
      if ( e instanceof PersistenceException )
      {
        throw (PersistenceException) e;
      }
      throw new PersistenceException( e.getMessage(), e );
    }
  }

  private static boolean isPostgreSQL( BbDatabase db )
  {
    // A null database counts as neither type, so binding falls back to the generic JDBC calls. The
    // identity comparison works because the enum constants are the shared instances.
    return db != null && db.getType().getUnderlyingDbType() == DbTypes.PostgreSQL;
  }

  private static boolean isSqlServer( BbDatabase db )
  {
    return db != null && db.getType().getUnderlyingDbType() == DbTypes.SQLServer;
  }
}
