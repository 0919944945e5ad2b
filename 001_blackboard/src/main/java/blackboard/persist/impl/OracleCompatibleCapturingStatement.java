/*
 * Stands in for a JDBC PreparedStatement that never reaches a database. Each parameter setter goes
 * through capture, which stores the value and a java.sql.Types code under the parameter index.
 * getParameters and getSqlTypes then return both sets sorted by index. Row limit, fetch size,
 * timeout and the closed flag are kept as plain fields so a query can set and read them back.
 * Running SQL, batching, results, warnings, metadata and the other statement options throw
 * instead.
 */
package blackboard.persist.impl;

import java.sql.SQLException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A PreparedStatement that runs nothing: it records the parameter values a query sets, so that the
 * SQL and values can serve as the query's key. As on Oracle, an empty string is recorded as null,
 * so both give the same key.
 */
public class OracleCompatibleCapturingStatement extends AbstractPartialJDBCImplementation implements
    java.sql.PreparedStatement
{
  /**
   * Keyed by the 1-based parameter index; the TreeMap keeps index order whatever order the setters
   * ran in, and setting one index twice keeps the last value.
   */
  private final SortedMap<Integer, Object> _parameters = new TreeMap<>();
  /**
   * Written together with _parameters in capture, so both maps always hold the same keys.
   */
  private final SortedMap<Integer, Integer> _sqlTypes = new TreeMap<>();
  /**
   * These three are only stored and returned; nothing here acts on them.
   */
  private int _maxRows = 0;
  private int _fetchSize = 0;
  private int _queryTimeout = 0;
  /**
   * Set by close and read by isClosed; no other method checks it, so setters still record after
   * close.
   */
  private boolean _closed = false;

  /**
   * Only the value is normalised, never the type code: setString(1, "") records null with VARCHAR,
   * just as setNull(1, VARCHAR) does, so the two give the same key.
   */
  private void capture( int index, Object value, int sqlType )
  {
    // A null value fails the instanceof test and is stored as null unchanged; non-String values,
    // even empty ones, pass through as they are.
    _parameters.put( index, ( value instanceof String && ( (String) value ).isEmpty() ) ? null : value );
    _sqlTypes.put( index, sqlType );
  }

  /**
   * @return the recorded values in parameter order
   */
  public Object[] getParameters()
  {
    // Values come out in ascending index order. If only indexes 1 and 3 were set, the array has
    // two entries and nothing marks the gap at 2.
    return _parameters.values().toArray();
  }

  /**
   * @return the java.sql.Types of the recorded values in parameter order
   */
  public Integer[] getSqlTypes()
  {
    // Lines up entry for entry with getParameters, since both maps share the same keys.
    return _sqlTypes.values().toArray( new Integer[0] );
  }

  /**
   * @return the row limit the query set; 0 for none
   */
  public int getMaxRowsUnchecked()
  {
    // Reads the same field as getMaxRows.
    return _maxRows;
  }

  @Override
  public void setMaxRows( final int max )
  {
    // Any int is stored, negatives included; no range is checked here.
    _maxRows = max;
  }

  @Override
  public int getMaxRows()
  {
    return _maxRows;
  }

  @Override
  public void setFetchSize( final int rows )
  {
    _fetchSize = rows;
  }

  @Override
  public int getFetchSize()
  {
    return _fetchSize;
  }

  @Override
  public void setQueryTimeout( final int seconds )
  {
    _queryTimeout = seconds;
  }

  @Override
  public int getQueryTimeout()
  {
    return _queryTimeout;
  }

  @Override
  public void close()
  {
    // Only raises the flag; nothing is held that would need releasing.
    _closed = true;
  }

  @Override
  public boolean isClosed()
  {
    return _closed;
  }

  @Override
  public <T> T unwrap( final Class<T> iface ) throws SQLException
  {
    // The superclass helper does the unwrapping, with this object as the one to return.
    return unwrapSelf( this, iface );
  }

  @Override
  public boolean isWrapperFor( final Class<?> iface )
  {
    // True for this class and any of its supertypes or interfaces, such as PreparedStatement or
    // Statement; no other object is consulted.
    return iface.isInstance( this );
  }

  @Override
  public void addBatch() throws java.sql.SQLException
  {
    // This and the other methods that would run, batch, cancel or describe SQL throw whatever
    // unsupportedOperation builds rather than doing anything.
    throw unsupportedOperation();
  }

  @Override
  public void addBatch(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void cancel() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void clearBatch() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void clearParameters() throws java.sql.SQLException
  {
    // Recorded values cannot be cleared; setting an index again overwrites it, but earlier indexes
    // stay.
    throw unsupportedOperation();
  }

  @Override
  public void clearWarnings() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void closeOnCompletion() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean execute() throws java.sql.SQLException
  {
    // No SQL is ever sent, so a caller that tries to execute this statement fails.
    throw unsupportedOperation();
  }

  @Override
  public boolean execute(final java.lang.String p0, final int[] p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean execute(final java.lang.String p0, final java.lang.String[] p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean execute(final java.lang.String p0, final int p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean execute(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int[] executeBatch() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet executeQuery() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet executeQuery(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int executeUpdate() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int executeUpdate(final java.lang.String p0, final int[] p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int executeUpdate(final java.lang.String p0, final java.lang.String[] p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int executeUpdate(final java.lang.String p0, final int p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int executeUpdate(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.Connection getConnection() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int getFetchDirection() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException
  {
    // With nothing executed there are no keys to return, so this throws as well.
    throw unsupportedOperation();
  }

  @Override
  public int getMaxFieldSize() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean getMoreResults() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean getMoreResults(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getResultSet() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int getResultSetConcurrency() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int getResultSetHoldability() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int getResultSetType() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int getUpdateCount() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.SQLWarning getWarnings() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean isCloseOnCompletion() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean isPoolable() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setArray(final int p0, final java.sql.Array p1) throws java.sql.SQLException
  {
    // The Array object itself is recorded, not its elements.
    capture( p0, p1, java.sql.Types.ARRAY );
  }

  @Override
  public void setAsciiStream(final int p0, final java.io.InputStream p1, final int p2) throws java.sql.SQLException
  {
    // The stream is recorded unread and the length is dropped, so two calls that differ only in
    // length record the same entry.
    capture( p0, p1, java.sql.Types.LONGVARCHAR );
  }

  @Override
  public void setAsciiStream(final int p0, final java.io.InputStream p1, final long p2) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.LONGVARCHAR );
  }

  @Override
  public void setAsciiStream(final int p0, final java.io.InputStream p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.LONGVARCHAR );
  }

  @Override
  public void setBigDecimal(final int p0, final java.math.BigDecimal p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.DECIMAL );
  }

  @Override
  public void setBinaryStream(final int p0, final java.io.InputStream p1, final int p2) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.LONGVARBINARY );
  }

  @Override
  public void setBinaryStream(final int p0, final java.io.InputStream p1, final long p2) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.LONGVARBINARY );
  }

  @Override
  public void setBinaryStream(final int p0, final java.io.InputStream p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.LONGVARBINARY );
  }

  @Override
  public void setBlob(final int p0, final java.io.InputStream p1, final long p2) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.BLOB );
  }

  @Override
  public void setBlob(final int p0, final java.io.InputStream p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.BLOB );
  }

  @Override
  public void setBlob(final int p0, final java.sql.Blob p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.BLOB );
  }

  @Override
  public void setBoolean(final int p0, final boolean p1) throws java.sql.SQLException
  {
    // The boolean is boxed to Boolean before it is stored.
    capture( p0, p1, java.sql.Types.BOOLEAN );
  }

  @Override
  public void setByte(final int p0, final byte p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.TINYINT );
  }

  @Override
  public void setBytes(final int p0, final byte[] p1) throws java.sql.SQLException
  {
    // The array is stored as the same object the caller passed; an empty byte array is kept,
    // unlike an empty String.
    capture( p0, p1, java.sql.Types.VARBINARY );
  }

  @Override
  public void setCharacterStream(final int p0, final java.io.Reader p1, final int p2) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.LONGVARCHAR );
  }

  @Override
  public void setCharacterStream(final int p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.LONGVARCHAR );
  }

  @Override
  public void setCharacterStream(final int p0, final java.io.Reader p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.LONGVARCHAR );
  }

  @Override
  public void setClob(final int p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.CLOB );
  }

  @Override
  public void setClob(final int p0, final java.io.Reader p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.CLOB );
  }

  @Override
  public void setClob(final int p0, final java.sql.Clob p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.CLOB );
  }

  @Override
  public void setCursorName(final java.lang.String p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setDate(final int p0, final java.sql.Date p1, final java.util.Calendar p2) throws java.sql.SQLException
  {
    // The Calendar is dropped, so one date set with two different calendars records the same
    // entry.
    capture( p0, p1, java.sql.Types.DATE );
  }

  @Override
  public void setDate(final int p0, final java.sql.Date p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.DATE );
  }

  @Override
  public void setDouble(final int p0, final double p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.DOUBLE );
  }

  @Override
  public void setEscapeProcessing(final boolean p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setFetchDirection(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setFloat(final int p0, final float p1) throws java.sql.SQLException
  {
    // A float is recorded with REAL rather than FLOAT.
    capture( p0, p1, java.sql.Types.REAL );
  }

  @Override
  public void setInt(final int p0, final int p1) throws java.sql.SQLException
  {
    // setInt(1, 5) records an Integer but setLong(1, 5) a Long, and the two are not equal under
    // equals, so they give different keys.
    capture( p0, p1, java.sql.Types.INTEGER );
  }

  @Override
  public void setLong(final int p0, final long p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.BIGINT );
  }

  @Override
  public void setMaxFieldSize(final int p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setNCharacterStream(final int p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException
  {
    // The N variants record the national type codes, so they differ from the plain character
    // setters.
    capture( p0, p1, java.sql.Types.LONGNVARCHAR );
  }

  @Override
  public void setNCharacterStream(final int p0, final java.io.Reader p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.LONGNVARCHAR );
  }

  @Override
  public void setNClob(final int p0, final java.io.Reader p1, final long p2) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.NCLOB );
  }

  @Override
  public void setNClob(final int p0, final java.io.Reader p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.NCLOB );
  }

  @Override
  public void setNClob(final int p0, final java.sql.NClob p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.NCLOB );
  }

  @Override
  public void setNString(final int p0, final java.lang.String p1) throws java.sql.SQLException
  {
    // An empty string here also becomes null, but the NVARCHAR code is kept.
    capture( p0, p1, java.sql.Types.NVARCHAR );
  }

  @Override
  public void setNull(final int p0, final int p1, final java.lang.String p2) throws java.sql.SQLException
  {
    // The caller's type code is recorded; the type name is ignored.
    capture( p0, null, p1 );
  }

  @Override
  public void setNull(final int p0, final int p1) throws java.sql.SQLException
  {
    capture( p0, null, p1 );
  }

  @Override
  public void setObject(final int p0, final java.lang.Object p1, final int p2, final int p3) throws java.sql.SQLException
  {
    // The caller's target type is recorded; the scale or length argument is dropped.
    capture( p0, p1, p2 );
  }

  @Override
  public void setObject(final int p0, final java.lang.Object p1, final int p2) throws java.sql.SQLException
  {
    capture( p0, p1, p2 );
  }

  @Override
  public void setObject(final int p0, final java.lang.Object p1) throws java.sql.SQLException
  {
    // JAVA_OBJECT is recorded whatever the value's class, so setObject(1, "x") records a different
    // type code from setString(1, "x"); an empty String still becomes null.
    capture( p0, p1, java.sql.Types.JAVA_OBJECT );
  }

  @Override
  public void setPoolable(final boolean p0) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setRef(final int p0, final java.sql.Ref p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.REF );
  }

  @Override
  public void setRowId(final int p0, final java.sql.RowId p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.ROWID );
  }

  @Override
  public void setSQLXML(final int p0, final java.sql.SQLXML p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.SQLXML );
  }

  @Override
  public void setShort(final int p0, final short p1) throws java.sql.SQLException
  {
    // The short is boxed to Short with SMALLINT.
    capture( p0, p1, java.sql.Types.SMALLINT );
  }

  @Override
  public void setString(final int p0, final java.lang.String p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.VARCHAR );
  }

  @Override
  public void setTime(final int p0, final java.sql.Time p1, final java.util.Calendar p2) throws java.sql.SQLException
  {
    // As with dates, the Calendar is dropped and only the Time is recorded.
    capture( p0, p1, java.sql.Types.TIME );
  }

  @Override
  public void setTime(final int p0, final java.sql.Time p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.TIME );
  }

  @Override
  public void setTimestamp(final int p0, final java.sql.Timestamp p1, final java.util.Calendar p2) throws java.sql.SQLException
  {
    // The Calendar is dropped; only the Timestamp is recorded.
    capture( p0, p1, java.sql.Types.TIMESTAMP );
  }

  @Override
  public void setTimestamp(final int p0, final java.sql.Timestamp p1) throws java.sql.SQLException
  {
    capture( p0, p1, java.sql.Types.TIMESTAMP );
  }

  @Override
  public void setURL(final int p0, final java.net.URL p1) throws java.sql.SQLException
  {
    // The URL object is recorded with the DATALINK code.
    capture( p0, p1, java.sql.Types.DATALINK );
  }

  @Override
  public void setUnicodeStream(final int p0, final java.io.InputStream p1, final int p2) throws java.sql.SQLException
  {
    // Recorded like the ASCII streams, with LONGVARCHAR, and the length is dropped.
    capture( p0, p1, java.sql.Types.LONGVARCHAR );
  }
}
