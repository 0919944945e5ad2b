package blackboard.db.impl;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * Decorates connections with safety features for use by the connection pool.
 * If the caller forgets to commit pending changes, then close() will commit them
 * when automatic commits are enabled for the pool, and roll them back otherwise.
 * If the caller turns off auto-commit and then forgets to re-enable it then this
 * class will turn it back on for them.
 */
public class SafetyNetConnection extends DelegatingConnection<Connection>
{
  /**
   * Constructs and wraps the given physical connection.
   *
   * @param delegate Physical connection that will be returned to the pool
   * @param logWarnings When true, the class will log a warning message asking the user to do the cleanup that is
   * being performed for them.
   * @param autoCommitPendingChanges When true, the class will automatically commit pending changes before closing the
   * connection. When false, the changes will be rolled back.
   * @param resetConnection When true, the delegate is rolled back and its auto-commit, read-only and transaction
   * isolation settings are reset to their defaults.
   * @throws SQLException
   */
  public SafetyNetConnection(Connection delegate, boolean logWarnings,
    boolean autoCommitPendingChanges, boolean resetConnection) throws SQLException
  {
    super(delegate);
    _autoCommitPendingChanges = autoCommitPendingChanges;
    _warningLog = logWarnings ? LogServiceFactory.getInstance() : null;

    // Gives every wrapped connection the same starting state whatever the last user left on the
    // physical connection, discarding any open transaction first.
    if (resetConnection)
    {
      if (!delegate.getAutoCommit())
      {
        delegate.rollback();
      }
      delegate.setAutoCommit(true);
      delegate.setReadOnly(false);
      delegate.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    }
  }

  /**
   * Called internally by the connection pool in order to associate an exception that captures
   * the moment when this connection was created (for debug purposes).
   * @param creationCallstackHolder Callstack holder
   */
  public void setCreationCallstackHolder(Exception creationCallstackHolder)
  {
    _creationCallstackHolder = creationCallstackHolder;
  }

  /**
   * Retrieves the callstack holder set by the connection pool when this connection was created.
   * @return Callstack holder
   */
  public Exception getCreationCallstackHolder()
  {
    return _creationCallstackHolder;
  }

  /**
   * Gets the SafetyNetConnection wrapped by the given connection.
   *
   * @param con Connection to unwrap
   * @return Unwrapped connection, or null if it could not be unwrapped.
   */
  public static SafetyNetConnection unwrap(Connection con)
  {
    try
    {
      return con.unwrap(SafetyNetConnection.class);
    }
    catch (Exception e)
    {
      // Unwrap failures are expected for connections from other pools, so they are logged at debug
      // level only when this pool is enabled.
      if (SafetyNetConnectionPool.isEnabled())
      {
        LogServiceFactory.getInstance().logDebug("Couldn't unwrap connection", e);
      }
      return null;
    }
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    // The flag is recorded before the delegate call, so it is updated even when the delegate
    // throws.
    _autoCommit = autoCommit;
    _autoCommitTouched = true;
    super.setAutoCommit(autoCommit);

    // Turning auto-commit on commits the open transaction, so nothing remains pending.
    if (autoCommit)
    {
      _hasPendingCommit = false;
    }
  }

  @Override
  public void setTransactionIsolation(int level) throws SQLException
  {
    // Only the first call records the level, so repeated changes still restore the level held
    // before any of them.
    if (null == _originalTransactionIsolation)
    {
      _originalTransactionIsolation = getTransactionIsolation();
    }
    super.setTransactionIsolation(level);
  }

  @Override
  public void setReadOnly(boolean readOnly) throws SQLException
  {
    _readOnlyTouched = true;
    super.setReadOnly(readOnly);
  }

  /**
   * Used internally to mark the connection as managed by the unit test system.
   */
  public void setUnitTestTxWrapped()
  {
    _unitTestTxWrapped = true;
  }

  /**
   * The purpose of this method is to return a clean connection to the pool
   * no matter how badly the caller behaved.
   */
  @Override
  public void close() throws SQLException
  {
    boolean wasClosed = false;

    try
    {
      wasClosed = isClosed();
      if (wasClosed)
      {
        return;
      }

      // Pending changes are only tracked once auto-commit has been set through this wrapper; when
      // the unit test system owns the transaction, neither the commit nor the warning happens
      // here.
      if (_autoCommitTouched && _hasPendingCommit && !_unitTestTxWrapped)
      {
        String msg = _autoCommitPendingChanges ? "Automatically committing." : "Automatically rolling back.";
        logWarning("Caller forgot to commit changes. " + msg);

        if (_autoCommitPendingChanges)
        {
          try
          {
            commit();
          }
          catch (Exception e)
          {
            LogServiceFactory.getInstance().logError("Automatic commit failed", e);
            rollback();
          }
        }
      }

      // Rollback if it's safe to do so i.e. only when auto commit is false and if autocommit was touched
      try
      {
        // A rollback here discards anything that was neither committed above nor committed by the
        // caller, so in rollback mode this is the step that undoes forgotten changes.
        if (_autoCommitTouched && !getAutoCommit())
        {
          rollback();
        }
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Automatic rollback failed", e);
      }

      // Reset flags
      if (_autoCommitTouched && !getAutoCommit())
      {
        logWarning("Caller forgot to re-enable autocommit.");
        setAutoCommit(true);
      }

      if (_readOnlyTouched && isReadOnly())
      {
        logWarning("Caller forgot to reset the read-only flag.");
        setReadOnly(false);
      }

      // Only restored when setTransactionIsolation was called through this wrapper, since the
      // original level is captured on the first such call.
      if (null != _originalTransactionIsolation && (getTransactionIsolation() != _originalTransactionIsolation))
      {
        logWarning("Caller forgot to reset the transaction isolation level.");
        setTransactionIsolation(_originalTransactionIsolation);
      }
    }
    catch (SQLException e)
    {
      String msg = "Unexpected failure while preparing connection to be returned to the pool";
      LogServiceFactory.getInstance().logError(msg, e);
    }
    finally
    {
      // The delegate is always closed, even if the cleanup above threw, so the pool always gets
      // the connection back.
      super.close();
    }
  }

  /**
   * Logs a warning message together with the current callstack, if warnings are enabled.
   * @param msg Warning message.
   */
  private void logWarning(String msg)
  {
    if (null == _warningLog)
    {
      return;
    }
    // The new Exception is not thrown; it only carries the callstack of the close() call into the
    // log.
    _warningLog.logWarning(msg, new Exception());
  }

  /**
   * @return the _hasPendingCommit
   */
  public boolean getHasPendingCommit()
  {
    return _hasPendingCommit;
  }

  /**
   * Marks the connection as having a pending commit, unless auto-commit is on.
   */
  public void setHasPendingCommit()
  {
    // Under auto-commit every statement commits by itself, so there is nothing to mark.
    if (_autoCommit)
    {
      return;
    }
    _hasPendingCommit = true;
  }

  /*
   * commit() and rollback() clear the pending commit state of the connection.
   */

  @Override
  public void commit() throws SQLException
  {
    super.commit();
    _hasPendingCommit = false;
  }

  @Override
  public void rollback() throws SQLException
  {
    // The flag is cleared before the delegate call, so it is false even if the rollback throws;
    // commit() clears it only after a successful commit.
    _hasPendingCommit = false;
    super.rollback();
  }

  // Statements

  @Override
  public Statement createStatement() throws SQLException
  {
    // Statements are wrapped with a reference to this connection, which lets them mark pending
    // commits.
    return new SafetyNetStatement(this, super.createStatement());
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
  {
    return new SafetyNetStatement(this, super.createStatement(resultSetType, resultSetConcurrency));
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
  {
    return new SafetyNetStatement(this, super.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
  }

  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    return new SafetyNetPreparedStatement(this, super.prepareStatement(sql));
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    return new SafetyNetPreparedStatement(this, super.prepareStatement(sql, resultSetType, resultSetConcurrency));
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
  {
    return new SafetyNetPreparedStatement(this, super.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
  {
    return new SafetyNetPreparedStatement(this, super.prepareStatement(sql, autoGeneratedKeys));
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
  {
    return new SafetyNetPreparedStatement(this, super.prepareStatement(sql, columnIndexes));
  }

  @Override
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
  {
    return new SafetyNetPreparedStatement(this, super.prepareStatement(sql, columnNames));
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException
  {
    return new SafetyNetCallableStatement(this, super.prepareCall(sql));
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    return new SafetyNetCallableStatement(this, super.prepareCall(sql, resultSetType, resultSetConcurrency));
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
  {
    return new SafetyNetCallableStatement(this, super.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj)
  {
    return super.equals(obj);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  private final Log _warningLog;
  private final boolean _autoCommitPendingChanges;
  private boolean _autoCommit = true;
  private boolean _autoCommitTouched;
  private Integer _originalTransactionIsolation;
  private boolean _hasPendingCommit;
  private boolean _readOnlyTouched;
  private boolean _unitTestTxWrapped;
  private Exception _creationCallstackHolder;
}
