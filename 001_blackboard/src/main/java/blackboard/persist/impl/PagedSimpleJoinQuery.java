/*
 * Runs a SimpleJoinQuery one page at a time: it skips an offset, returns at most a set number of
 * rows, and reports whether more rows follow and the total size of the result. prepareStatement
 * rewrites the query to fetch one row beyond the limit. On SQL Server it uses a ROW_NUMBER
 * wrapper; elsewhere it uses the database type's limit support. The memoized result supplier then
 * drops that extra row and sets _hasMore. When paging applies, a COUNT(*) over the unordered query
 * is kept for getCount. A wrapped connection records the first paged SQL and its bound values for
 * getPagedSQL and getPagedSQLParameters.
 */
package blackboard.persist.impl;

import blackboard.base.BbList;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.BindIndex;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.apache.commons.dbcp2.DelegatingConnection;

public class PagedSimpleJoinQuery extends SimpleJoinQuery {
    private static final int PADDING = 1;
    /**
     * Kept two below Integer.MAX_VALUE so that _limit + 1 and MAX_LIMIT + 1, both bound as row
     * counts in prepareStatement, stay within an int.
     */
    public static final int MAX_LIMIT = Integer.MAX_VALUE - 2;

    private int _offset = 0;
    private int _limit = MAX_LIMIT;
    /**
     * Null until prepareStatement pages the query; it is not memoized, so each getCount that
     * reaches it runs the count query again.
     */
    private Supplier<Integer> _totalSupplier;
    private String _pagedSQL;
    /**
     * Argument arrays of every indexed setter called through the wrapped connection, in call
     * order; _pagedSQLParamIndex holds the highest index seen among them.
     */
    private List<Object[]> _pagedSQLParams = new LinkedList<>();
    private int _pagedSQLParamIndex = 0;
    /**
     * Loads the page once; later calls return the same list. With limit 10 the statement asks for
     * 11 rows, so 11 rows give padding 1, the eleventh is removed and _hasMore becomes true. Ten
     * or fewer rows are kept as they are, and two or more surplus rows throw
     * PersistenceRuntimeException.
     */
    private Supplier<BbList> _resultSupplier = Suppliers.memoize(() -> {
        BbList result = super.getResults();

        final int padding = result.size() - _limit;
        if (padding == PADDING) {
            IntStream.range(0, padding).forEach(i -> result.remove(result.size() - 1));
            _hasMore = true;
        } else if (padding > PADDING) {
            throw new PersistenceRuntimeException("Limit is not supported");
        }

        return result;
    });
    private boolean _hasMore = false;

    public PagedSimpleJoinQuery(DbObjectMap map, String table) {
        super(map, table);
    }

    public PagedSimpleJoinQuery(DbObjectMap map, String table, boolean useColumnAliases) {
        this(map, table);
        setUseColumnAliases(useColumnAliases);
    }

    public void setOffset(int offset) {
        Preconditions.checkArgument(offset >= 0 && offset < Integer.MAX_VALUE);
        _offset = offset;
    }

    /**
     * Accepts 1 to MAX_LIMIT; any limit below MAX_LIMIT makes prepareStatement page the query,
     * even at offset 0.
     */
    public void setLimit(int count) {
        Preconditions.checkArgument(count > 0 && count <= MAX_LIMIT);
        _limit = Integer.min(count, MAX_LIMIT);
    }

    /**
     * A non-empty page shorter than the limit must be the last one, so the total follows without
     * counting: offset 20, limit 10 and 4 rows give 24. A full or empty page needs the count
     * query.
     */
    public int getCount() {
        final int resultSize = getResults().size();
        if(resultSize > 0 && resultSize < _limit) {
            return _offset + resultSize;
        }
        // no paging was applied, so the results are the whole set
        if (_totalSupplier == null) {
            return _offset + resultSize;
        }

        return _totalSupplier.get();
    }

    private int fetchCount(PreparedStatement ps) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Runs the count on a connection of its own, not on the wrapped one, so it does not overwrite
     * the recorded paged SQL or parameters: the query's connection is released when runDbQuery
     * returns, before getCount is called.
     */
    private int runCount(String countSql) {
        ConnectionManager mgr = getBbDatabase().getConnectionManager();
        Connection con = null;
        try {
            con = mgr.getConnection();
            try (PreparedStatement ps = con.prepareStatement(countSql)) {
                // Binds the query's own parameters from index 1, because the COUNT wrapper adds no
                // placeholders before them.
                bind(ps, new BindIndex());
                return fetchCount(ps);
            }
        } catch (SQLException | ConnectionNotAvailableException e) {
            throw new PersistenceRuntimeException(e);
        } finally {
            mgr.releaseConnection(con);
        }
    }

    public boolean hasMore() {
        // loading the results sets _hasMore
        _resultSupplier.get();
        return _hasMore;
    }

    @Override
    public BbList getResults() {
        return _resultSupplier.get();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException {
        // With no offset and no limit, SimpleJoinQuery builds the statement unchanged, and nothing
        // is recorded for getPagedSQL or getCount.
        if(_offset == 0 && _limit >= MAX_LIMIT) {
            return super.prepareStatement(con);
        }

        // Every statement prepared from a SQL string on this connection is recorded: the first SQL
        // goes to _pagedSQL and each indexed setter call goes to _pagedSQLParams, while the calls
        // still reach the real statement.
        Connection wrappedConn = new DelegatingConnection<Connection>(con) {
            @Override
            public PreparedStatement prepareStatement(String sql) throws SQLException {
                // remember the first SQL prepared
                if(_pagedSQL == null) {
                    _pagedSQL = sql;
                }
                final PreparedStatement ps = super.prepareStatement(sql);

                return (PreparedStatement) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                    new Class[] {PreparedStatement.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Matches indexed setters such as setInt(int, int) or setString(int,
                            // String), where args[0] is the 1-based index and args[1] the value.
                            if (method.getName().startsWith("set")
                                && method.getParameterCount() >= 2
                                && method.getParameterTypes()[0].equals(int.class)) {

                                _pagedSQLParamIndex = Math.max(_pagedSQLParamIndex, (int)args[0]);

                                _pagedSQLParams.add(args);
                            }
                            return method.invoke(ps, args);
                        }
                    });
            }
        };

        final String query = getSqlQuery();

        final boolean isSqlServer = getBbDatabase().isSqlServer();
        if (isSqlServer) {
            // Removes the ORDER BY text from the query and counts the remaining rows on a separate
            // connection.
            _totalSupplier = () -> {
                String queryForCount = query.replace(" ORDER BY " + getOrderBy().generateSql(), "");
                return runCount("SELECT COUNT(*) FROM ( " + queryForCount + " ) oquery");
            };

            // Placeholders in order: the outer TOP, the inner TOP, the query's own parameters,
            // then the offset compared with __ms_rownum__.
            String wrappedPagedSQL = "SELECT TOP(?) * FROM ( " +
                    query.replaceFirst("^SELECT ", "SELECT TOP(?) " +
                        "ROW_NUMBER() OVER (ORDER BY CURRENT_TIMESTAMP) as __ms_rownum__, ") +
                    " ) inner_query WHERE __ms_rownum__ > ?";

            final PreparedStatement ps = wrappedConn.prepareStatement(wrappedPagedSQL);
            // The outer TOP asks for one row beyond the limit; the inner TOP gets MAX_LIMIT + 1.
            ps.setInt(1, _limit + 1);
            ps.setInt(2, MAX_LIMIT + 1);
            // The index left after binding becomes the offset placeholder, so an offset of 20
            // keeps rows numbered 21 and up.
            BindIndex index = new BindIndex(3);
            bind(ps, index);
            ps.setInt(index.getIndex(), _offset);

            return ps;
        } else {
            _totalSupplier = () -> {
                String queryForCount = query.replace(" ORDER BY " + getOrderBy().generateSql(), "");
                return runCount("SELECT COUNT(*) FROM ( " + queryForCount + " ) oquery");
            };

            // capture the bound parameters so they can be rebound on the limit statement
            List<QueryParameter> parameters = new ArrayList<>();
            // Binds against a proxy statement that executes nothing. Each indexed setter call
            // becomes a QueryParameter that later replays that setter on the real statement, at
            // whatever index the limit statement assigns.
            bind((PreparedStatement)
                Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                    new Class[] {PreparedStatement.class}, new InvocationHandler() {
                        Query mockQuery = new Query() {
                            @Override
                            protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {return null;}

                            @Override
                            protected void doExecute(Connection con) throws SQLException, PersistenceException {}
                        };

                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().startsWith("set")
                                && method.getParameterCount() >= 2
                                && method.getParameterTypes()[0].equals(int.class)) {
                                parameters.add(new QueryParameter(mockQuery, new Object(), Optional.absent()) {
                                    @Override
                                    public int bind(PreparedStatement stmt, int paramIndex) throws SQLException,
                                            PersistenceException {
                                        try {
                                            // Rewrites the captured index to the assigned one
                                            // before calling the same setter; returning 1 reports
                                            // that one placeholder was used.
                                            args[0] = paramIndex;
                                            method.invoke(stmt, args);
                                        } catch (IllegalAccessException | IllegalArgumentException
                                                | InvocationTargetException e) {
                                            throw new RuntimeException(e);
                                        }
                                        return 1;
                                    }

                                });
                            }
                            return null;
                        }
                    }),  new BindIndex());

            try {
                // Passing wrappedConn lets the SQL and values of the limit statement be recorded;
                // limit + 1 feeds the surplus-row check.
                return getBbDatabase().getType().getLimit().prepareLimitStatement(query, parameters, wrappedConn, _offset, _limit+1);
            } catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    public String getPagedSQL() {
        return _pagedSQL;
    }

    /**
     * One slot per index up to the highest seen, each value at index - 1. Slots never set stay
     * null, and a later call for the same index overwrites an earlier one.
     */
    public List<Object> getPagedSQLParameters() {
        Object[] result = new Object[_pagedSQLParamIndex];
        for (Object[] params : _pagedSQLParams) {
            result[(int)params[0] - 1] = params[1];
        }
        return Arrays.asList(result);
    }
}
