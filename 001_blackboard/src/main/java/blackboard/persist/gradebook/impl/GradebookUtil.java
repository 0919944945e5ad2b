package blackboard.persist.gradebook.impl;

import blackboard.data.ValidationException;
import blackboard.db.BbDatabase;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.PersistenceException;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;

/**
 * Helpers shared by the persisters of the old gradebook API.
 */
public class GradebookUtil
{
  private GradebookUtil()
  {
  }

  /**
   * Runs a transaction: on the given connection, which belongs to a transaction the caller already
   * holds, or, when it is null, in a new transaction of the database, with this code's privileges.
   */
  public static void performTransaction( final DatabaseTransaction tx, final BbDatabase db, Connection con )
      throws ValidationException, PersistenceException
  {
    // A caller's connection is used directly inside the caller's transaction, bypassing both the
    // privileged block and the connection manager. Commit and rollback stay with the caller.
    if ( con != null )
    {
      tx.run( con );
      return;
    }
    try
    {
      // doPrivileged stops permission checks at this code's protection domain, so callers need not
      // hold the database permissions themselves.
      AccessController.doPrivileged( (PrivilegedExceptionAction<Void>) () -> {
        db.getConnectionManager().performTransaction( tx );
        return null;
      } );
    }
    catch ( PrivilegedActionException e )
    {
      // Validation and persistence errors from the action are rethrown as they are. Any other
      // checked exception is wrapped in a PersistenceException.
      Exception cause = e.getException();
      if ( cause instanceof ValidationException )
      {
        throw (ValidationException) cause;
      }
      if ( cause instanceof PersistenceException )
      {
        throw (PersistenceException) cause;
      }
      throw new PersistenceException( cause );
    }
  }
}
