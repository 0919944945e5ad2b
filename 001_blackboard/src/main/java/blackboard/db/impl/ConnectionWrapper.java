package blackboard.db.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * A connection taken from a {@link ConnectionManager} that goes back to the manager when closed
 * (inside a transaction of the thread, the transaction's connection stays open).
 */
public class ConnectionWrapper extends DelegatingConnection<Connection>
{
  private final ConnectionManager _connectionManager;

  /**
   * Takes a connection at the thread's priority.
   */
  public ConnectionWrapper( ConnectionManager cm ) throws ConnectionNotAvailableException
  {
    // The connection is taken here. If that fails, the exception propagates and no wrapper exists.
    super( cm.getConnection() );
    _connectionManager = cm;
  }

  /**
   * Takes a connection at the given priority.
   */
  public ConnectionWrapper( ConnectionManager cm, ConnectionManager.Priority priority ) throws ConnectionNotAvailableException
  {
    super( cm.getConnection( priority ) );
    _connectionManager = cm;
  }

  /**
   * Hands the connection back to its manager; the wrapper is closed from then on.
   */
  @Override
  public void close() throws SQLException
  {
    // A repeated close does nothing, so the connection goes back only once.
    if ( isClosedInternal() )
    {
      return;
    }
    // This is marked closed before release, so the wrapper stays closed even if releaseConnection
    // throws.
    setClosedInternal( true );
    _connectionManager.releaseConnection( getDelegateInternal() );
  }

  @Override
  public boolean isClosed() throws SQLException
  {
    // The wrapper counts as closed once released, or when the real connection is closed.
    return isClosedInternal() || getDelegateInternal().isClosed();
  }
}
