package blackboard.db.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DataStoreDescriptor;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A {@link TomcatConnectionPool} that hands out {@link SafetyNetConnection SafetyNetConnections},
 * which clean up after callers that leave changes uncommitted or settings changed. Pool properties:
 * <code>safety-net-log-warnings</code> (default true) logs each cleanup with the caller's stack,
 * <code>safety-net-commit-pending</code> (default false) commits forgotten changes instead of
 * rolling them back, <code>safety-net-reset</code> (default false) resets every connection when it
 * is handed out.
 */
public class SafetyNetConnectionPool extends TomcatConnectionPool
{
  /**
   * One flag for the whole process. Any pool's init() sets it, and nothing here ever clears it.
   */
  private static volatile boolean _enabled = false;

  public SafetyNetConnectionPool( DataStoreDescriptor config, ConnectionManager.Priority priority )
  {
    super( config, priority );
  }

  /**
   * @return whether a safety net pool is in use in this process
   */
  public static boolean isEnabled()
  {
    return _enabled;
  }

  @Override
  public void init() throws blackboard.base.InitializationException
  {
    super.init();
    // Set only after the base pool has started without an exception.
    _enabled = true;
  }

  @Override
  public Connection getConnection() throws ConnectionNotAvailableException
  {
    Connection con = super.getConnection();
    if ( con == null )
    {
      // A null from the base pool is passed on without wrapping.
      return null;
    }
    try
    {
      SafetyNetConnection wrapped = new SafetyNetConnection( con, getPoolProperty( "safety-net-log-warnings", true ),
                                                             getPoolProperty( "safety-net-commit-pending", false ),
                                                             getPoolProperty( "safety-net-reset", false ) );
      // The creation stack is captured only when warnings are logged, because building an
      // Exception records the whole stack.
      if ( getPoolProperty( "safety-net-log-warnings", true ) )
      {
        wrapped.setCreationCallstackHolder( new Exception( "Connection opened here" ) );
      }
      return wrapped;
    }
    catch ( SQLException e )
    {
      // If wrapping fails, the raw connection goes back to the pool so that it is not lost.
      releaseConnection( con );
      throw new ConnectionNotAvailableException( e.getMessage(), e );
    }
  }

  @Override
  public void discardConnection( Connection con ) throws SQLException
  {
    SafetyNetConnection wrapped = con instanceof SafetyNetConnection ? (SafetyNetConnection) con : null;
    // The base pool tracks the raw connection, so a wrapper is unwrapped before it is discarded.
    super.discardConnection( wrapped != null ? wrapped.getDelegate() : con );
  }
}
