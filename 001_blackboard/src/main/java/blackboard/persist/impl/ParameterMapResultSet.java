/*
 * Serves one row of in-memory values through the java.sql.ResultSet interface, so code written to
 * read query rows can read values held in arrays instead. Every typed getter passes through
 * value(), which checks that the row is still current and the position is in range, and records
 * whether the value was null for wasNull(). Numeric getters also go through number(), which turns
 * Booleans and parsable text into Numbers. Label-based getters resolve the label to a position
 * with findColumn() and then call the position-based form. The row is current from construction
 * until next() is called, after which every value read fails.
 */
package blackboard.persist.impl;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;

/**
 * A one-row ResultSet over values kept by column label, such as the parameters an object was
 * marshalled into: unmarshalling from it rebuilds the object without the database. It starts on
 * its row. Values are converted the way a JDBC driver converts the column types.
 */
public class ParameterMapResultSet extends AbstractPartialJDBCImplementation implements java.sql.ResultSet
{
  /**
   * Maps each column label to its 1-based position. findColumn() tries an exact key match before a
   * case-insensitive scan, so keys may be stored in any case.
   */
  private final Map<String, Integer> _labels;
  /**
   * Values indexed by position minus one. A null entry stands for SQL NULL, and the array length
   * sets the highest valid position.
   */
  private final Object[] _values;
  /**
   * May be null. It is read only by getSqlType(), and no getter consults it when converting a
   * value.
   */
  private final Integer[] _sqlTypes;
  /**
   * Starts true, so the single row can be read without first calling next(). next() clears it, and
   * from then on value() refuses every read.
   */
  private boolean _onRow = true;
  /**
   * Overwritten by each value() call, so wasNull() always describes the most recent column read by
   * any getter that goes through value(), whatever type that getter returns.
   */
  private boolean _wasNull = false;
  /**
   * Only close() sets this and only isClosed() reports it.
   */
  private boolean _closed = false;

  /**
   * @param labels the position (from 1) of each column label
   * @param values the values by position - 1
   * @param sqlTypes the java.sql.Types of the values by position - 1
   */
  public ParameterMapResultSet( Map<String, Integer> labels, Object[] values, Integer[] sqlTypes )
  {
    _labels = labels;
    _values = values;
    _sqlTypes = sqlTypes;
  }

  /**
   * @return the java.sql.Types of the column at the position (from 1)
   */
  public int getSqlType( int columnIndex )
  {
    // Falls back to Types.OTHER when no types array was given or the position lies past its end.
    // With three types, column 5 gives OTHER and column 2 gives _sqlTypes[1].
    return _sqlTypes == null || columnIndex > _sqlTypes.length ? java.sql.Types.OTHER : _sqlTypes[columnIndex - 1];
  }

  /**
   * Resolves a label to its 1-based position. A single hash lookup handles exact matches, and only
   * a miss triggers a linear scan with equalsIgnoreCase. If several keys differ from the label
   * only in case, the first one the map's iteration order reaches wins. For example, with labels
   * {"COURSE_ID"=1}, "course_id" misses the exact lookup and then matches in the scan, returning
   * 1.
   */
  @Override
  public int findColumn( final String columnLabel ) throws SQLException
  {
    Integer i = _labels.get( columnLabel );
    if ( i == null )
    {
      for ( Map.Entry<String, Integer> e : _labels.entrySet() )
      {
        if ( e.getKey().equalsIgnoreCase( columnLabel ) )
        {
          i = e.getValue();
          break;
        }
      }
    }
    // An unknown label raises SQLException rather than returning a sentinel position, so every
    // label-based getter fails the same way on a misspelled name.
    if ( i == null )
    {
      throw new SQLException( "No column " + columnLabel );
    }
    return i;
  }

  /**
   * The common gate for all value reads. It rejects reads once next() has moved past the row and
   * rejects positions outside 1..length. With three values, positions 0 and 4 throw, while
   * position 2 reads _values[1].
   */
  private Object value( int columnIndex ) throws SQLException
  {
    if ( !_onRow )
    {
      throw new SQLException( "The result set is not on a row" );
    }
    if ( columnIndex < 1 || columnIndex > _values.length )
    {
      throw new SQLException( "No column at position " + columnIndex );
    }
    Object v = _values[columnIndex - 1];
    // Set before returning so that a primitive getter reading a null can return 0 or false while
    // wasNull() still reports true.
    _wasNull = ( v == null );
    return v;
  }

  /**
   * Normalises a stored value to a Number for the numeric getters. Null passes straight through so
   * each caller picks its own zero, and Numbers are returned untouched so their own narrowing
   * rules apply later.
   */
  private Number number( int columnIndex ) throws SQLException
  {
    Object v = value( columnIndex );
    if ( v == null )
    {
      return null;
    }
    if ( v instanceof Number )
    {
      return (Number) v;
    }
    if ( v instanceof Boolean )
    {
      // A Boolean becomes 1 or 0, so a flag column read with getInt() yields 1 or 0 instead of
      // failing.
      return ( (Boolean) v ) ? 1 : 0;
    }
    try
    {
      // Any other object is parsed from its trimmed toString(). " 42 " becomes BigDecimal 42 and
      // "1.5E3" becomes 1.5E+3. "abc" raises SQLException carrying the NumberFormatException as
      // its cause.
      return new BigDecimal( v.toString().trim() );
    }
    catch ( NumberFormatException e )
    {
      throw new SQLException( "Column " + columnIndex + " is not a number: " + v, e );
    }
  }

  /**
   * The only row is current from construction, so readers read straight away. Calling next() moves
   * past that row and returns false, and every later value read throws.
   */
  @Override
  public boolean next()
  {
    _onRow = false;
    return false;
  }

  /**
   * Only marks the instance closed. No array or map is released.
   */
  @Override
  public void close()
  {
    _closed = true;
  }

  @Override
  public boolean isClosed()
  {
    return _closed;
  }

  @Override
  public boolean wasNull()
  {
    return _wasNull;
  }

  /**
   * Reports forward-only, which matches next() only moving off the row and every positioning
   * method throwing.
   */
  @Override
  public int getType()
  {
    return TYPE_FORWARD_ONLY;
  }

  /**
   * Reports read-only, which matches every update method throwing.
   */
  @Override
  public int getConcurrency()
  {
    return CONCUR_READ_ONLY;
  }

  /**
   * Returns the stored object as it is, with no conversion. Its runtime type is whatever the
   * caller put into the values array.
   */
  @Override
  public Object getObject( final int columnIndex ) throws SQLException
  {
    return value( columnIndex );
  }

  @Override
  public Object getObject( final String columnLabel ) throws SQLException
  {
    return getObject( findColumn( columnLabel ) );
  }

  /**
   * The type map is ignored, and the stored object is returned unchanged.
   */
  @Override
  public Object getObject( final int columnIndex, final Map<String, Class<?>> map ) throws SQLException
  {
    return getObject( columnIndex );
  }

  @Override
  public Object getObject( final String columnLabel, final Map<String, Class<?>> map ) throws SQLException
  {
    return getObject( columnLabel );
  }

  /**
   * Does no conversion and only checks the runtime type. A stored Integer asked for Number.class
   * is returned, but asked for Long.class it raises SQLException. A null value is returned as null
   * for any requested type.
   */
  @Override
  public <T> T getObject( final int columnIndex, final Class<T> type ) throws SQLException
  {
    Object v = value( columnIndex );
    if ( v == null || type.isInstance( v ) )
    {
      return type.cast( v );
    }
    throw new SQLException( "Column " + columnIndex + " is not a " + type.getName() );
  }

  @Override
  public <T> T getObject( final String columnLabel, final Class<T> type ) throws SQLException
  {
    return getObject( findColumn( columnLabel ), type );
  }

  /**
   * Uses toString() on whatever is stored. A Boolean.TRUE gives "true", and a Timestamp gives its
   * own yyyy-mm-dd hh:mm:ss.fffffffff form.
   */
  @Override
  public String getString( final int columnIndex ) throws SQLException
  {
    Object v = value( columnIndex );
    return v == null ? null : v.toString();
  }

  @Override
  public String getString( final String columnLabel ) throws SQLException
  {
    return getString( findColumn( columnLabel ) );
  }

  /**
   * National-character reads behave exactly like getString().
   */
  @Override
  public String getNString( final int columnIndex ) throws SQLException
  {
    return getString( columnIndex );
  }

  @Override
  public String getNString( final String columnLabel ) throws SQLException
  {
    return getString( columnLabel );
  }

  /**
   * A null value gives 0 and sets wasNull(). Fractions are dropped by longValue(), so a stored
   * BigDecimal 12.9 or the text "12.9" both return 12.
   */
  @Override
  public long getLong( final int columnIndex ) throws SQLException
  {
    Number n = number( columnIndex );
    return n == null ? 0L : n.longValue();
  }

  @Override
  public long getLong( final String columnLabel ) throws SQLException
  {
    return getLong( findColumn( columnLabel ) );
  }

  /**
   * Narrows through intValue(), which keeps the low 32 bits. A stored Long of 3000000000 comes
   * back as -1294967296, and "7.8" comes back as 7.
   */
  @Override
  public int getInt( final int columnIndex ) throws SQLException
  {
    Number n = number( columnIndex );
    return n == null ? 0 : n.intValue();
  }

  @Override
  public int getInt( final String columnLabel ) throws SQLException
  {
    return getInt( findColumn( columnLabel ) );
  }

  /**
   * Narrows through shortValue(). A stored 40000 comes back as -25536 (40000 - 65536), and
   * Boolean.TRUE comes back as 1.
   */
  @Override
  public short getShort( final int columnIndex ) throws SQLException
  {
    Number n = number( columnIndex );
    return n == null ? 0 : n.shortValue();
  }

  @Override
  public short getShort( final String columnLabel ) throws SQLException
  {
    return getShort( findColumn( columnLabel ) );
  }

  /**
   * Narrows through byteValue(). A stored 200 comes back as -56 (200 - 256).
   */
  @Override
  public byte getByte( final int columnIndex ) throws SQLException
  {
    Number n = number( columnIndex );
    return n == null ? 0 : n.byteValue();
  }

  @Override
  public byte getByte( final String columnLabel ) throws SQLException
  {
    return getByte( findColumn( columnLabel ) );
  }

  /**
   * Text such as "2.5" goes through BigDecimal and returns 2.5. A null value gives 0.0 with
   * wasNull() set.
   */
  @Override
  public double getDouble( final int columnIndex ) throws SQLException
  {
    Number n = number( columnIndex );
    return n == null ? 0d : n.doubleValue();
  }

  @Override
  public double getDouble( final String columnLabel ) throws SQLException
  {
    return getDouble( findColumn( columnLabel ) );
  }

  /**
   * Same path as getDouble() but narrowed with floatValue(), so precision beyond a float's is
   * lost.
   */
  @Override
  public float getFloat( final int columnIndex ) throws SQLException
  {
    Number n = number( columnIndex );
    return n == null ? 0f : n.floatValue();
  }

  @Override
  public float getFloat( final String columnLabel ) throws SQLException
  {
    return getFloat( findColumn( columnLabel ) );
  }

  /**
   * Does not use number(), so text that is not a number gives false instead of throwing. A null
   * value gives false with wasNull() set, and a stored Boolean is returned as it is.
   */
  @Override
  public boolean getBoolean( final int columnIndex ) throws SQLException
  {
    Object v = value( columnIndex );
    if ( v == null )
    {
      return false;
    }
    if ( v instanceof Boolean )
    {
      return (Boolean) v;
    }
    if ( v instanceof Number )
    {
      // Any number whose intValue() is non-zero is true. For example, 2 and -1 give true and 0
      // gives false.
      return ( (Number) v ).intValue() != 0;
    }
    // Trimming and Locale.ROOT lower-casing make "Y", "T", " True " and "1" all true, independent
    // of the default locale's case rules. Anything else, including "yes", "n" or an empty string,
    // is false.
    String s = v.toString().trim().toLowerCase( Locale.ROOT );
    return s.equals( "y" ) || s.equals( "t" ) || s.equals( "true" ) || s.equals( "1" );
  }

  @Override
  public boolean getBoolean( final String columnLabel ) throws SQLException
  {
    return getBoolean( findColumn( columnLabel ) );
  }

  /**
   * Returns a stored BigDecimal, including one parsed from text by number(), as the same object.
   */
  @Override
  public BigDecimal getBigDecimal( final int columnIndex ) throws SQLException
  {
    Number n = number( columnIndex );
    if ( n == null || n instanceof BigDecimal )
    {
      return (BigDecimal) n;
    }
    // Doubles and Floats go through BigDecimal.valueOf(double), which uses the shortest decimal
    // string, so 0.1d becomes 0.1. A Float is widened first, so 0.1f becomes 0.10000000149011612.
    // Every other Number goes through longValue(), so Integer 7 becomes 7 and Boolean.TRUE,
    // already 1 from number(), becomes 1.
    return ( n instanceof Double || n instanceof Float ) ? BigDecimal.valueOf( n.doubleValue() )
                                                         : BigDecimal.valueOf( n.longValue() );
  }

  @Override
  public BigDecimal getBigDecimal( final String columnLabel ) throws SQLException
  {
    return getBigDecimal( findColumn( columnLabel ) );
  }

  /**
   * The checks run in this order because Timestamp extends java.util.Date: testing Timestamp first
   * returns it unchanged and keeps its nanoseconds, whereas copying through getTime() would keep
   * only milliseconds. A java.sql.Date falls into the Date branch.
   */
  @Override
  public Timestamp getTimestamp( final int columnIndex ) throws SQLException
  {
    Object v = value( columnIndex );
    if ( v == null || v instanceof Timestamp )
    {
      return (Timestamp) v;
    }
    if ( v instanceof java.util.Date )
    {
      return new Timestamp( ( (java.util.Date) v ).getTime() );
    }
    if ( v instanceof java.util.Calendar )
    {
      return new Timestamp( ( (java.util.Calendar) v ).getTimeInMillis() );
    }
    // A Number is taken as milliseconds since the epoch, so 0 gives the epoch instant.
    if ( v instanceof Number )
    {
      return new Timestamp( ( (Number) v ).longValue() );
    }
    // Any other value must be text in the yyyy-[m]m-[d]d hh:mm:ss[.f...] form that
    // Timestamp.valueOf() parses.
    return Timestamp.valueOf( v.toString() );
  }

  @Override
  public Timestamp getTimestamp( final String columnLabel ) throws SQLException
  {
    return getTimestamp( findColumn( columnLabel ) );
  }

  /**
   * Accepts the same inputs as getTimestamp(). The java.sql.Date is built from the full
   * millisecond value, so the time of day is kept and not cut to midnight.
   */
  @Override
  public java.sql.Date getDate( final int columnIndex ) throws SQLException
  {
    Timestamp ts = getTimestamp( columnIndex );
    return ts == null ? null : new java.sql.Date( ts.getTime() );
  }

  @Override
  public java.sql.Date getDate( final String columnLabel ) throws SQLException
  {
    return getDate( findColumn( columnLabel ) );
  }

  /**
   * Accepts the same inputs as getTimestamp(). The java.sql.Time is built from the full
   * millisecond value, so the date part stays inside it.
   */
  @Override
  public java.sql.Time getTime( final int columnIndex ) throws SQLException
  {
    Timestamp ts = getTimestamp( columnIndex );
    return ts == null ? null : new java.sql.Time( ts.getTime() );
  }

  @Override
  public java.sql.Time getTime( final String columnLabel ) throws SQLException
  {
    return getTime( findColumn( columnLabel ) );
  }

  /**
   * A stored byte array is returned as the same array, not a copy. Any other value is encoded as
   * UTF-8 from its toString(), so "é" gives two bytes and the number 42 gives the bytes of "42".
   */
  @Override
  public byte[] getBytes( final int columnIndex ) throws SQLException
  {
    Object v = value( columnIndex );
    if ( v == null || v instanceof byte[] )
    {
      return (byte[]) v;
    }
    return v.toString().getBytes( java.nio.charset.StandardCharsets.UTF_8 );
  }

  @Override
  public byte[] getBytes( final String columnLabel ) throws SQLException
  {
    return getBytes( findColumn( columnLabel ) );
  }

  @Override
  public <T> T unwrap( final Class<T> iface ) throws SQLException
  {
    return unwrapSelf( this, iface );
  }

  /**
   * True for any class or interface this object is an instance of, such as ResultSet.class, and
   * false otherwise.
   */
  @Override
  public boolean isWrapperFor( final Class<?> iface )
  {
    return iface.isInstance( this );
  }

  /**
   * From here to the end, every override throws the exception built by the inherited
   * unsupportedOperation(). This covers positioning, streams, LOBs, Calendar-taking date reads,
   * metadata, warnings and every update method.
   */
  @Override
  public boolean absolute(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void afterLast() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void beforeFirst() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void cancelRowUpdates() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Callers that routinely clear warnings after a read will get the exception here too.
   */
  @Override
  public void clearWarnings() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void deleteRow() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean first() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Array getArray(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Array getArray(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.io.InputStream getAsciiStream(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.io.InputStream getAsciiStream(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * The scale-taking forms throw. The one-argument getBigDecimal() keeps the stored scale.
   */
  @Override
  public java.math.BigDecimal getBigDecimal(final java.lang.String p0, final int p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.math.BigDecimal getBigDecimal(final int p0, final int p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.io.InputStream getBinaryStream(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.io.InputStream getBinaryStream(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Blob getBlob(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Blob getBlob(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.io.Reader getCharacterStream(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.io.Reader getCharacterStream(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Clob getClob(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Clob getClob(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.lang.String getCursorName() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * The Calendar-taking date reads throw. The one-argument getDate(), getTime() and getTimestamp()
   * are the forms that convert.
   */
  @Override
  public java.sql.Date getDate(final java.lang.String p0, final java.util.Calendar p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Date getDate(final int p0, final java.util.Calendar p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int getFetchDirection() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int getFetchSize() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int getHoldability() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * No metadata object exists. Column positions come only from findColumn(), and types only from
   * getSqlType().
   */
  @Override
  public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.io.Reader getNCharacterStream(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.io.Reader getNCharacterStream(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.NClob getNClob(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.NClob getNClob(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Ref getRef(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Ref getRef(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Throws even though there is exactly one row.
   */
  @Override
  public int getRow() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.RowId getRowId(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.RowId getRowId(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.SQLXML getSQLXML(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.SQLXML getSQLXML(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * No Statement lies behind this result set.
   */
  @Override
  public java.sql.Statement getStatement() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Time getTime(final java.lang.String p0, final java.util.Calendar p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Time getTime(final int p0, final java.util.Calendar p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Timestamp getTimestamp(final java.lang.String p0, final java.util.Calendar p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Timestamp getTimestamp(final int p0, final java.util.Calendar p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.net.URL getURL(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.net.URL getURL(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.io.InputStream getUnicodeStream(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.io.InputStream getUnicodeStream(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Warnings are neither kept nor reported.
   */
  @Override
  public java.sql.SQLWarning getWarnings() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void insertRow() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * The cursor state cannot be queried. After next(), the only sign of the move is that value
   * reads throw.
   */
  @Override
  public boolean isAfterLast() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean isBeforeFirst() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean isFirst() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean isLast() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean last() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void moveToCurrentRow() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void moveToInsertRow() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Once next() has moved off the row there is no way back. Re-reading the values needs a new
   * instance.
   */
  @Override
  public boolean previous() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void refreshRow() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean relative(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean rowDeleted() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean rowInserted() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean rowUpdated() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setFetchDirection(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setFetchSize(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateArray(final java.lang.String p0, final java.sql.Array p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateArray(final int p0, final java.sql.Array p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateAsciiStream(final java.lang.String p0, final java.io.InputStream p1, final int p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateAsciiStream(final java.lang.String p0, final java.io.InputStream p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateAsciiStream(final java.lang.String p0, final java.io.InputStream p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateAsciiStream(final int p0, final java.io.InputStream p1, final int p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateAsciiStream(final int p0, final java.io.InputStream p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateAsciiStream(final int p0, final java.io.InputStream p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBigDecimal(final java.lang.String p0, final java.math.BigDecimal p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBigDecimal(final int p0, final java.math.BigDecimal p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBinaryStream(final java.lang.String p0, final java.io.InputStream p1, final int p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBinaryStream(final java.lang.String p0, final java.io.InputStream p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBinaryStream(final java.lang.String p0, final java.io.InputStream p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBinaryStream(final int p0, final java.io.InputStream p1, final int p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBinaryStream(final int p0, final java.io.InputStream p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBinaryStream(final int p0, final java.io.InputStream p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBlob(final java.lang.String p0, final java.io.InputStream p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBlob(final java.lang.String p0, final java.io.InputStream p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBlob(final java.lang.String p0, final java.sql.Blob p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBlob(final int p0, final java.io.InputStream p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBlob(final int p0, final java.io.InputStream p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBlob(final int p0, final java.sql.Blob p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBoolean(final java.lang.String p0, final boolean p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBoolean(final int p0, final boolean p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateByte(final java.lang.String p0, final byte p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateByte(final int p0, final byte p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBytes(final java.lang.String p0, final byte[] p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateBytes(final int p0, final byte[] p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateCharacterStream(final java.lang.String p0, final java.io.Reader p1, final int p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateCharacterStream(final java.lang.String p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateCharacterStream(final java.lang.String p0, final java.io.Reader p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateCharacterStream(final int p0, final java.io.Reader p1, final int p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateCharacterStream(final int p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateCharacterStream(final int p0, final java.io.Reader p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateClob(final java.lang.String p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateClob(final java.lang.String p0, final java.io.Reader p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateClob(final java.lang.String p0, final java.sql.Clob p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateClob(final int p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateClob(final int p0, final java.io.Reader p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateClob(final int p0, final java.sql.Clob p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateDate(final java.lang.String p0, final java.sql.Date p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateDate(final int p0, final java.sql.Date p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateDouble(final java.lang.String p0, final double p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateDouble(final int p0, final double p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateFloat(final java.lang.String p0, final float p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateFloat(final int p0, final float p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateInt(final java.lang.String p0, final int p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateInt(final int p0, final int p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateLong(final java.lang.String p0, final long p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateLong(final int p0, final long p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateNCharacterStream(final java.lang.String p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateNCharacterStream(final java.lang.String p0, final java.io.Reader p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateNCharacterStream(final int p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateNCharacterStream(final int p0, final java.io.Reader p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateNClob(final java.lang.String p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateNClob(final java.lang.String p0, final java.io.Reader p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateNClob(final java.lang.String p0, final java.sql.NClob p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateNClob(final int p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateNClob(final int p0, final java.io.Reader p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateNClob(final int p0, final java.sql.NClob p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateNString(final java.lang.String p0, final java.lang.String p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateNString(final int p0, final java.lang.String p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Writing null back is unsupported, like every other update, because the row is read-only.
   */
  @Override
  public void updateNull(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateNull(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateObject(final java.lang.String p0, final java.lang.Object p1, final int p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateObject(final java.lang.String p0, final java.lang.Object p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateObject(final int p0, final java.lang.Object p1, final int p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateObject(final int p0, final java.lang.Object p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateRef(final java.lang.String p0, final java.sql.Ref p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateRef(final int p0, final java.sql.Ref p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * The row cannot be written back. The values array changes only through whoever built it.
   */
  @Override
  public void updateRow() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateRowId(final java.lang.String p0, final java.sql.RowId p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateRowId(final int p0, final java.sql.RowId p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateSQLXML(final java.lang.String p0, final java.sql.SQLXML p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateSQLXML(final int p0, final java.sql.SQLXML p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateShort(final java.lang.String p0, final short p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateShort(final int p0, final short p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateString(final java.lang.String p0, final java.lang.String p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateString(final int p0, final java.lang.String p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateTime(final java.lang.String p0, final java.sql.Time p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateTime(final int p0, final java.sql.Time p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void updateTimestamp(final java.lang.String p0, final java.sql.Timestamp p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * The last update form also throws, so no update path through this interface exists.
   */
  @Override
  public void updateTimestamp(final int p0, final java.sql.Timestamp p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

}
