package blackboard.platform.vxi.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;

import java.sql.Connection;
import java.util.function.Function;

/**
 * Runs the {@link JdbcQueryHelper} work of the virtual installation loaders and persister on the
 * caller's connection, or on a connection of their own (administration) database that is taken and
 * released here; the helper itself would take one of the default database.
 */
final class VxiQueries
{
  private VxiQueries()
  {
  }

  /**
   * @param database the database of the loader or persister
   * @param conn the caller's connection, or null
   * @param error what failed, for the message of the exception
   * @param work the queries, run with the connection to use
   * @return what the work returns
   * @throws PersistenceException when no connection is available or a query fails
   */
  static <T> T run( BbDatabase database, Connection conn, String error, Function<Connection, T> work )
      throws PersistenceException
  {
    // A manager exists only when the connection is taken here; a non-null cm marks a connection
    // this method owns and must release.
    ConnectionManager cm = ( conn == null ) ? database.getConnectionManager() : null;
    Connection con = conn;
    try
    {
      if ( con == null )
      {
        con = cm.getConnection();
      }
      return work.apply( con );
    }
    catch ( ConnectionNotAvailableException | PersistenceRuntimeException e )
    {
      // The message puts the caller's text first, e.g. "Error loading virtual hosts: " and then
      // the cause's message. Other runtime exceptions pass through unwrapped.
      throw new PersistenceException( error + ": " + e.getMessage(), e );
    }
    finally
    {
      // The caller's connection is never released here; if getConnection failed, con is still null
      // and nothing is released.
      if ( cm != null && con != null )
      {
        cm.releaseConnection( con );
      }
    }
  }

  /**
   * @return the id that the persistence manager makes of the row's key, for use inside
   *         {@link #run}
   */
  static Id id( BbPersistenceManager pm, DataType dataType, long pk1 )
  {
    try
    {
      return pm.generateId( dataType, pk1 );
    }
    catch ( PersistenceException e )
    {
      // Function cannot throw checked exceptions, so the failure leaves unchecked and run() wraps
      // it again.
      throw new PersistenceRuntimeException( e );
    }
  }
}
