package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceService;
import blackboard.platform.persistence.PersistenceServiceFactory;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base class for all queries
 */

public abstract class Query {
	/**
	 * Set through init; getBbDatabase returns null until then.
	 */
	protected BbDatabase _bbDatabase = null;

	private static final String SQLERROR_LOG = "sqlerror";
	/**
	 * Resolved lazily once; falls back to the default log when no "sqlerror" log is configured.
	 */
	private Supplier<Log> _sqlErrorLog = Suppliers.memoize(() -> {
		LogService logService = LogServiceFactory.getInstance();
		Log log = logService.getConfiguredLog(SQLERROR_LOG);
		if (null == log) {
			log = logService.getDefaultLog();
		}
		return log;
	});

	protected Container _container = null;

	/**
	 * Holds the current statement only between prepareStatement and close; it is null otherwise.
	 */
	protected Statement _stmt = null;

	private Throwable _lastError = null;

	public Query() {
	}

	public void init(BbDatabase db, Container cont) {
		_bbDatabase = db;
		_container = cont;
	}

	public Container getContainer() {
		return _container;
	}

	public BbDatabase getBbDatabase() {
		return _bbDatabase;
	}


	protected Statement getStatementHandle() {
		return _stmt;
	}

	/**
	 * Uses the Query's statement handle, when present, to describe the query
	 */
	public String toString() {
		Statement stmt = getStatementHandle();

		return stmt == null ? super.toString() : stmt.toString();
	}

	/**
	 * Executes the query. If no open connection is given, one is taken from
	 * the database's connection manager. It then calls prepareStatement to set
	 * up the statement and completes the query by calling doExecute.
	 *
	 * Afterwards the statement is closed and a connection taken from the
	 * connection manager is released.
	 *
	 * @exception SQLException
	 * @exception ConnectionNotAvailableException
	 */
	public void executeQuery(Connection con)
			throws SQLException, ConnectionNotAvailableException, PersistenceException {
		executeQuery(con, false);
	}

	/**
	 * This method allows you to hide the log messages created when a SQL error
	 * occurs
	 *
	 * @exception SQLException
	 * @exception ConnectionNotAvailableException
	 */
	public void executeQuery(Connection con, boolean shouldHideErrors)
			throws SQLException, ConnectionNotAvailableException, PersistenceException {
		ConnectionManager mgr = null;

		try {
			/*
			 * if there was no open connection passed in, then get one from the
			 * database's connection manager
			 */
			if (con == null || con.isClosed()) {
				mgr = getBbDatabase().getConnectionManager();
				con = mgr.getConnection();
			}

			// Create and prepare the statement
			_stmt = prepareStatement(con);

			// Execute the statement
			doExecute(con);
		} catch (SQLException err) {
			// Check the exception for a dead connection
			if (mgr != null) {
				// Only pooled connections obtained here are checked for recovery; a caller's
				// connection is left to the caller.
				mgr.checkExceptionAndRecover(con, err);
			}

			if (!shouldHideErrors) {
				logSqlError(err);
			}

			// save the error
			_lastError = err;

			// re-throw the error
			throw err;
		} catch (ConnectionNotAvailableException | PersistenceException | RuntimeException | Error err) {
			if (!shouldHideErrors) {
				logSqlError(err);
			}

			// save the error
			_lastError = err;

			// re-throw the error
			throw err;
		} finally {
			// The statement is always closed, even on success, so doExecute must consume its
			// results before returning.
			close();

			// release the connection only if we obtained it here
			if (mgr != null) {
				// The connection is released only when this method obtained it; a connection
				// passed in stays open.
				mgr.releaseConnection(con);
				con = null;
			}
		}
	}

	public void logLastError() {
		if (_lastError != null) {
			logSqlError(_lastError);
		}
	}

	private void logSqlError(Throwable t) {
		// Logging is skipped when the log's verbosity does not include errors.
		if (_sqlErrorLog.get().getVerbosityLevel().implies(LogService.Verbosity.ERROR)) {
			_sqlErrorLog.get().logError(this + " failed.", t);
		}
	}

	public void close() {
		DbUtil.close(_stmt);
		_stmt = null;
	}

	/**
	 * Creates and prepares the statement for this query.
	 * @throws PersistenceException 
	 */
	protected abstract Statement prepareStatement(Connection conn) throws SQLException, PersistenceException;

	/**
	 * Executes the statement prepared for this query.
	 *
	 */
	protected abstract void doExecute(Connection conn) throws SQLException, PersistenceException;

	/**
	 * Runs the query through the persistence manager without a given
	 * connection.
	 */
	public final void run() throws PersistenceException {
		run(null);
	}

	/**
	 * Runs the query on a connection to the Stats database.
	 */
	public final void runInStats() throws PersistenceException {
		ConnectionManager mgr = null;
		Connection con = null;

		try {
			mgr = BbDatabase.getStatisticsDefaultInstance().getConnectionManager();
			con = mgr.getConnection();
			// The stats connection is passed explicitly, so executeQuery will not release it; the
			// finally block here does.
			run(con);
		} catch (ConnectionNotAvailableException e) {
			logSqlError(e);
			throw new PersistenceException("Error running query: " + e.getMessage(), e);
		} finally {
			if (mgr != null) {
				mgr.releaseConnection(con);
			}
		}
	}

	/**
	 * Runs the query through the persistence manager on the given connection.
	 */
	public final void run(Connection con) throws PersistenceException {
		run(con, false);
	}

	private final void run(Connection con, boolean shouldHideErrors) throws PersistenceException {
		PersistenceService service = PersistenceServiceFactory.getInstance();

		service.getDbPersistenceManager().runDbQuery(this, con, shouldHideErrors);
	}

	/**
	 * Runs the query through the persistence manager without a given
	 * connection, asking it to hide SQL errors. Suitable for places where a
	 * failing query is not considered a problem.
	 */
	public final void runSilent() throws PersistenceException {
		run(null, true);
	}
}
