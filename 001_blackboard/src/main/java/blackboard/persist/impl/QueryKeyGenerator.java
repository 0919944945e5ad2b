/*
 * Turns a cacheable SelectQuery into a QueryKey without touching a database. It acts as a JDBC
 * Connection, lets the query prepare its statement against it, and keeps the SQL string together
 * with the parameters and max rows held by the statement it handed out. Queries with a unique
 * identity get their keys from a static cache that is keyed by the query itself and drops entries
 * five minutes after last access; other queries get a fresh key on every call. With assertions
 * enabled, each cache load and lookup also regenerates the key to check that equal queries give
 * equal keys and unequal ones give distinct keys. Only the prepareStatement overloads and
 * getMetaData do work here; every other Connection method overridden here throws.
 */
package blackboard.persist.impl;

import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Each instance serves one key generation, since _sql and _stmt hold the state of the last
 * statement prepared on it.
 */
public final class QueryKeyGenerator extends AbstractPartialJDBCImplementation implements Connection {

    private static final CacheLoader<SelectQuery, QueryKey> QUERY_KEY_LOADER =
            new CacheLoader<SelectQuery, QueryKey>() {
                @Override
                public QueryKey load(SelectQuery query) throws Exception {
                    // queryKeysNotDuplicated always returns true, so the failure comes from the
                    // assert inside it; with assertions disabled the check does not run at all.
                    assert queryKeysNotDuplicated(query);
                    return new QueryKeyGenerator().generateKey(query);
                }
            };

    /**
     * Entries are found through SelectQuery equals and hashCode, so equal queries share one key.
     * Guava's getUnchecked wraps checked loader failures in UncheckedExecutionException.
     */
    private static final LoadingCache<SelectQuery, QueryKey> QUERY_KEY_CACHE =
            CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).build(QUERY_KEY_LOADER);

    public static QueryKey generateKey(final SelectQuery query, final DatabaseContainer container) {
        // A query that is not cacheable is rejected with IllegalArgumentException before anything
        // is prepared.
        Preconditions.checkArgument(query.isCacheable(), "Keys can only be generated for cacheable queries");
        // Gives the query the container's database so its prepareStatement can call getBbDatabase;
        // this happens even when the key then comes from the cache.
        query.init(container.getBbDatabase(), container);
        return query.hasUniqueIdentity() ? getUnchecked(query) : generateKeyUnchecked(query);
    }

    private static QueryKey getUnchecked(final SelectQuery query) {
        // Under assertions, a fresh key is compared with any cached one before the cache is read.
        assert cachedKeyMatches(query);
        return QUERY_KEY_CACHE.getUnchecked(query);
    }

    private static QueryKey generateKeyUnchecked(final SelectQuery query) {
        // Checked exceptions are wrapped in RuntimeException; unchecked ones pass through
        // unchanged.
        try {
            return new QueryKeyGenerator().generateKey(query);
        } catch (final Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    private static boolean queryKeysNotDuplicated(final SelectQuery query) {
        // If we're about to add a new query key, make sure the query key
        // doesn't already exist
        final QueryKey queryKey = generateKeyUnchecked(query);
        // The loader only runs on a cache miss, so any match here was produced by a query that is
        // not equal to this one.
        final Set<QueryKey> queryKeys = Sets.newHashSet(QUERY_KEY_CACHE.asMap().values());
        // If we find a QueryKey, we're going to have some problems
        assert !queryKeys.contains(queryKey) //
                : "Attempt to add duplicate QueryKey. Query " //
                + query.getClass() + " [" + query + "] likely has an incorrect equals or hashCode implementation." //
                + " Generated key " + queryKey //
                + " existing keys " + queryKeys;

        // If we don't find a matching query key, that suggests that hashCode
        // and equals are implemented properly
        return true;
    }

    private static boolean cachedKeyMatches(final SelectQuery query) {
        // Null when no equal query is cached, which counts as a match.
        final QueryKey existingKey = QUERY_KEY_CACHE.getIfPresent(query);
        final QueryKey generatedKey = generateKeyUnchecked(query);
        final boolean keyMatches = null == existingKey || existingKey.equals(generatedKey);
        assert keyMatches //
                : "Equal SelectQuery instances generated a different QueryKey." //
                + " Query " + query.getClass()
                + " [" + query + "]" //
                + " likely has an incorrect equals or hashCode implementation." //
                + " Generated key " + generatedKey //
                + " existing key " + existingKey;

        // If the cached key matches the generated one, that suggests that
        // hashCode and equals are implemented properly
        return true;
    }

    /**
     * After this, the next lookup for any query loads a new key.
     */
    static void clearCache() {
        QUERY_KEY_CACHE.invalidateAll();
    }

    private QueryKey generateKey(final Query query) {
        try {
            // Calls only prepareStatement, not Query.executeQuery, so doExecute never runs; the
            // query prepares its statement on this object.
            query.prepareStatement(this);
        } catch (SQLException | PersistenceException e) {
            throw new RuntimeException(e);
        }
        // If the query never called a prepareStatement overload, _stmt is still null and this
        // throws NullPointerException. If it prepared several statements, the last one forms the
        // key.
        Preconditions.checkNotNull(_stmt, "The statement was not set");
        return new QueryKey(_sql, _stmt.getParameters(), _stmt.getMaxRowsUnchecked());
    }

    private String _sql;
    private OracleCompatibleCapturingStatement _stmt;

    @Override
    public PreparedStatement prepareStatement(final String sql) throws SQLException {
        // Null SQL throws NullPointerException; each call replaces the SQL and statement kept from
        // an earlier call.
        _sql = Preconditions.checkNotNull(sql, "The SQL statement may not be null");
        _stmt = new OracleCompatibleCapturingStatement();
        return _stmt;
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int resultSetType,
            final int resultSetConcurrency) throws SQLException {
        // Result set type and concurrency do not affect the key; only the SQL string is kept.
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int resultSetType,
            final int resultSetConcurrency, final int resultSetHoldability) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int[] columnIndexes) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final String[] columnNames) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public Statement createStatement() throws SQLException {
        // No SQL string exists at creation to record, so plain statements are refused.
        throw unsupportedPrepareWithSqlOnly();
    }

    @Override
    public Statement createStatement(final int resultSetType, final int resultSetConcurrency) throws SQLException {
        throw unsupportedPrepareWithSqlOnly();
    }

    @Override
    public Statement createStatement(final int resultSetType, final int resultSetConcurrency,
            final int resultSetHoldability) throws SQLException {
        throw unsupportedPrepareWithSqlOnly();
    }

    @Override
    public CallableStatement prepareCall(final String sql) throws SQLException {
        // Callable statements and nativeSQL are refused in the same way as createStatement.
        throw unsupportedPrepareWithSqlOnly();
    }

    @Override
    public CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency)
            throws SQLException {
        throw unsupportedPrepareWithSqlOnly();
    }

    @Override
    public CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency,
            final int resultSetHoldability) throws SQLException {
        throw unsupportedPrepareWithSqlOnly();
    }

    @Override
    public String nativeSQL(final String sql) throws SQLException {
        throw unsupportedPrepareWithSqlOnly();
    }

    @Override
    public void setAutoCommit(final boolean autoCommit) throws SQLException {
        // Transaction and session state have nothing behind them here, so these methods throw.
        throw unsupportedOperation();
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public void commit() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public void rollback() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public void close() throws SQLException {
        // Closing is refused as well; generateKey never closes this connection or the statement it
        // handed out.
        throw unsupportedOperation();
    }

    @Override
    public boolean isClosed() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // Returns an empty description rather than throwing, so reading metadata while preparing
        // still succeeds.
        return new EmptyDatabaseMetaData();
    }

    @Override
    public void setReadOnly(final boolean readOnly) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public void setCatalog(final String catalog) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public String getCatalog() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public void setTransactionIsolation(final int level) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public void setTypeMap(final Map<String, Class<?>> map) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public void setHoldability(final int holdability) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public int getHoldability() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public Savepoint setSavepoint(final String name) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public void rollback(final Savepoint savepoint) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public void releaseSavepoint(final Savepoint savepoint) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public Clob createClob() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public boolean isValid(final int timeout) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public void setClientInfo(final String name, final String value) throws SQLClientInfoException {
        // The throws clause is SQLClientInfoException, so whatever unsupportedOperation returns
        // must be that type or unchecked for this to compile.
        throw unsupportedOperation();
    }

    @Override
    public void setClientInfo(final Properties properties) throws SQLClientInfoException {
        throw unsupportedOperation();
    }

    @Override
    public String getClientInfo(final String name) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public Array createArrayOf(final String typeName, final Object[] elements) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public Struct createStruct(final String typeName, final Object[] attributes) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public void setSchema(final String schema) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public String getSchema() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public void abort(final Executor executor) throws SQLException {
        // Abort and the network timeout methods throw like the other unsupported operations.
        throw unsupportedOperation();
    }

    @Override
    public void setNetworkTimeout(final Executor executor, final int milliseconds) throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw unsupportedOperation();
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // No underlying connection exists to hand out; unwrap and isWrapperFor both throw.
        throw unsupportedOperation();
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        throw unsupportedOperation();
    }
}
