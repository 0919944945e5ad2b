/*
 * Hands out connections for the database registered under a key, picking the BbDatabase lookup by
 * source type and wrapping that database's ConnectionManager in a ConnectionWrapper. Both
 * getConnection variants go through getLiveConnection, which resolves the database again on every
 * call.
 */
package blackboard.db.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 
 * Wrapper DataSource implementation that looks up the appropriate BbDatabase and
 * returns connections wrapping its ConnectionManager.
 */

public class BbDatabaseDataSource extends BaseDataSource {

	public enum SourceType { LEARN, STATS, DATAWAREHOUSE };

	private final String _key;
	private final SourceType _sourceType;

	/*
	 * Constructor, assumes SourceType LEARN.
	 */
	public BbDatabaseDataSource(String key) {
		this(key, SourceType.LEARN);
	}

	public BbDatabaseDataSource(String key, SourceType sourceType) {
		_key = key;
		_sourceType = sourceType;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// A null priority makes getLiveConnection build the wrapper at its default priority.
		return getLiveConnection(null);
	}

	@Override
	public Connection getConnection(ConnectionManager.Priority priority) throws SQLException {
		return getLiveConnection(priority);
	}

	private Connection getLiveConnection(ConnectionManager.Priority priority) throws SQLException {

		try {
			
			BbDatabase db = null;
						
			if(_sourceType.equals(SourceType.LEARN)) {
				db = BbDatabase.getInstance(_key);
			}
			else if(_sourceType.equals(SourceType.STATS)) {
				db = BbDatabase.getStatisticsInstance(_key);
			}
			else if(_sourceType.equals(SourceType.DATAWAREHOUSE)) {
				db = BbDatabase.getDwInstance(_key);
			}

			// Reached when the lookup for the chosen source type returns null for this key.
			if(db == null) {
				throw new SQLException("BbDatabase " + _key + " not found.");
			}
			
			ConnectionManager cm = db.getConnectionManager();
			
			if(priority != null) {
				// return open connection at requested priority
				return new ConnectionWrapper(cm, priority);
			}

			// return open connection at default priority
			return new ConnectionWrapper(cm);

		} catch (ConnectionNotAvailableException cnae) {
			// ConnectionNotAvailableException is converted to the SQLException that the DataSource
			// signature allows, with the original kept as the cause.
			throw (SQLException) (new SQLException(cnae.getMessage()).initCause(cnae));
		}

	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Unlike AbstractConnectionPool, wrapper queries are not supported here: isWrapperFor
		// always answers false and unwrap returns null.
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

}
