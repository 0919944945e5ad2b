package blackboard.db;

import blackboard.base.InitializationException;
import blackboard.data.ValidationException;
import blackboard.db.impl.TomcatConnectionPool;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.db.ConnectionMonitorService;
import blackboard.platform.monitor.db.impl.ConnectionMonitorImpl;
import blackboard.util.StringUtil;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the connections of one data store and runs database transactions on them.
 * <p>
 * Connections come from a pool ({@link ConnectionPoolImpl}) whose class is named by the data
 * store's descriptor ({@link TomcatConnectionPool} when none is named). Each
 * {@link Priority} has its own pool, built on first use. While a thread runs a
 * {@link DatabaseTransaction} through {@link #performTransaction(DatabaseTransaction)},
 * {@link #getConnection()} returns that transaction's connection and {@link #releaseConnection(Connection)}
 * leaves it open, so code called inside the transaction takes part in it without knowing.
 */
public class ConnectionManager
{
  /**
   * Priority of the work a connection is used for; low priority work uses a separate pool (the
   * <code>lp-</code> pool settings).
   */
  public enum Priority
  {
    STANDARD, LOW
  }

  /**
   * These flags are static, so they apply to the managers of every data store.
   */
  private static volatile boolean _traceNestedConnections = false;
  private static volatile boolean _traceConnectionCount = false;

  /** Cache refreshes to repeat when the current thread's transaction ends. */
  private static final ThreadLocal<List<PendingCacheRefresh>> PENDING_REFRESHES = new ThreadLocal<>();

  private final DataStoreDescriptor _descriptor;
  private final DbType _dbType;
  private final Map<Priority, ConnectionPoolImpl> _pools = new EnumMap<>( Priority.class );
  /**
   * Each thread has its own state for each manager.
   */
  private final ThreadLocal<ThreadState> _threadState = ThreadLocal.withInitial( ThreadState::new );
  private volatile boolean _traceConnectionOpeners = false;
  private volatile boolean _closed = false;
  /** The monitor of the standard pool; made once the connection monitor service runs. */
  private volatile ConnectionMonitorImpl _monitor;

  /**
   * Creates the manager of a data store and its standard priority pool, checking that the
   * database can be reached.
   *
   * @param descriptor the data store
   * @throws InitializationException if the pool cannot be built or no connection can be made
   */
  public ConnectionManager( DataStoreDescriptor descriptor ) throws InitializationException
  {
    _descriptor = descriptor;
    _dbType = descriptor.getDbType();
    // Only the standard pool is built up front; the LOW pool is built by getPool on first use.
    _pools.put( Priority.STANDARD, createPool( Priority.STANDARD ) );
  }

  /**
   * @return the connection manager of the default database of the current virtual installation
   */
  public static ConnectionManager getDefaultInstance()
  {
    BbDatabase db = BbDatabase.getDefaultInstance();
    if ( db == null )
    {
      throw new IllegalStateException( "No default database is registered" );
    }
    return db.getConnectionManager();
  }

  /**
   * @return a connection of the default database; release it through
   *         {@link #releaseDefaultConnection(Connection)}
   */
  public static Connection getDefaultConnection() throws ConnectionNotAvailableException
  {
    return getDefaultInstance().getConnection();
  }

  public static void releaseDefaultConnection( Connection con )
  {
    getDefaultInstance().releaseConnection( con );
  }

  /**
   * @return a connection of the administration database (see {@link BbDatabase#getAdminInstanceName()});
   *         release it through {@link #releaseAdministrationConnection(Connection)}
   */
  public static Connection getAdministrationConnection() throws ConnectionNotAvailableException
  {
    return getAdministrationManager().getConnection();
  }

  public static void releaseAdministrationConnection( Connection con )
  {
    try
    {
      getAdministrationManager().releaseConnection( con );
    }
    catch ( ConnectionNotAvailableException e )
    {
      LogServiceFactory.getInstance().logWarning( "Releasing an administration connection without its database", e );
      // Without the administration manager there is no pool to return the connection to, so it is
      // closed.
      closeQuietly( con );
    }
  }

  private static ConnectionManager getAdministrationManager() throws ConnectionNotAvailableException
  {
    BbDatabase admin = BbDatabase.getInstance( BbDatabase.getAdminInstanceName() );
    if ( admin == null )
    {
      throw new ConnectionNotAvailableException( "No administration database '" + BbDatabase.getAdminInstanceName()
                                                 + "' is registered" );
    }
    return admin.getConnectionManager();
  }

  /**
   * When on, a warning is logged each time a thread takes a connection while it already holds
   * one from the same manager (outside of a transaction).
   */
  public static void setTraceNestedConnections( boolean trace )
  {
    _traceNestedConnections = trace;
  }

  /**
   * When on, the connections opened by each thread are counted (see
   * {@link #getAndResetOpenedConnectionCount()}).
   */
  public static void setTraceConnectionCount( boolean trace )
  {
    _traceConnectionCount = trace;
  }

  /**
   * When on, the stack of the code taking each connection is kept, so that a connection left open
   * can be traced to its opener by {@link #cleanUnreleasedConnections()}.
   */
  public void setTraceConnectionOpeners( boolean trace )
  {
    _traceConnectionOpeners = trace;
  }

  /**
   * Registers a cache refresh that must be repeated when the current thread's transaction ends:
   * readers may have reloaded the cached value from the data as it was before the transaction
   * committed. Outside of a transaction nothing is registered.
   *
   * @param persistenceManager the manager whose cache is refreshed
   * @param listener the cache listener name
   * @param token the cache token
   */
  public static void registerPendingCacheRefresh( BbPersistenceManager persistenceManager, String listener, String token )
  {
    // Outside a transaction nothing can commit later, so the caller's own refresh is enough.
    if ( !isAnyTransactionActive() )
    {
      return;
    }
    List<PendingCacheRefresh> pending = PENDING_REFRESHES.get();
    if ( pending == null )
    {
      pending = new ArrayList<>();
      PENDING_REFRESHES.set( pending );
    }
    PendingCacheRefresh refresh = new PendingCacheRefresh( persistenceManager, listener, token );
    // Entries are matched on manager identity, listener and token, so each refresh runs once per
    // transaction.
    if ( !pending.contains( refresh ) )
    {
      pending.add( refresh );
    }
  }

  /**
   * This counts the transactions open on this thread across all managers; the one-element array
   * lets it be changed in place.
   */
  private static final ThreadLocal<int[]> ACTIVE_TRANSACTIONS = ThreadLocal.withInitial( () -> new int[1] );

  private static boolean isAnyTransactionActive()
  {
    return ACTIVE_TRANSACTIONS.get()[0] > 0;
  }

  private static void runPendingCacheRefreshes()
  {
    List<PendingCacheRefresh> pending = PENDING_REFRESHES.get();
    // The list is removed before running, so the thread keeps nothing afterwards.
    PENDING_REFRESHES.remove();
    if ( pending == null )
    {
      return;
    }
    for ( PendingCacheRefresh refresh : pending )
    {
      try
      {
        refresh._manager.notifyCache( refresh._listener, refresh._token );
      }
      catch ( Exception e )
      {
        // A failed refresh is logged and the others still run.
        LogServiceFactory.getInstance().logWarning( "Could not refresh cache " + refresh._listener + "/" + refresh._token, e );
      }
    }
  }

  /**
   * @return the descriptor of the data store
   */
  public DataStoreDescriptor getDescriptor()
  {
    return _descriptor;
  }

  /**
   * @return the database type of the data store
   */
  public DbType getDbType()
  {
    return _dbType;
  }

  /**
   * Sets the priority of the connections the current thread takes from now on.
   */
  public void setThreadPriority( Priority priority )
  {
    _threadState.get()._priority = priority == null ? Priority.STANDARD : priority;
  }

  /**
   * @return the priority of the current thread's connections
   */
  public Priority getThreadPriority()
  {
    return _threadState.get()._priority;
  }

  /**
   * Returns a connection at the current thread's priority. Inside a transaction this is the
   * transaction's connection.
   */
  public Connection getConnection() throws ConnectionNotAvailableException
  {
    ThreadState state = _threadState.get();
    // Lookup order is the transaction connection, then the connection bound by performOperation,
    // then the pinned connection, then a new one.
    if ( state._txConnection != null )
    {
      return state._txConnection;
    }
    if ( state._boundConnection != null )
    {
      return state._boundConnection;
    }
    return pinnedOrNew( state, state._priority );
  }

  /**
   * Returns a connection of the given priority. Inside a transaction this is the transaction's
   * connection.
   */
  public Connection getConnection( Priority priority ) throws ConnectionNotAvailableException
  {
    ThreadState state = _threadState.get();
    if ( state._txConnection != null )
    {
      return state._txConnection;
    }
    if ( state._boundConnection != null )
    {
      return state._boundConnection;
    }
    // A null priority falls back to the thread's priority.
    return pinnedOrNew( state, priority == null ? state._priority : priority );
  }

  /**
   * Returns a new connection even when the thread runs a transaction, for work that must not
   * take part in it. Release it through {@link #releaseConnectionOutsideTransaction(Connection)}.
   */
  public Connection getConnectionOutsideTransaction() throws ConnectionNotAvailableException
  {
    ThreadState state = _threadState.get();
    // This skips the transaction, bound and pinned connections. The connection is still recorded
    // in _open, so cleanUnreleasedConnections can release it.
    return openConnection( state, state._priority );
  }

  private Connection pinnedOrNew( ThreadState state, Priority priority ) throws ConnectionNotAvailableException
  {
    if ( state._pinnedConnection != null )
    {
      return state._pinnedConnection;
    }
    Connection con = openConnection( state, priority );
    // Pinning applies to the first connection opened after pinConnection; connections opened
    // earlier stay unpinned.
    if ( state._pinRequested )
    {
      state._pinnedConnection = con;
    }
    return con;
  }

  /**
   * Pins the current thread to one connection: from now on {@link #getConnection()} returns the
   * same connection, which releasing leaves open, until {@link #cleanPinnedConnections()} (at the
   * end of a request) returns it to its pool.
   */
  public void pinConnection()
  {
    _threadState.get()._pinRequested = true;
  }

  /**
   * Returns the current thread's connections to the standard priority.
   */
  public void clearDatabasePriority()
  {
    setThreadPriority( Priority.STANDARD );
  }

  private Connection openConnection( ThreadState state, Priority priority ) throws ConnectionNotAvailableException
  {
    if ( _closed )
    {
      throw new ConnectionNotAvailableException( "The connection manager of '" + _descriptor.getKey() + "' is closed" );
    }
    // Every open connection the thread holds counts here, including ones taken outside a
    // transaction.
    if ( _traceNestedConnections && !state._open.isEmpty() )
    {
      LogServiceFactory.getInstance().logWarning( "Nested connection taken from '" + _descriptor.getKey() + "' while "
                                                  + state._open.size() + " connection(s) are open on this thread",
                                                  new Exception( "Nested connection opened here" ) );
    }
    ConnectionPoolImpl pool = getPool( priority );
    Connection con = pool.getConnection();
    if ( con == null )
    {
      throw new ConnectionNotAvailableException( "The pool of '" + _descriptor.getKey() + "' returned no connection" );
    }
    // The pool is recorded so the connection goes back to the pool it came from. The opener stack
    // is kept only while tracing.
    state._open.put( con, new OpenConnection( pool, _traceConnectionOpeners ? new Exception( "Connection opened here" )
                                                                             : null ) );
    reportConnectionUsage( pool, true );
    if ( _traceConnectionCount )
    {
      state._openedCount++;
    }
    return con;
  }

  /**
   * Returns a connection to its pool. The connection of the thread's transaction stays open until
   * the transaction ends.
   */
  public void releaseConnection( Connection con )
  {
    if ( con == null )
    {
      return;
    }
    ThreadState state = _threadState.get();
    // The transaction, performOperation's caller or the pin owns these connections, so releasing
    // them here does nothing.
    if ( con == state._txConnection || con == state._boundConnection || con == state._pinnedConnection )
    {
      return;
    }
    releaseOpenConnection( state, con );
  }

  /**
   * Returns a connection taken by {@link #getConnectionOutsideTransaction()} to its pool.
   */
  public void releaseConnectionOutsideTransaction( Connection con )
  {
    if ( con == null )
    {
      return;
    }
    releaseOpenConnection( _threadState.get(), con );
  }

  private void releaseOpenConnection( ThreadState state, Connection con )
  {
    OpenConnection open = state._open.remove( con );
    if ( open != null )
    {
      open._pool.releaseConnection( con );
      reportConnectionUsage( open._pool, false );
    }
    else
    {
      // taken on another thread, or already released: give it back to the standard pool
      ConnectionPoolImpl pool = _pools.get( Priority.STANDARD );
      if ( pool != null )
      {
        pool.releaseConnection( con );
      }
      else
      {
        closeQuietly( con );
      }
    }
  }

  /**
   * @param con a connection, or {@code null}
   * @return with {@code null}: whether the current thread runs a transaction on this manager;
   *         otherwise whether the connection is that transaction's connection
   */
  public boolean isInTransaction( Connection con )
  {
    Connection txCon = _threadState.get()._txConnection;
    // With null this tells whether any transaction runs; otherwise it tells whether con is the
    // transaction's connection.
    return con == null ? txCon != null : con == txCon;
  }

  /**
   * Runs the transaction on one connection with automatic commits turned off, and commits when
   * it completes; any exception rolls it back. A transaction started while the thread already
   * runs one joins the outer transaction, which commits or rolls back the whole.
   *
   * @param tx the work to run
   * @throws PersistenceException if the work fails, or the transaction cannot be started or
   *           committed
   * @throws ValidationException if the work reports invalid data
   */
  public void performTransaction( DatabaseTransaction tx ) throws PersistenceException, ValidationException
  {
    ThreadState state = _threadState.get();
    if ( state._txConnection != null )
    {
      // A nested transaction neither commits nor touches auto-commit. Its exception propagates, so
      // the outer transaction rolls back the whole.
      state._txDepth++;
      try
      {
        tx.run( state._txConnection );
      }
      finally
      {
        state._txDepth--;
      }
      return;
    }

    Connection con;
    try
    {
      // A bound or pinned connection is used for the transaction, so it sees that connection's
      // earlier work.
      con = state._boundConnection != null ? state._boundConnection : pinnedOrNew( state, state._priority );
    }
    catch ( ConnectionNotAvailableException e )
    {
      throw new PersistenceException( "No connection for transaction " + tx.getName(), e );
    }
    // Only a connection opened here is released at the end; bound and pinned connections belong to
    // their owners.
    final boolean ownConnection = con != state._boundConnection && con != state._pinnedConnection;

    boolean committed = false;
    boolean autoCommit = true;
    // This is set before the work runs, so getConnection inside tx returns this connection.
    state._txConnection = con;
    state._txDepth = 1;
    ACTIVE_TRANSACTIONS.get()[0]++;
    try
    {
      // The previous auto-commit mode is saved so that a bound or pinned connection gets it back
      // afterwards.
      autoCommit = con.getAutoCommit();
      con.setAutoCommit( false );
      tx.run( con );
      con.commit();
      committed = true;
    }
    catch ( SQLException e )
    {
      // Only SQLException is wrapped. PersistenceException, ValidationException and runtime
      // exceptions pass through unchanged, and the finally block still rolls them back.
      throw new PersistenceException( "Transaction " + tx.getName() + " failed: " + e.getMessage(), e );
    }
    finally
    {
      // This also rolls back when commit() itself threw.
      if ( !committed )
      {
        try
        {
          con.rollback();
        }
        catch ( SQLException e )
        {
          LogServiceFactory.getInstance().logWarning( "Rollback of transaction " + tx.getName() + " failed", e );
        }
      }
      try
      {
        con.setAutoCommit( autoCommit );
      }
      catch ( SQLException e )
      {
        LogServiceFactory.getInstance().logWarning( "Could not restore auto-commit after " + tx.getName(), e );
      }
      // State is cleared before the release, so releaseOpenConnection does not treat con as the
      // transaction connection.
      state._txConnection = null;
      state._txDepth = 0;
      ACTIVE_TRANSACTIONS.get()[0]--;
      if ( ownConnection )
      {
        releaseOpenConnection( state, con );
      }
      // Refreshes wait for the thread's last transaction on any manager. For example, with
      // transactions open on A and B, ending A leaves the count at 1, so nothing runs until B
      // ends.
      if ( !isAnyTransactionActive() )
      {
        runPendingCacheRefreshes();
      }
    }
  }

  /**
   * Runs the operation with the given connection as the current thread's connection of this
   * manager: {@link #getConnection()} returns it and releasing it leaves it open. The caller keeps
   * ownership of the connection (and of any transaction on it).
   *
   * @param operation the work to run
   * @param con the connection to use
   */
  public void performOperation( DatabaseOperation operation, Connection con )
  {
    ThreadState state = _threadState.get();
    // With no connection, or the transaction's own connection, there is nothing to bind.
    if ( con == null || con == state._txConnection )
    {
      operation.doOperation();
      return;
    }
    Connection previous = state._boundConnection;
    state._boundConnection = con;
    try
    {
      operation.doOperation();
    }
    finally
    {
      // The previous binding is restored, so nested calls unwind correctly.
      state._boundConnection = previous;
    }
  }

  /**
   * Clears what an earlier task left on the current thread (for pooled threads): an abandoned
   * transaction is rolled back, unreleased connections are released, the priority returns to
   * standard.
   */
  public void resetConnection()
  {
    // Pinned state is cleaned first because it rolls back an abandoned transaction; the remaining
    // unreleased connections are released after.
    cleanPinnedConnections();
    cleanUnreleasedConnections();
    ThreadState state = _threadState.get();
    state._boundConnection = null;
    state._priority = Priority.STANDARD;
    state._openedCount = 0;
  }

  /**
   * Checks an error raised on a connection of this manager. A connection that the error shows to
   * be broken is taken out of its pool, so that it is not handed out again.
   *
   * @param con the connection the error was raised on
   * @param error the error
   */
  public void checkExceptionAndRecover( Connection con, SQLException error )
  {
    if ( con == null || error == null )
    {
      return;
    }
    // SQLState class "08" is the SQL standard's connection exception class.
    boolean broken = error instanceof SQLRecoverableException || error instanceof SQLTransientConnectionException
                     || ( error.getSQLState() != null && error.getSQLState().startsWith( "08" ) );
    if ( !broken )
    {
      try
      {
        broken = con.isClosed();
      }
      catch ( SQLException e )
      {
        // If the connection cannot even report whether it is closed, it is treated as broken.
        broken = true;
      }
    }
    if ( !broken )
    {
      return;
    }
    ThreadState state = _threadState.get();
    if ( con == state._txConnection )
    {
      // the transaction fails and releases the connection itself
      return;
    }
    if ( con == state._pinnedConnection )
    {
      // _pinRequested stays set, so the next connection opened becomes the new pinned one.
      state._pinnedConnection = null;
    }
    OpenConnection open = state._open.remove( con );
    // A connection this thread did not open is discarded through the standard pool.
    ConnectionPoolImpl pool = open != null ? open._pool : _pools.get( Priority.STANDARD );
    try
    {
      if ( pool != null )
      {
        pool.discardConnection( con );
      }
      else
      {
        con.close();
      }
    }
    catch ( SQLException e )
    {
      LogServiceFactory.getInstance().logInfo( "Could not discard a broken connection", e );
    }
  }

  /**
   * Ends the pinning of the current thread (see {@link #pinConnection()}): a transaction left open
   * is rolled back and the pinned connection goes back to its pool.
   */
  public void cleanPinnedConnections()
  {
    ThreadState state = _threadState.get();
    // The transaction must be abandoned before unpinning: abandonTransaction compares against
    // _pinnedConnection and leaves the pinned connection for the release below.
    abandonTransaction( state );
    Connection pinned = state._pinnedConnection;
    state._pinnedConnection = null;
    state._pinRequested = false;
    if ( pinned != null )
    {
      try
      {
        // Auto-commit off means uncommitted work may remain; it is rolled back before the
        // connection goes back to the pool.
        if ( !pinned.getAutoCommit() )
        {
          pinned.rollback();
          pinned.setAutoCommit( true );
        }
      }
      catch ( SQLException e )
      {
        LogServiceFactory.getInstance().logWarning( "Could not reset a pinned connection", e );
      }
      releaseOpenConnection( state, pinned );
    }
  }

  /**
   * Rolls back a transaction that the current thread left open, and releases its connection.
   */
  private void abandonTransaction( ThreadState state )
  {
    Connection con = state._txConnection;
    if ( con == null )
    {
      return;
    }
    LogServiceFactory.getInstance().logWarning( "A transaction was left open on '" + _descriptor.getKey()
                                                + "'; rolling it back" );
    try
    {
      con.rollback();
      con.setAutoCommit( true );
    }
    catch ( SQLException e )
    {
      LogServiceFactory.getInstance().logWarning( "Rollback of an abandoned transaction failed", e );
    }
    state._txConnection = null;
    state._txDepth = 0;
    // The count is clamped so it never goes below zero.
    ACTIVE_TRANSACTIONS.get()[0] = Math.max( 0, ACTIVE_TRANSACTIONS.get()[0] - 1 );
    // Pinned and bound connections are released by their owners, not here.
    if ( con != state._pinnedConnection && con != state._boundConnection )
    {
      releaseOpenConnection( state, con );
    }
  }

  /**
   * Releases the connections that the current thread took and did not release.
   *
   * @return {@code true} if there were any
   */
  public boolean cleanUnreleasedConnections()
  {
    ThreadState state = _threadState.get();
    if ( state._open.isEmpty() )
    {
      return false;
    }
    // The keys are copied because releaseOpenConnection removes entries from _open.
    List<Connection> leaked = new ArrayList<>( state._open.keySet() );
    for ( Connection con : leaked )
    {
      if ( con == state._txConnection || con == state._pinnedConnection )
      {
        continue;
      }
      OpenConnection open = state._open.get( con );
      if ( open != null && open._opener != null )
      {
        LogServiceFactory.getInstance().logWarning( "Connection of '" + _descriptor.getKey() + "' left open", open._opener );
      }
      releaseOpenConnection( state, con );
    }
    // The result is true only if something beyond the transaction and pinned connections was open.
    // For example, a transaction connection plus two leaked ones gives size 3 and kept 1, so true.
    int kept = ( state._txConnection != null ? 1 : 0 )
               + ( state._pinnedConnection != null && state._pinnedConnection != state._txConnection ? 1 : 0 );
    return leaked.size() > kept;
  }

  /**
   * @return the number of connections the current thread opened since the last call (counted
   *         while connection count tracing is on)
   */
  public int getAndResetOpenedConnectionCount()
  {
    ThreadState state = _threadState.get();
    int count = state._openedCount;
    state._openedCount = 0;
    return count;
  }

  /**
   * @return the number of connections handed out by the pools and not yet released
   */
  public int getConnectionCount()
  {
    int count = 0;
    // Pools are always read and added under this lock, so the map stays consistent across threads.
    synchronized ( _pools )
    {
      for ( ConnectionPoolImpl pool : _pools.values() )
      {
        count += pool.getConnectionCount();
      }
    }
    return count;
  }

  /**
   * Closes the pools of this manager.
   */
  public void close()
  {
    // The flag is set first, so openConnection refuses new connections while the pools close.
    _closed = true;
    synchronized ( _pools )
    {
      for ( ConnectionPoolImpl pool : _pools.values() )
      {
        try
        {
          pool.close();
        }
        catch ( RuntimeException e )
        {
          LogServiceFactory.getInstance().logWarning( "Could not close a pool of '" + _descriptor.getKey() + "'", e );
        }
      }
      // Once the map is empty, releases of untracked connections close them directly.
      _pools.clear();
    }
  }

  /**
   * The connection monitor of this data store (its standard pool), registered with the connection
   * monitor service under the data store's key. The database service starts before the monitor
   * service, so the monitor is made when first asked for once that service runs, and made again
   * after the service closed it (on restart).
   *
   * @return the monitor, or null while the connection monitor service does not run
   */
  public ConnectionMonitorImpl getConnectionMonitor()
  {
    ConnectionMonitorImpl monitor = _monitor;
    // This is double-checked locking: _monitor is volatile and is read again under the lock.
    if ( ( monitor == null || monitor.isClosed() ) && !_closed
         && BbServiceManager.isServiceInitialized( ConnectionMonitorService.class.getName() ) )
    {
      synchronized ( this )
      {
        monitor = _monitor;
        if ( monitor == null || monitor.isClosed() )
        {
          ConnectionPoolImpl pool = _pools.get( Priority.STANDARD );
          // The monitor starts from the standard pool's current count and its size limits.
          monitor = new ConnectionMonitorImpl( pool != null ? pool.getConnectionCount() : 0,
                                               pool != null ? pool.getMinPoolSize() : 0,
                                               pool != null ? pool.getMaxPoolSize() : 0, _descriptor.getDbHost(),
                                               _descriptor.getDbName(), _descriptor.getKey(),
                                               _descriptor.getDbUser() );
          _monitor = monitor;
        }
      }
    }
    return monitor;
  }

  /**
   * Tells the monitor the standard pool's usage after a connection was taken or given back.
   */
  private void reportConnectionUsage( ConnectionPoolImpl pool, boolean acquired )
  {
    // Only the standard pool is monitored.
    if ( pool != _pools.get( Priority.STANDARD ) )
    {
      return;
    }
    ConnectionMonitorImpl monitor = getConnectionMonitor();
    if ( monitor == null )
    {
      return;
    }
    if ( acquired )
    {
      monitor.handleConnectionAcquired( pool.getConnectionCount() );
    }
    else
    {
      monitor.handleConnectionReleased( pool.getConnectionCount() );
    }
  }

  private ConnectionPoolImpl getPool( Priority priority ) throws ConnectionNotAvailableException
  {
    synchronized ( _pools )
    {
      ConnectionPoolImpl pool = _pools.get( priority );
      if ( pool == null )
      {
        try
        {
          pool = createPool( priority );
        }
        catch ( InitializationException e )
        {
          throw new ConnectionNotAvailableException( "Could not create the " + priority + " pool of '"
                                                     + _descriptor.getKey() + "'", e );
        }
        _pools.put( priority, pool );
      }
      return pool;
    }
  }

  private ConnectionPoolImpl createPool( Priority priority ) throws InitializationException
  {
    String className = _descriptor.getPoolClassName();
    ConnectionPoolImpl pool;
    if ( StringUtil.isEmpty( className ) )
    {
      pool = new TomcatConnectionPool( _descriptor, priority );
    }
    else
    {
      try
      {
        // The named class must extend ConnectionPoolImpl and have a (DataStoreDescriptor,
        // Priority) constructor; otherwise creation fails with InitializationException.
        Class<? extends ConnectionPoolImpl> poolClass = Class.forName( className.trim() )
            .asSubclass( ConnectionPoolImpl.class );
        Constructor<? extends ConnectionPoolImpl> constructor = poolClass.getConstructor( DataStoreDescriptor.class,
                                                                                          Priority.class );
        pool = constructor.newInstance( _descriptor, priority );
      }
      catch ( ReflectiveOperationException | ClassCastException e )
      {
        throw new InitializationException( "Cannot create connection pool " + className, e );
      }
    }
    // init() runs for both the default and the named pool class.
    pool.init();
    return pool;
  }

  private static void closeQuietly( Connection con )
  {
    try
    {
      if ( con != null )
      {
        con.close();
      }
    }
    catch ( SQLException e )
    {
      // nothing left to do with it
    }
  }

  /** Per-thread connection bookkeeping of one manager. */
  private static final class ThreadState
  {
    private Priority _priority = Priority.STANDARD;
    private Connection _txConnection;
    private Connection _boundConnection;
    private boolean _pinRequested;
    private Connection _pinnedConnection;
    /**
     * This is the nesting depth of performTransaction calls on the transaction connection.
     */
    private int _txDepth;
    private int _openedCount;
    /**
     * Keys are compared by identity, not equals(), so each handed-out connection object is tracked
     * separately.
     */
    private final Map<Connection, OpenConnection> _open = new IdentityHashMap<>();
  }

  private static final class OpenConnection
  {
    private final ConnectionPoolImpl _pool;
    private final Exception _opener;

    private OpenConnection( ConnectionPoolImpl pool, Exception opener )
    {
      _pool = pool;
      _opener = opener;
    }
  }

  private static final class PendingCacheRefresh
  {
    private final BbPersistenceManager _manager;
    private final String _listener;
    private final String _token;

    private PendingCacheRefresh( BbPersistenceManager manager, String listener, String token )
    {
      _manager = manager;
      _listener = listener;
      _token = token;
    }

    @Override
    public boolean equals( Object o )
    {
      if ( !( o instanceof PendingCacheRefresh ) )
      {
        return false;
      }
      PendingCacheRefresh other = (PendingCacheRefresh) o;
      // The manager is compared by identity, which matches the identityHashCode used in hashCode.
      return _manager == other._manager && _listener.equals( other._listener ) && _token.equals( other._token );
    }

    @Override
    public int hashCode()
    {
      return System.identityHashCode( _manager ) * 31 + _listener.hashCode() * 17 + _token.hashCode();
    }
  }
}
