package blackboard.persist.impl;

import blackboard.base.AppVersion;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.intl.BundleManagerExFactory;
import blackboard.platform.log.LogService;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base of the database persisters: the manager, database and version given to
 * {@link #init(BbPersistenceManager, AppVersion)}, the permissions subclasses check, and running
 * queries on the manager's database.
 */
public abstract class AbstractBaseDbPersister implements Persister
{
  protected BbDatabase _bbDatabase = null;
  protected BbPersistenceManager _pm = null;
  protected AppVersion _appVersion = null;
  protected LogService _log = null;

  /** Checked before inserts when set. */
  protected PersistPermission _createPermission = null;
  /** Checked before updates when set. */
  protected PersistPermission _modifyPermission = null;
  /** Checked by subclasses before deletes; set by {@link #initPermissions(String)}. */
  protected PersistPermission _deletePermission = null;

  /** True to insert through the table's create procedure, false through an INSERT statement. */
  protected final boolean _useInsertProcedure;

  /**
   * By default, inserts go through the create procedure.
   */
  public AbstractBaseDbPersister()
  {
    this( true );
  }

  public AbstractBaseDbPersister( boolean useInsertProcedure )
  {
    _useInsertProcedure = useInsertProcedure;
  }

  @Override
  public void init( BbPersistenceManager pm, AppVersion appVersion )
  {
    _pm = pm;
    _appVersion = appVersion;
    // The manager's container must be a DatabaseContainer, or this cast throws ClassCastException.
    _bbDatabase = ( (DatabaseContainer) pm.getContainer() ).getBbDatabase();
    _log = pm.getLogService();
  }

  /**
   * Sets the create, modify and delete permissions for objects of the given kind.
   */
  protected void initPermissions( String kind )
  {
    _createPermission = new PersistPermission( kind, "create" );
    _modifyPermission = new PersistPermission( kind, "modify" );
    _deletePermission = new PersistPermission( kind, "delete" );
  }

  @Override
  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  /**
   * Gets another persister of the same persistence manager, for the same application version.
   *
   * @param persisterType the key of the other persister
   */
  protected Persister getPersister( String persisterType ) throws PersistenceException
  {
    return _pm.getPersister( persisterType, _appVersion );
  }

  /**
   * Runs a query on the manager's database, on the given connection or on one of the database's.
   */
  protected void runQuery( final Query query, final Connection con ) throws KeyNotFoundException,
      PersistenceException
  {
    // init must have run first, because _pm and _bbDatabase are null until then.
    query.init( _bbDatabase, _pm.getContainer() );
    try
    {
      // Runs the query with this class's permissions rather than the callers' permissions.
      AccessController.doPrivileged( (PrivilegedExceptionAction<Void>) () -> {
        query.executeQuery( con );
        return null;
      } );
    }
    catch ( PrivilegedActionException pae )
    {
      // Only checked exceptions arrive wrapped here. A RuntimeException from executeQuery
      // propagates unchanged and skips this mapping. PersistenceException passes through as is.
      // SQL and connection failures get localized messages, and anything else is reported as
      // unknown.
      Exception e = pae.getException();
      if ( e instanceof PersistenceException )
      {
        throw (PersistenceException) e;
      }
      if ( e instanceof SQLException )
      {
        throw new PersistenceException( buildString( "db.persist.err.database" ), e );
      }
      if ( e instanceof ConnectionNotAvailableException )
      {
        throw new PersistenceException( buildString( "db.persist.err.no.connection" ), e );
      }
      throw new PersistenceException( buildString( "db.persist.err.unknown" ), e );
    }
    finally
    {
      // The query is closed on every path, including failure.
      query.close();
    }
  }

  /**
   * @return the platform message of the key
   */
  protected String buildString( String key )
  {
    return BundleManagerExFactory.getInstance().getPlatformValue( key );
  }
}
