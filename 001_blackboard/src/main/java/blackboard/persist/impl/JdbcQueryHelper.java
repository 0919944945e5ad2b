/*
 * Wraps one JDBC prepared statement and its result set so callers can bind parameters in a fluent
 * chain, run an update or query, and read typed, null-aware column values. Construction prepares
 * the statement at once. If no connection is passed in, it borrows one from the default database's
 * ConnectionManager, and close, silentClose or closeAndThrowRuntime later releases it. The usual
 * order is construct, bind with set* methods using 1-based indexes, then call an execute method or
 * a reading method. Reading methods such as next, forEach, getFirst* and getAllIds run the query
 * if it has not run yet, and all but next close the helper afterward. JDBC failures come back as
 * unchecked exceptions.
 */
package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.RowVersion;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Usable in try-with-resources: close releases the result set, the statement and, only when this
 * helper borrowed it, the connection.
 */
public class JdbcQueryHelper implements AutoCloseable {
  /**
   * Column names handed to prepareStatement so the driver reports pk1 as the generated key; the
   * empty array is used instead when the database type uses auto-increment primary keys.
   */
  private static final String[] GEN_KEY_PK1 = {"pk1"};
  private static final String[] GEN_KEY_NONE = new String[0];

  /**
   * Stays null for a helper built from a ResultSet, so such a helper can only read rows.
   */
  private PreparedStatement _ps;
  private ResultSet _rs;
  private BbDatabase _database;
  /**
   * _conMgr and _con are set only when init borrowed a connection; every release is guarded by
   * these fields, so a caller-supplied connection is never released here.
   */
  private ConnectionManager _conMgr;
  private Connection _con;
  /**
   * Read by init and executeUpdate, so constructors must set it before calling init.
   */
  private boolean _getGeneratedId;
  /**
   * Holds the key read by executeUpdate; stays 0 until a key row comes back.
   */
  private long _generatedPk1;

  /**
   * A null connection makes init borrow one from the default database.
   */
  public JdbcQueryHelper(final String query) {
    this((Connection) null, query, false);
  }

  public JdbcQueryHelper(final Connection con, final String query) {
    this(con, query, false);
  }

  /**
   * When callable is true the statement comes from prepareCall, and generated-key handling does
   * not apply.
   */
  public JdbcQueryHelper(final Connection con, final String query, final boolean callable) {
    init(con, query, callable);
  }

  public JdbcQueryHelper(final String query, final boolean getGeneratedId) {
    // Set before init because init decides from it how to prepare the statement.
    _getGeneratedId = getGeneratedId;
    init(null, query, false);
  }

  /**
   * returns a new query helper instance.
   */
  public static JdbcQueryHelper get(final String query) {
    return new JdbcQueryHelper(query);
  }

  /* @return true if running against Oracle (DEPRECATED) */
  @Deprecated
  public static boolean isOracle() {
    return BbDatabase.getDefaultInstance().isOracle();
  }

  /**
   * Prepares the statement on the given connection or on a freshly borrowed one. On failure it
   * releases only a borrowed connection and rethrows as unchecked.
   */
  private void init(final Connection con, final String query, final boolean callable) {
    try {
      Connection localCon = con;
      if (null == localCon) {
        // The borrowed connection is kept in _con so it can be released later.
        _conMgr = getDatabase().getConnectionManager();
        _con = _conMgr.getConnection();
        localCon = _con;
      }

      if (callable) {
        _ps = localCon.prepareCall(query);
      } else {
        if (_getGeneratedId) {
          final DbType dbType = getDatabase().getType();
          // Auto-increment databases get an empty column list, while others are asked for pk1 by
          // name. executeUpdate reads the key either way.
          final String[] columnNames = dbType.getProperties().usesAutoIncrementPrimaryKeys()
              ? GEN_KEY_NONE : GEN_KEY_PK1;
          _ps = localCon.prepareStatement(query, columnNames);
        } else {
          _ps = localCon.prepareStatement(query);
        }
      }
    } catch (ConnectionNotAvailableException e) {
      throw new PersistenceRuntimeException(e);
    } catch (SQLException e) {
      // Only a connection this helper borrowed is non-null here; a caller's connection is left
      // open.
      if (null != _con) {
        _conMgr.releaseConnection(_con);
      }
      throw new PersistenceRuntimeException(e);
    } catch (RuntimeException e) {
      if (null != _con) {
        _conMgr.releaseConnection(_con);
      }
      throw e;
    }
  }

  /**
   * Looks up the default database once per helper and caches it for init and the LOB setters.
   */
  private BbDatabase getDatabase() {
    if (null == _database) {
      _database = DatabaseContainer.getDefaultInstance().getBbDatabase();
    }
    return _database;
  }

  @Deprecated
  public JdbcQueryHelper(final Connection con, final String sqlServer, final String oracle) {
    this(con, sqlServer, oracle, false);
  }

  @Deprecated
  public JdbcQueryHelper(final String sqlServer, final String oracle) {
    this(sqlServer, oracle, false);
  }

  @Deprecated
  public JdbcQueryHelper(final String sqlServer, final String oracle, final boolean getGeneratedId) {
    this(null, sqlServer, oracle, getGeneratedId);
  }

  /**
   * Picks the Oracle or SQL Server query depending on the default database.
   */
  @Deprecated
  public JdbcQueryHelper(final Connection con, final String sqlServer, final String oracle,
                         final boolean getGeneratedId) {
    // Preconditions.checkState throws IllegalStateException when the default database reports
    // neither platform. The oracle text is used when isOracle is true, and sqlServer otherwise.
    final BbDatabase database = BbDatabase.getDefaultInstance();
    Preconditions.checkState(database.isOracle() || database.isSqlServer(),
        "Attempted to run a SQL Server/Oracle specific query on an incompatible platform");
    // Must precede init, which reads it.
    _getGeneratedId = getGeneratedId;
    final String query;
    if (database.isOracle()) {
      query = oracle;
    } else {
      query = sqlServer;
    }
    init(con, query, false);
  }

  /**
   * Holds no statement or connection: next and the getters read from rs, and close releases no
   * connection because _conMgr stays null.
   */
  public JdbcQueryHelper(final ResultSet rs) {
    _rs = rs;
  }

  public PreparedStatement getStatement() {
    return _ps;
  }

  /**
   * Each setter returns this for chaining. On failure it closes the statement, releases a borrowed
   * connection and throws, so the helper cannot be used after a binding error.
   */
  public JdbcQueryHelper setLong(final int index, final long value) {
    try {
      _ps.setLong(index, value);
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setBigDecimal(final int index, final BigDecimal value) {
    try {
      _ps.setBigDecimal(index, value);
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  /**
   * same as getBigDecimal but returns null
   *
   * @param i the column
   * @return the nullable value
   */
  public BigDecimal getBigDecimal(final int i) {
    return getBigDecimal(i, null);
  }

  /**
   * same as getBigDecimal but returns default value
   *
   * @param i the column
   * @return the value
   */
  public BigDecimal getBigDecimal(final int i, final BigDecimal defaultValue) {
    try {
      // wasNull must be checked right after the read; it tells a SQL NULL apart from a real value.
      final BigDecimal result = _rs.getBigDecimal(i);
      if (!_rs.wasNull()) {
        return result;
      }
      return defaultValue;
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public JdbcQueryHelper setInt(final int index, final int value) {
    try {
      _ps.setInt(index, value);
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  /**
   * Always throws, so a setter's return this is reached only on success. The result set is not
   * closed here.
   */
  private void closeAndThrowRuntime(final Exception e) {
    DbUtil.close(_ps);
    if (null != _conMgr) {
      _conMgr.releaseConnection(_con);
    }
    throw new PersistenceRuntimeException(e);
  }

  /**
   * Binds each parameter by its type, starting at index 1. Nulls are rejected.
   *
   * @throws java.lang.IllegalArgumentException on null or unsupported type
   */

  public JdbcQueryHelper setParameters(final Object... params) throws IllegalArgumentException {

    // JDBC indexes are 1-based, so params[0] binds to index 1. For example setParameters("a", 5L,
    // true) binds "a" at 1, 5 at 2 and "Y" at 3.
    for (int index = 0; index < params.length; index++) {
      final Object param = params[index];
      if (null == param) {
        throw new IllegalArgumentException("Null not accepted, use setNull instead");
      }
      // A Character is bound as a one-character string.
      if (param instanceof Character) {
        setString(index + 1, param.toString());
      }
      else if (param instanceof String) {
        setString(index + 1, (String) param);
      }
      else if (param instanceof Boolean) {
        setYesNo(index + 1, (Boolean) param);
      }
      else if (param instanceof Calendar) {
        setCalendar(index + 1, (Calendar) param);
      }
      else if (param instanceof Double) {
        setDouble(index + 1, (Double) param);
      }
      else if (param instanceof Float) {
        // A Float is widened to double and bound with setDouble.
        setDouble(index + 1, (Float) param);
      }
      else if (param instanceof Id) {
        setId(index + 1, (Id) param);
      }
      else if (param instanceof Integer) {
        setInt(index + 1, (Integer) param);
      }
      else if (param instanceof Long) {
        setLong(index + 1, (Long) param);
      }
      else if (param instanceof BigDecimal) {
        setBigDecimal(index + 1, (BigDecimal) param);
      }
      else {
        // Types not listed, such as Short or java.util.Date, throw here. Parameters bound earlier
        // stay bound, and the statement is not closed.
        throw
            new IllegalArgumentException(
            param.getClass().getCanonicalName() +
            " not a supported type");
      }
    }
    return this;
  }

  public JdbcQueryHelper setString(final int index, final String value) {
    try {
      _ps.setString(index, value);
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  /**
   * Booleans are stored as the strings "Y" and "N"; getYesNo reads them back.
   */
  public JdbcQueryHelper setYesNo(final int index, final boolean yesNo) {
    setString(index, yesNo ? "Y" : "N");
    return this;
  }

  public JdbcQueryHelper setClob(final int index, final String value) {
    try {
      // Binding is handed to DbUtil together with the cached database; any failure goes through
      // closeAndThrowRuntime like the plain setters.
      DbUtil.setClob(getDatabase(), _ps, index, value);
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setNString(final int index, final String value) {
    try {
      DbUtil.setNString(getDatabase(), _ps, index, value);
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setNClob(final int index, final String value) {
    try {
      DbUtil.setNClob(getDatabase(), _ps, index, value);
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setBlob(final int index, final byte[] value) {
    try {
      DbUtil.setBlob(getDatabase(), _ps, index, value);
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setNull(final int index, final int sqlType) {
    try {
      _ps.setNull(index, sqlType);
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setDouble(final int index, final double value) {
    try {
      _ps.setDouble(index, value);
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setCalendar(final int index, final Calendar value) {
    try {
      // Only the calendar's instant in milliseconds is passed; its time zone is not given to the
      // driver. A null calendar throws NullPointerException, which is caught and goes through
      // closeAndThrowRuntime.
      _ps.setTimestamp(index, new Timestamp(value.getTime().getTime()));
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setId(final int i, final Id id) {
    try {
      // A key is bound only for a non-null, set PkId; any other Id, or null, binds SQL NULL typed
      // as BIGINT.
      if (id != null && id.isSet() && id instanceof PkId) {
        _ps.setLong(i, ((PkId) id).getKey());
      } else {
        _ps.setNull(i, Types.BIGINT);
      }
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public void addBatch() {
    try {
      _ps.addBatch();
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
  }

  public void clearBatch() {
    try {
      _ps.clearBatch();
    } catch (final Exception e) {
      closeAndThrowRuntime(e);
    }
  }

  /**
   * Runs the update and, when generated ids were requested, stores the first key. The finally
   * block closes the statement and releases a borrowed connection whatever the outcome, so the
   * helper cannot run again; getGeneratedKey still works afterward because it reads only the
   * stored field.
   */
  public int executeUpdate() {
    try {
      try {
        final int numRows = _ps.executeUpdate();
        if (_getGeneratedId) {
          final ResultSet keysRS = _ps.getGeneratedKeys();
          if (keysRS.next()) {
            // The key is read with getLong. If no key row comes back, _generatedPk1 keeps its
            // earlier value, which starts at 0.
            _generatedPk1 = keysRS.getLong(1);
          }
        }
        return numRows;
      } catch (final SQLException e) {
        if (null != _conMgr) {
          // Lets the connection manager inspect the failure on a borrowed connection before the
          // exception is rethrown.
          _conMgr.checkExceptionAndRecover(_con, e);
        }
        throw new PersistenceRuntimeException(e);
      }
    } finally {
      silentClose();
    }
  }

  /**
   * Closes the statement and releases a borrowed connection after the batch, even when it fails.
   */
  public int[] executeBatch() {
    try {
      return _ps.executeBatch();
    } catch (final SQLException e) {
      if (null != _conMgr) {
        _conMgr.checkExceptionAndRecover(_con, e);
      }
      throw new RuntimeException(e);
    } finally {
      silentClose();
    }
  }

  /**
   * Unlike executeBatch, leaves the statement and connection open so further batches can be added;
   * the caller must call close afterward.
   */
  public int[] executeAndClearBatch() {
    try {
      final int[] result = _ps.executeBatch();
      _ps.clearBatch();
      return result;
    } catch (final SQLException e) {
      if (null != _conMgr) {
        _conMgr.checkExceptionAndRecover(_con, e);
      }
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds an Id of the given type from the stored key. When executeUpdate read no key row, the
   * value is 0.
   */
  public Id getGeneratedKey(final DataType dataType) {
    try {
      return Id.generateId(dataType, _generatedPk1);
    } catch (final PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Nulls _ps after closing it. The result set is not touched.
   */
  private void silentClose() {
    DbUtil.close(_ps);
    _ps = null;
    if (null != _conMgr) {
      _conMgr.releaseConnection(_con);
    }
  }

  /**
   * Leaves the statement open, so it can run again with new parameters. It reads no generated key
   * and does not ask the manager to recover.
   */
  public int executeUpdateNoClose() {
    try {
      return _ps.executeUpdate();
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Closes the statement and releases a borrowed connection whether execute succeeds or fails.
   */
  public boolean execute() {
    try {
      return _ps.execute();
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    } finally {
      silentClose();
    }
  }

  /**
   * Stores the result set for next and the getters, and does not close anything; the caller or a
   * closing reader method must call close.
   */
  public ResultSet executeQuery() {
    try {
      _rs = _ps.executeQuery();
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
    return _rs;
  }

  /**
   * Runs the query if needed and calls perRow once per row with this helper positioned on that
   * row. close runs in finally, even if the callback throws.
   */
  public void forEach(@SuppressWarnings("TypeMayBeWeakened") final PerRow perRow) {
    try {
      if (null == _rs) {
        executeQuery();
      }
      while (next()) {
        perRow.row(this);
      }
    } finally {
      close();
    }
  }

  @Override
  public void close() {
    // Result set first, then statement, then the borrowed connection.
    DbUtil.close(_rs);
    DbUtil.close(_ps);
    if (null != _conMgr) {
      _conMgr.releaseConnection(_con);
    }
  }

  public Calendar getCalendar(final int i) {
    try {
      final Timestamp ts = _rs.getTimestamp(i);
      if (_rs.wasNull()) {
        return null;
      }
      // The returned Calendar uses the default time zone and locale, with the column's instant.
      final Calendar cal = Calendar.getInstance();
      cal.setTime(ts);
      return cal;
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Integer getInt(final int i) {
    try {
      final int result = _rs.getInt(i);
      if (_rs.wasNull()) {
        return null;
      }
      return result;
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Long getLong(final int i) {
    try {
      final long result = _rs.getLong(i);
      if (_rs.wasNull()) {
        return null;
      }
      return result;
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * @param notFoundValue allowing a default is probably a bad idea. You should always know if
   *                      something wasn't found.
   * @return not found value on no results. Normal value, including null on a null in the DB
   */
  public Integer getFirstInt(final Integer notFoundValue) {
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return notFoundValue;
      }
      return getInt(1);
    } finally {
      close();
    }
  }

  /**
   * @param notFoundValue allowing a default is probably a bad idea. You should always know if
   *                      something wasn't found.
   * @return not found value on no results. Normal value, including null on a null in the DB
   */
  public Long getFirstLong(final Long notFoundValue) {
    // Same pattern as getFirstInt, returning the first row's first column as a Long.
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return notFoundValue; }
      return getLong(1); } finally {
      close(); } }

  /**
   * @param column the row column
   * @return the value, or null on DB null
   */
  public Double getDouble(final int column) {
    try {
      final double result = _rs.getDouble(column);
      if (_rs.wasNull()) {
        return null;
      }
      return result;
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * @param notFoundValue allowing a default is probably a bad idea. You should always know if
   *                      something wasn't found.
   * @return not found value on no rows. Normal value, including null on a null in the DB
   */
  public Double getFirstDouble(final Double notFoundValue) {
    // Same pattern for a double column: notFoundValue on no rows, null on a SQL NULL.
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return notFoundValue;
      }
      return getDouble(1);
    } finally {
      close();
    }
  }

  /**
   * Gets a float column value.
   *
   * @param i the column
   * @return a float, or NaN on DB null
   */
  public float getFloat(final int i) {
    // Differs from the other getters: a SQL NULL yields Float.NaN instead of null, so callers must
    // test with Float.isNaN.
    try {
      final float result = _rs.getFloat(i);
      if (!_rs.wasNull()) {
        return result;
      }
      return Float.NaN;
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Returns null on SQL NULL; any other value, including an empty string, is returned as read.
   */
  public String getString(final int i) {
    try {
      final String result = _rs.getString(i);
      if (!_rs.wasNull()) {
        return result;
      }
      return null;
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * @param notFoundValue allowing a default is probably a bad idea. You should always know if
   *                      something wasn't found.
   * @return not found value on no results. Normal value, including null on a null in the DB
   */
  public String getFirstString(final String notFoundValue) {
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return notFoundValue;
      }
      return getString(1);
    } finally {
      close();
    }
  }

  public byte[] getBytes(final int i) {
    try {
      final byte[] result = _rs.getBytes(i);
      if (!_rs.wasNull()) {
        return result;
      }
      return null;
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * @return null on no results. Normal value, including null on a null in the DB
   */
  public byte[] getFirstBytes() {
    // Returns null both when no row exists and when the first column is NULL, so the two cases
    // cannot be told apart.
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return null;
      }
      return getBytes(1);
    } finally {
      close();
    }
  }

  /**
   * Only "Y" in either case maps to true. Any other non-null text, such as "N" or "X", maps to
   * false, and SQL NULL maps to null.
   */
  public Boolean getYesNo(final int i) {
    try {
      final String result = _rs.getString(i);
      if (_rs.wasNull()) {
        return null;
      }
      return (result.equalsIgnoreCase("Y"));
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * @return the value, or defValueIfNull on a null in the DB
   */
  public boolean getYesNo(final int i, final boolean defValueIfNull) {
    // Example: with defValueIfNull true, a NULL column returns true while "N" returns false.
    final Boolean b = getYesNo(i);
    if (null == b) {
      return defValueIfNull;
    }
    return b;
  }

  /**
   * @param notFoundValue allowing a default is probably a bad idea. You should always know if
   *                      something wasn't found.
   * @return not found value on no results or on a null in the database.
   */
  public Boolean getFirstYesNo(final Boolean notFoundValue) {
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return notFoundValue;
      }

      // A NULL in the first column also falls back to notFoundValue.
      final Boolean res = getYesNo(1);
      if (null != res) {
        return res;
      }
      return notFoundValue;
    } finally {
      close();
    }
  }

  /**
   * A NULL column gives null; otherwise the long is turned into an Id of the given type. The
   * column is read a second time for that step.
   */
  public Id getId(final int i, final DataType dataType) {
    final Long idLong = getLong(i);
    if (null == idLong) {
      return null;
    }
    try {
      return Id.generateId(dataType, getLong(i));
    } catch (final PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * @return null on no results. normal value, including null from db
   */
  public Calendar getFirstCalendar() {
    // Same pattern as getFirstBytes: null for no row and null for a NULL column.
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return null;
      }
      return getCalendar(1);
    } finally {
      close();
    }
  }

  /**
   * @return null on no results. normal value, including null from db
   */
  public Id getFirstId(final DataType dataType) {
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return null;
      }
      return getId(1, dataType);
    } finally {
      close();
    }
  }

  /**
   * Collects an Id from the first column of every row and then closes. An empty result gives an
   * empty list, and NULL columns add null entries.
   */
  public List<Id> getAllIds(final DataType dataType) {
    try {
      if (null == _rs) {
        executeQuery();
      }
      final List<Id> ids = new ArrayList<Id>();
      while (next()) {
        ids.add(getId(1, dataType));
      }
      return ids;
    } finally {
      close();
    }
  }

  public RowVersion getRowVersion(final int i) {
    try {
      // When the default database reports isSqlServer, the version column is read as a string;
      // otherwise it is read as a long.
      if (BbDatabase.getDefaultInstance().isSqlServer()) {
        return new RowVersion(_rs.getString(i));
      }
      return new RowVersion(_rs.getLong(i));
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Calling next on a helper whose query has not run yet runs it first. It does not close the
   * helper at the end of the rows.
   */
  public boolean next() {
    if (null == _rs) {
      executeQuery();
    }
    try {
      return _rs.next();
    } catch (final SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Callback for forEach; it receives the helper positioned on the current row and reads values
   * through its getters.
   */
  public interface PerRow {
    void row(JdbcQueryHelper helper);
  }
}
