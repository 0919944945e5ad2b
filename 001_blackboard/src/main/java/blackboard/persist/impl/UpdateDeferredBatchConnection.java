/*
 * Wraps a JDBC connection so that repeated executions of one chosen update statement are collected
 * into a single batch instead of running one by one. A predicate picks which SQL is batched. While
 * such a statement is being collected, preparing the same SQL reuses it, but preparing any other
 * SQL or a call first executes and closes the batch. tryBatchSQL runs a task on such a connection,
 * then flushes and releases it.
 */
package blackboard.persist.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.PersistenceRuntimeException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.DelegatingPreparedStatement;

public class UpdateDeferredBatchConnection extends DelegatingConnection<Connection> {

	private String _trappingSQL;
	/**
	 * Idle state: non-matching SQL goes straight to the wrapped connection; matching SQL starts a
	 * new trapping state and is prepared through it.
	 */
	private InternalState _start = new InternalState() {

		@Override
		public PreparedStatement prepareStatement(String sql) throws SQLException {
			if(_predicate.test(sql)) {
				_currentState = _trapping.get();
				_trappingSQL = sql;
				return _currentState.prepareStatement(sql);
			} else {
				return UpdateDeferredBatchConnection.super.prepareStatement(sql);
			}
		}

		@Override
		public void flush() {}
	};
	/**
	 * Each trapping state owns one real statement for the remembered SQL; each supplier call gives
	 * a fresh state, so nothing carries over between batches.
	 */
	private Supplier<InternalState> _trapping = () -> new InternalState () {

		private PreparedStatement _trappedStatement;

		@Override
		public void flush() {
			try {
				_trappedStatement.executeBatch();
				_trappedStatement.close();
			} catch (SQLException e) {
				throw new PersistenceRuntimeException(e);
			} finally {
				// Returns to idle even if the batch fails, so later SQL starts fresh.
				_currentState = _start;
			}
		}

		@Override
		public PreparedStatement prepareStatement(String sql) throws SQLException {
			// Any different SQL ends the batch first, so the queued updates run before the new
			// statement.
			if(!sql.equals(_trappingSQL)) {
				flush();
				return _currentState.prepareStatement(sql);
			}
			if(_trappedStatement == null) {
				_trappedStatement = UpdateDeferredBatchConnection.super.prepareStatement(sql);
			}
			// Executions only queue the current parameters and report one row or no result set;
			// the real counts from executeBatch are not returned. close is ignored so the shared
			// statement stays open until flush.
			return new DelegatingPreparedStatement(UpdateDeferredBatchConnection.this, _trappedStatement) {

				@Override
				public int executeUpdate() throws SQLException {
					_trappedStatement.addBatch();
					return 1;
				}
				@Override
				public boolean execute() throws SQLException {
					_trappedStatement.addBatch();
					return false;
				}

				@Override
				public void close() throws SQLException {
					//do nothing;
				}
			};
		}
	};

	private InternalState _currentState = _start;
	private Predicate<String> _predicate;

	public UpdateDeferredBatchConnection(Connection c, Predicate<String> predicate) {
		super(c);
		this._predicate = predicate;
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// Trimmed so the same SQL with different surrounding whitespace still matches the
		// remembered text.
		return _currentState.prepareStatement(sql.trim());
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		// Pending batched updates run before the stored procedure call.
		_currentState.flush();
		return super.prepareCall(sql);
	}

	public void flushBatch() {
		_currentState.flush();
	}

	public static void tryBatchSQL(Predicate<String> predicate, Runnable runnable) {
		Connection ccon = null;
		UpdateDeferredBatchConnection bcon = null;
		try {
			ccon = ConnectionManager.getDefaultInstance().getConnection();
			bcon = new UpdateDeferredBatchConnection(ccon, predicate);
			ConnectionManager.getDefaultInstance().performOperation(() -> runnable.run(), bcon);
		} catch (ConnectionNotAvailableException e) {
			throw new PersistenceRuntimeException(e);
		} finally {
			// The nested finally releases the connection even when flushing the batch throws.
			try {
				Optional.ofNullable(bcon).ifPresent(b -> b.flushBatch());
			} finally {
				Optional.ofNullable(ccon).ifPresent(c -> ConnectionManager.getDefaultInstance().releaseConnection(c));
			}
		}
	}

	private interface InternalState{
		void flush();
		PreparedStatement prepareStatement(String sql) throws SQLException;
	}

}
