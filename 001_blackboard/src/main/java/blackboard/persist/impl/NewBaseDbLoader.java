package blackboard.persist.impl;

import blackboard.base.AppVersion;
import blackboard.base.BbList;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BundleManagerExFactory;
import blackboard.platform.log.LogService;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base loader that runs queries under a privileged action and maps failures onto
 * PersistenceException with localized messages.
 */
public abstract class NewBaseDbLoader<E> implements blackboard.persist.Loader
{
    /** The database to build the connection from */
    protected BbDatabase _bbDatabase = null;
    /** The persistence manager this loader came from */
    protected BbPersistenceManager _pm = null;
    /** The App Version for this loader */
    protected AppVersion _appVersion = null;

    protected LogService _log = null;

    @Override
    public void init(BbPersistenceManager pm, AppVersion appVersion)
    {
        _pm = pm;
        _appVersion = appVersion;

        // The container must be a DatabaseContainer, or this cast fails.
        _bbDatabase = ((DatabaseContainer)pm.getContainer()).getBbDatabase();
        //persistence log
        _log = _pm.getLogService();
    }

    /**
     * The appversion for this loader
     *
     * @return  The app version.
     * @see     blackboard.persist.Loader#getAppVersion()
     */
    @Override
    public AppVersion getAppVersion()
    {
        return _appVersion;
    }

    /**
     * Helper method to get another loader for a persisted object.  This is
     * provided so that we can pass the pm as an argument to the loaders
     * initializer and still have it used to handle relationships
     * that span the loader jars for the various apps.
     *
     * @param loaderType    The key that represents the other loader.
     * @return the loader that was requested.
     * @throws PersistenceException if there was a problem retrieving the loader.
     */
    @SuppressWarnings("unchecked")
    protected Loader getLoader(String loaderType) throws PersistenceException
    {
        return _pm.getLoader(loaderType, _appVersion);
    }

    /**
     * Helper method to load a persisted object.
     *
     * @param query a manually built query
     * @param con the connection instance to run the query from
     * @return the persisted object.
     * @throws KeyNotFoundException if no object was found
     * @throws PersistenceException if something bad happens
     */
    @SuppressWarnings("unchecked")
    protected final E loadObject(SelectQuery query, Connection con)
                    throws KeyNotFoundException, PersistenceException
    {
        E obj = null;
        try
        {
            initQuery(query);

            try{
                // Execution runs under doPrivileged, so the database permission checks use this
                // code's privileges. Checked failures arrive wrapped in PrivilegedActionException.
                AccessController.doPrivileged(new DbConnectivityPrivilege(query, con));
            }catch(PrivilegedActionException pae){
                castException(pae);
            }

            // A query that yields no row becomes KeyNotFoundException, never a null return.
            obj = (E)query.getResult();
            if (obj == null)
            {
                String msg = buildMessage("db.persist.err.not.found");//$NON-NLS-1$
                throw new KeyNotFoundException(msg);
            }
        }
        catch (SQLException sqle)
        {
            String msg = buildMessage("db.persist.err.database");//$NON-NLS-1$
            throw new PersistenceException(msg, sqle);
        }
        catch (ConnectionNotAvailableException cnae)
        {
            String msg = buildMessage("db.persist.err.no.connection");//$NON-NLS-1$
            throw new PersistenceException(msg, cnae);
        }
        finally
        {
            // The query is closed on every path, including after errors.
            query.close();
        }

        return obj;
    }

    protected void initQuery(SelectQuery q)
    {
        q.init(_bbDatabase, _pm.getContainer());
    }

    @SuppressWarnings("unchecked")
    protected final BbList<E> loadList(SelectQuery query, Connection con)
                    throws KeyNotFoundException, PersistenceException
    {
        try
        {
            initQuery(query);

            try{
                AccessController.doPrivileged(new DbConnectivityPrivilege(query, con));
            }catch(PrivilegedActionException pae){
                castException(pae);
            }

            // The list is returned before the finally block closes the query, so it must not
            // depend on an open result set.
            return query.getResults();
        }
        catch (SQLException sqle)
        {
            String msg = buildMessage("db.persist.err.database");//$NON-NLS-1$
            throw new PersistenceException(msg, sqle);
        }
        catch (ConnectionNotAvailableException cnae)
        {
            String msg = buildMessage("db.persist.err.no.connection");//$NON-NLS-1$
            throw new PersistenceException(msg, cnae);
        }
        finally
        {
            query.close();
        }
    }

    /**
     * Unwraps the privileged-action cause back into its declared exception types.
     * KeyNotFoundException is tested first because it also is a PersistenceException. Any other
     * PersistenceException falls to the generic message.
     */
    private void castException(PrivilegedActionException pae)
        throws SQLException, PersistenceException, ConnectionNotAvailableException
    {
        Exception pException = pae.getException();
        if(pException instanceof KeyNotFoundException)
            throw (KeyNotFoundException)pException;
        else if(pException instanceof SQLException)
            throw (SQLException)pException;
        else if(pException instanceof ConnectionNotAvailableException)
            throw (ConnectionNotAvailableException)pException;
        else {
            String msg = buildMessage("db.persist.err.unknown");//$NON-NLS-1$
            throw new PersistenceException(msg, pae);
        }
    }

    private class DbConnectivityPrivilege implements PrivilegedExceptionAction<E>{

        private final Query _query;
        private final Connection _con;

        private DbConnectivityPrivilege(Query query, Connection con){
            this._query = query;
            this._con = con;
        }

        @Override
        public E run() throws Exception {
            _query.executeQuery(_con);
            return null;
        }
    }

    /**
     * Helper method to build translated messages for errors that occurred while
     * attempting to load an object
     */
    private String buildMessage(String key)
    {
        return BundleManagerExFactory.getInstance().getPlatformValue(key);
    }
}
