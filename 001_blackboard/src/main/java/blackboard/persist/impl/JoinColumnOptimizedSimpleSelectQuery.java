/*
 * Loads an entity list with one query, then fills every join-column field of the loaded objects
 * with one extra query per join mapping rather than one per object. Each level gets the alias m0,
 * m1, ... from its depth. A child query joins back up to the top table through chained INNER
 * JOINs, reuses the top query's WHERE clause and parameters, and selects each ancestor's pk1 so
 * every child row can be matched to its parent. Results are indexed by a dash-joined path of pk1
 * values. After all rows are processed, optimize() gives each parent a list, or a Supplier over
 * that list, which a shared subquery fills.
 */
package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMapDelegate;
import blackboard.persist.impl.mapping.JoinColumnMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class JoinColumnOptimizedSimpleSelectQuery extends SimpleSelectQuery {
    /**
     * Plain table alias "m" + seq, kept apart from _strTableAlias, which prepareStatement briefly
     * widens with join SQL.
     */
    private String _aliasMaster;
    /**
     * Captured in prepareStatement; the child queries created in optimize() run on this
     * connection, so it must still be usable whenever a joined list first triggers its subquery.
     */
    private Connection _connection;
    private DbObjectMap _fullMap;
    private int _seq;
    /**
     * Built once from _indexesBuilder on first read; anything put into the builder after that is
     * not seen by getIndexedResult.
     */
    private Map<String, Object> _indexes;
    private ImmutableMap.Builder<String, Object> _indexesBuilder = new ImmutableMap.Builder<>();
    // parentResultIndex#fieldName --> JoinColumnMappingList
    private Map<String, List<Object>> _joinedList;
    /**
     * Index key of the row being processed, under which addResult stores the result; at the top
     * level this is the row's m0 pk1, e.g. "5".
     */
    protected String _myIndex;

    public JoinColumnOptimizedSimpleSelectQuery(DbObjectMap map) {
        this(map, 0);
    }

    private JoinColumnOptimizedSimpleSelectQuery(DbObjectMap map, int seq) {
        super(map, "m" + seq);
        // The delegate replaces _map so the select list also carries the join columns and the
        // ancestor fields a child query needs.
        _map = new DbObjectMapDelegate(_map) {
            @Override
            public String getSelectColumnListSql(String tableAlias, BbDatabase database) {
                List<String> columns = new LinkedList<String>();
                // The tableAlias argument is ignored and columns are qualified with _aliasMaster,
                // which is read when the SQL is built, after the constructor has set it.
                columns.add(super.getSelectColumnListSql(_aliasMaster, database));
                String joinParentColumns = getJoinEntitySelectFieldsSql(database);
                if (!StringUtil.isEmpty(joinParentColumns)) {
                    columns.add(joinParentColumns);
                }

                // Also selects each join mapping's source columns under aliases from
                // buildColumnAlias, so child queries can match against them.
                map.getMappingList().stream()
                        .filter(p -> p instanceof JoinColumnMapping)
                        .forEach(p -> {
                            for (String c : p.getColumns()) {
                                columns.add(String.format("%s.%s %s", _aliasMaster, c, MappingUtils.buildColumnAlias(_aliasMaster, c)));
                            }
                        });

                return StringUtil.join(columns, ", ");
            }
        };
        _seq = seq;
        _fullMap = map;
        _aliasMaster = _strTableAlias;
    }

    /**
     * Child queries override this and append their parent's result, so the joins chain from the
     * child up to the top table.
     */
    protected String getJoinEntitySql() {
        // intentionally left blank, no use in the topmost query
        return "";
    }

    protected String getJoinEntitySelectFieldsSql(BbDatabase database) {
        // intentionally left blank
        return "";
    }

    /**
     * Lazy populate result index
     */
    private Map<String, Object> getResultIndex() {
        // ImmutableMap.Builder.build throws if the same index was put twice, so each row key must
        // be unique per query.
        if (_indexes == null) {
            _indexes = _indexesBuilder.build();
        }

        return _indexes;
    }

    protected Object getIndexedResult(String index) {
        return getResultIndex().get(index);
    }

    protected void putIndexedResult(String index, Object result) {
        _indexesBuilder.put(index, result);
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException, PersistenceException {
        // Reads pk1 under this level's alias, e.g. alias m0 with pk1 5 gives "5". It is set before
        // super.processRow so that any addResult made for this row stores under it.
        _myIndex = rst.getLong(MappingUtils.buildColumnAlias("m" + _seq, "pk1")) + "";
        super.processRow(rst);
    }

    @Override
    protected void addResult(Object result) {
        putIndexedResult(_myIndex, result);
        super.addResult(result);
    }

    /**
     * For each join mapping, gives every indexed parent its own list keyed "parentKey#fieldName".
     * One memoized child query, shared by all those lists, fills them.
     */
    protected void optimize() throws PersistenceException {
        final JoinColumnOptimizedSimpleSelectQuery parentQuery = this;
        final String parentAlias = parentQuery._aliasMaster;
        final ImmutableMap.Builder<String, List<Object>> joinedListBuilder = new ImmutableMap.Builder<>();
        for (Mapping p : _fullMap.getMappingList()) {
            if (!(p instanceof JoinColumnMapping)) {
                continue;
            }
            // Memoized, so one subquery per join mapping is created and run at most once, however
            // many parent lists ask for it.
            final Supplier<Integer> supplier = Suppliers.memoize(() -> {
                final JoinColumnMapping jmapping = (JoinColumnMapping) p;
                DbObjectMap jmap = jmapping.getDbObjectMap();
                final boolean hasNestedJoinColumns = jmapping.hasNestedJoinColumns();
                // Child query at depth _seq + 1 with alias m(_seq + 1), reading rows of the joined
                // entity's map.
                JoinColumnOptimizedSimpleSelectQuery subQuery = new JoinColumnOptimizedSimpleSelectQuery(jmap, _seq + 1) {
                    private int _mySeq = JoinColumnOptimizedSimpleSelectQuery.this._seq + 1;
                    private String _parentIndex;
                    private String _childrenIndex;

                    @Override
                    protected String getJoinEntitySql() {
                        // Example: parent m0, child m1, source column a and target column b give "
                        // INNER JOIN <parent table> m0 ON m0.a = m1.b", plus " AND m1.<condition>"
                        // per target condition, then the parent's own join text, which is empty at
                        // the top.
                        List joins = new LinkedList<String>();
                        String childAlias = this._strTableAlias;
                        String[] sourceColumns = jmapping.getColumns();
                        String[] targetColumns = jmapping.getTargetColumns();

                        for (int i = 0; i < sourceColumns.length; i++) {
                            joins.add(String.format("%s.%s = %s.%s", parentAlias, sourceColumns[i],
                                    childAlias, targetColumns[i]));
                        }

                        for (String targetCondition : jmapping.getTargetConditions()) {
                            joins.add(String.format("%s.%s", childAlias, targetCondition));
                        }

                        return String.format(" %s %s %s ON ", "INNER JOIN", parentQuery._map.getTableName(), parentAlias)
                                + StringUtil.join(joins, " AND ") + parentQuery.getJoinEntitySql();
                    }

                    @Override
                    protected void prepareWhereClause(StringBuilder sql) {
                        // Reuses the top query's filter and bound parameters through the join
                        // chain, so the child only returns rows tied to parents the top query
                        // selected.
                        parentQuery.prepareWhereClause(sql);
                    }

                    @Override
                    protected int bindParametersInWhereClause(PreparedStatement stmt, int startAt) throws PersistenceException, SQLException {
                        return parentQuery.bindParametersInWhereClause(stmt, startAt);
                    }

                    @Override
                    protected String getJoinEntitySelectFieldsSql(BbDatabase database) {
                        List columns = new LinkedList<>();
                        // Selects the parent's pk1 and the join source columns under aliases.
                        // These are what processRow reads to build the parent path.
                        columns.add(parentAlias + ".pk1 " + MappingUtils.buildColumnAlias(parentAlias, "pk1"));
                        for (String sourceColumn : jmapping.getColumns()) {
                            columns.add(String.format("%s.%s %s", parentAlias, sourceColumn, MappingUtils.buildColumnAlias(parentAlias, sourceColumn)));
                        }

                        String parentFields = parentQuery.getJoinEntitySelectFieldsSql(database);
                        if (!StringUtil.isEmpty(parentFields)) {
                            columns.add(parentFields);
                        }

                        // distinct drops column expressions repeated between this level and the
                        // parent's fields.
                        return StringUtil.join((Collection) columns.stream().distinct().collect(Collectors.toList()), ", ");
                    }

                    @Override
                    protected void prepareOrderByClause(StringBuilder sql) {
                        super.prepareOrderByClause(sql);
                    }

                    @Override
                    protected void processRow(ResultSet rst) throws SQLException, PersistenceException {
                        List path = new LinkedList<>();

                        // Example at depth 2: m0 pk1 5, m1 pk1 7 and m2 pk1 9 give parent index
                        // "5-7" and child index "5-7-9", matching the key the depth-1 query
                        // stored.
                        for (int i = 0; i < _mySeq; i++) {
                            path.add(rst.getLong(MappingUtils.buildColumnAlias("m" + i, "pk1")));
                        }
                        _parentIndex = StringUtil.join(path, "-");
                        _childrenIndex = _parentIndex + '-' + rst.getLong(MappingUtils.buildColumnAlias("m" + _mySeq, "pk1"));
                        _myIndex = ""; // set to the child index only once addResult accepts the row

                        super.processRow(rst);
                    }

                    @Override
                    protected void addResult(Object newInstance) {
                        // Rows whose parent path is not in the parent's index are dropped.
                        // Otherwise the row joins the list stored for that parent and field, e.g.
                        // "5-7#field".
                        Object parentObject = parentQuery.getIndexedResult(_parentIndex);
                        if (parentObject != null) {
                            ((List) JoinColumnOptimizedSimpleSelectQuery.this._joinedList.get(_parentIndex + "#" + p.getName())).add(newInstance);
                            _myIndex = _childrenIndex;
                            super.addResult(newInstance);
                        }
                    }

                    @Override
                    protected void putIndexedResult(String index, Object result) {
                        // Children are indexed only when deeper join columns must look them up;
                        // otherwise the index stays empty, and this query's own optimize() finds
                        // no parents to attach lists to.
                        if (hasNestedJoinColumns) {
                            super.putIndexedResult(index, result);
                        }
                    }
                };

                // Uses the same database and container as the parent.
                subQuery.init(getBbDatabase(), getContainer());

                try {
                    // Checked failures are wrapped because the memoized supplier cannot throw
                    // them.
                    subQuery.executeQuery(_connection);
                } catch (ConnectionNotAvailableException | PersistenceException | SQLException e) {
                    throw new PersistenceRuntimeException(e);
                }

                // the value is unused; memoizing only makes the subquery run once
                return 0;
            });

            // Every indexed parent gets a list, even if the subquery later finds no rows for it.
            for (Map.Entry<String, Object> parentEntry : getResultIndex().entrySet()) {
                Object parentResult = parentEntry.getValue();
                String parentKey = parentEntry.getKey();
                parentQuery._fullMap.setTargetValue(parentResult, p.getName(), null);
                List<Object> joinedResults = new JoinColumnMapping.JoinColumnMappingList<Object>((JoinColumnMapping) p,
                        (thisList) -> {
                            Integer integer = supplier.get();
                        });
                joinedListBuilder.put(parentKey + "#" + p.getName(), joinedResults);

                // For Supplier fields the getter returns null for 0 results and the single element
                // for 1. For 2 or more it throws.
                if (Supplier.class.equals(((JoinColumnMapping) p).getWrapperClass())) {
                    parentQuery._fullMap.setTargetValue(parentResult, p.getName(), (Supplier<Object>) () -> {
                        int nResults = joinedResults.size();
                        if (nResults == 0) {
                            return null;
                        }

                        if (nResults == 1) {
                            return joinedResults.get(0);
                        }

                        throw new IllegalArgumentException("More than one entry was found for a 1-to-1 relationship. Suggestion: Use List<T> instead of Supplier<T> for field type.");
                    });
                } else {
                    parentQuery._fullMap.setTargetValue(parentResult, p.getName(), joinedResults);
                }
            }

        }
        // Child queries add rows into these lists, so no subquery may run before this assignment.
        _joinedList = joinedListBuilder.build();
    }

    @Override
    protected void processResults() throws SQLException, PersistenceException {
        super.processResults();
        // Runs after super.processResults so every parent row is already indexed before lists are
        // attached.
        optimize();
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {
        _connection = con;
        String originAlias = _strTableAlias;
        try {
            // Temporarily appends the join SQL to the alias so the statement super builds includes
            // the joins. The finally block restores the plain alias even if building fails.
            _strTableAlias = _aliasMaster + ' ' + getJoinEntitySql();
            return super.prepareStatement(con);
        } finally {
            _strTableAlias = originAlias;
        }
    }

    @Override
    protected String buildWhereColumn(
            String strTableAlias, String strColumnName,
            Mapping mapping, BbDatabase database, boolean toLower) {
        // Ignores the passed alias so WHERE columns always use the plain alias, even while
        // _strTableAlias carries join text.
        return super.buildWhereColumn(_aliasMaster, strColumnName, mapping, database, toLower);
    }
}
