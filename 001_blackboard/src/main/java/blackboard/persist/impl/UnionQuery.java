/*
 * Runs several select sub queries as one UNION ALL statement and hands each returned row back to
 * the sub query that produced it. prepareStatement lets every sub query prepare itself against an
 * intercepting connection that captures its SQL, column labels and parameter calls, and tags each
 * branch with its position in an extra column. It then joins the branches, prepares the combined
 * SQL on the real connection and replays the captured calls. processRow reads that tag, renames
 * columns where needed and collects whatever the chosen sub query unmarshalled.
 */
package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.platform.query.BindIndex;
import blackboard.util.CollectionUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Streams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.dbcp2.DelegatingConnection;

public class UnionQuery extends UnmarshallSelectQuery {
	/**
	 * Alias of the extra column holding each branch's position; the identity hash in hex keeps it
	 * distinct between instances.
	 */
	private final String aliasUnionIndex = "uix_" + Integer.toHexString(System.identityHashCode(this));
	private List<UnmarshallSelectQuery> _subQueries;
	/**
	 * Column labels of the first sub query, which name the columns of the combined result; filled
	 * during prepareStatement.
	 */
	protected String[] _primaryNames;
	/**
	 * One entry per sub query, mapping an upper-cased column label to its position; entry 0 stays
	 * null because the first sub query reads the result set unchanged.
	 */
	protected List<Map<String, Integer>> _nameMaps;

	public UnionQuery(List<UnmarshallSelectQuery> queries) {
		Preconditions.checkArgument(CollectionUtils.notEmpty(queries));

		// List order fixes each sub query's tag value and its place in the combined SQL.
		this._subQueries = new LinkedList<>(queries);
	}

	public UnionQuery(UnmarshallSelectQuery... queries) {
		Preconditions.checkArgument(queries != null && queries.length > 0);

		this._subQueries = new LinkedList<>(Arrays.asList(queries));
	}

	/**
	 * Queries added after prepareStatement are absent from the statement and from the name maps,
	 * so append before preparing.
	 */
	public UnionQuery appendQueries(UnmarshallSelectQuery... queries) {
		_subQueries.addAll(Arrays.asList(queries));

		return this;
	}

	@Override
	protected DbUnmarshaller createUnmarshaller() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void processRow(ResultSet rst) throws SQLException, PersistenceException {
		// The tag column tells which branch produced this row; this relies on prepareStatement
		// having filled _primaryNames and _nameMaps.
		int queryIndex = rst.getInt(aliasUnionIndex);
		UnmarshallSelectQuery subQuery = _subQueries.get(queryIndex);
		int subQueryResultsCount = subQuery.getResults().size();
		if (queryIndex == 0) {
			subQuery.processRow(rst);
		} else {
			Map<String,Integer> nameIndex = _nameMaps.get(queryIndex);
			assert nameIndex != null: "Cannot get columns mapping of subQuery@" + queryIndex;
			// Later branches ask for columns by their own labels, but the union result set carries
			// the first branch's labels, so the proxy rewrites the label of any get method by
			// position, e.g. a label at position 2 in this branch becomes _primaryNames[2].
			// Exceptions from the real result set are unwrapped so callers see the SQLException
			// itself.
			subQuery.processRow(
					(ResultSet) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] {ResultSet.class}, (proxy, method, args) -> {
						try {
							if(method.getParameterCount() > 0 && args[0] instanceof String && method.getName().startsWith("get")) {
								Integer ni = nameIndex.get(((String)args[0]).toUpperCase());
								assert ni != null:"Cannot find mapping for column alias " + args[0] + " from [" + nameIndex.entrySet().stream().map(entry -> entry.getKey() + ":" + entry.getValue()).collect(Collectors.joining("; ")) + "]size=" + nameIndex.size();
								args[0] = _primaryNames[ni];
							}
							return method.invoke(rst, args);
						} catch(InvocationTargetException e) {
							throw e.getTargetException();
						}
					})
			);
		}
		List<Object> s = subQuery.getResults();
		// Only when the sub query added exactly one result is it copied here; a row that yields
		// none or several adds nothing to this query's results.
		if(s.size() - subQueryResultsCount == 1) {
			addResult(s.get(s.size() - 1));
		}
	}

	@Override
	public void init(BbDatabase bbDatabase, Container container) {
		_subQueries.stream().forEach(q -> q.init(bbDatabase, container));
		super.init(bbDatabase, container);
	}

	@Override
	protected void setCustomResultHandler(CustomResultHandler handler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Prepares the SQL only to read its result metadata; try-with-resources closes the statement
	 * without executing it.
	 */
	protected List<String> getColumnLabels(Connection con, String sql) throws SQLException {
		try(PreparedStatement psm = con.prepareStatement(sql)){
			ResultSetMetaData rsMeta = psm.getMetaData();
			List<String> names = new ArrayList<>(rsMeta.getColumnCount());
			for(int i = 1; i <= rsMeta.getColumnCount(); i++) {
				names.add(rsMeta.getColumnLabel(i));
			}
			return names;
		}
	}

	@Override
	protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {
		String[] sqls = new String[_subQueries.size()];
		BindIndex parameterOffset = new BindIndex(0);
		List<Method> sqlMethod = new LinkedList<>();
		List<Object[]> sqlParams = new LinkedList<>();
		// Pre-sized with nulls so set can store each branch's map at its own index.
		_nameMaps = new ArrayList<>(Collections.nCopies(_subQueries.size(), null));
		int index = -1;
		for(SelectQuery subQuery : _subQueries) {
			index++;
			StatementPreparer sb = getStatementPreparer(subQuery);
			// Each branch's positions start after those bound by earlier branches: if branch 0
			// binds 1 and 2, branch 1's position 1 becomes 3.
			final BindIndex paramOffsetOnSubQuery = new BindIndex(parameterOffset.getIndex());
			final int queryIndex = index;
			subQuery.prepareStatement(new DelegatingConnection<Connection>(con) {

				@Override
				public PreparedStatement prepareStatement(String sql) throws SQLException {
					// Labels are read before the tag column is inserted, so positions line up
					// across branches.
					List<String> names = getColumnLabels(con, sql);
					if(queryIndex == 0) {
						_primaryNames = names.toArray(new String[0]);
					} else {
						ImmutableMap.Builder<String, Integer> builder = ImmutableMap.<String, Integer> builder();
						Streams.forEachPair(names.stream(), IntStream.range(0, names.size()).boxed(), (s, i) -> builder.put(s.toUpperCase(), i));
						_nameMaps.set(queryIndex, builder.build());
					}
					// The tag goes in as a constant column before the first " FROM ", matched
					// case-sensitively with surrounding spaces; e.g. SELECT a FROM t in branch 1
					// becomes SELECT a, 1 uix_... FROM t.
					String sqlWithIndex = sql.replaceFirst(" FROM ", ", " + queryIndex + " " + aliasUnionIndex + " FROM ");
					sqls[queryIndex] = sb.transformSQL(sqlWithIndex);
					// The sub query gets a recorder instead of a real statement: each void call is
					// stored for replay, and any call returning a value, such as executeQuery, is
					// refused.
					PreparedStatement ps = (PreparedStatement) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{PreparedStatement.class}, (proxy, method, args) -> {
						if(!method.getReturnType().equals(void.class)) {
							throw new SQLException("Operation not supported. Currently " + UnionQuery.class.getCanonicalName() + " does not support Class " + subQuery.getClass().getCanonicalName());
						}
						if(method.getName().startsWith("set") && method.getParameterCount() >= 2 && method.getParameterTypes()[0].equals(int.class)) {
							int pos = (int)args[0];
							args[0] = pos + paramOffsetOnSubQuery.getIndex();
							sqlMethod.add(method);
							sqlParams.add(args);
							// Moves the shared offset to the position just bound, so the next
							// branch continues after it.
							parameterOffset.setIndex(paramOffsetOnSubQuery.getIndex() + pos);
						} else {
							sqlMethod.add(method);
							sqlParams.add(args);
						}
						return null;
					});
					// Runs before the sub query binds its own parameters, so a leading TOP
					// placeholder takes position 1 and shifts the rest.
					sb.beforeSetParameters(ps, paramOffsetOnSubQuery);
					return ps;
				}
			});
		}
		// Each branch is parenthesised and joined in list order, matching the tag values.
		final String unionedSQL = Arrays.asList(sqls).stream().map(s -> "( " + s + " )").collect(Collectors.joining(' ' + getUnionOperator() + ' '));
		final PreparedStatement unionStatement = con.prepareStatement(unionedSQL);
		// Replays the recorded calls in their original order on the real statement; failures
		// surface as RuntimeException.
		Streams.forEachPair(sqlMethod.stream(), sqlParams.stream(),
				(method, args) -> {
					try {
						method.invoke(unionStatement, args);
					} catch (InvocationTargetException e) {
						throw new RuntimeException(e.getTargetException());
					} catch (IllegalAccessException | IllegalArgumentException e) {
						throw new RuntimeException(e);
					}
				}
		);
		return unionStatement;
	}

	/**
	 * Only sub queries with an ORDER BY are rewritten, and only on SQL Server and Oracle; all
	 * others are used as written.
	 */
	private StatementPreparer getStatementPreparer(SelectQuery subQuery) {
		if(subQuery.getOrderBy().isEmpty()) {
			return new StatementPreparer();
		} else if(getBbDatabase().isSqlServer()) {
			return new StatementPreparer() {
				@Override
				String transformSQL(String sql) {
					// Wraps the branch in a derived table with TOP( ? ), which SQL Server requires
					// for an ORDER BY inside it; the placeholder is bound to Integer.MAX_VALUE
					// below.
					return sql.replaceFirst("^SELECT ","SELECT * from ( SELECT TOP( ? ) ") + " ) x";
				}
				@Override
				void beforeSetParameters(PreparedStatement ps, BindIndex paramOffset) throws SQLException {
					ps.setInt(1, Integer.MAX_VALUE);
					// Counts the TOP placeholder so the branch's own positions start one later.
					paramOffset.increment();
				}
			};
		} else if(getBbDatabase().isOracle()) {
			return new StatementPreparer() {
				@Override
				String transformSQL(String sql) {
					// Wraps the ordered branch in a subselect so its ORDER BY stays inside the
					// wrapping parentheses.
					return sql.replaceFirst("^SELECT ","SELECT * from ( SELECT ") +" )";
				}
			};
		} else {
			return new StatementPreparer();
		}
	}

	/**
	 * Default preparer leaves SQL and parameters unchanged.
	 */
	private class StatementPreparer {
		String transformSQL(String sql) {
			return sql;
		}
		void beforeSetParameters(PreparedStatement ps, BindIndex paramOffset)throws SQLException {
		}
	}

	/**
	 * Subclasses can override this to use another set operator such as UNION.
	 */
	protected String getUnionOperator() {
		return "UNION ALL";
	}

}
