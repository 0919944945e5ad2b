package blackboard.persist.role;

import blackboard.db.DbUtil;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.AbstractSearchQuery;
import blackboard.persist.impl.BaseSearch;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.PagedUnmarshallSelectQuery;
import blackboard.persist.role.impl.PortalRoleDbMap;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paged search over portal roles. Parameters gather in _params and are turned into the WHERE
 * clause only when the query builds its SQL, so they must be set before the search runs.
 */
public class PortalRoleSearch extends BaseSearch
{

    /**
     * Records are sorted by Id if no other sort order is specified.
     */
    public static final String ID_SORT = "pk1";


    /**
     * Sort by role ID attribute.
     */
    public static final String ROLE_ID_SORT = "roleId";


    /**
     * Sort by removable indicator.
     */
    public static final String CUSTOM_SORT = "removable_ind";


    /**
     * The params list.
     */
    protected List<SearchParameter> _params = new ArrayList<SearchParameter>();


    /**
     * Enumeration of the valid SearchParameters.
     * They must be defined here, and added to SEARCH_KEY_COLUMN_LOOKUP
     * if they:
     * <ul>
     * <li>require a WHERE clause for the query
     * <li>are searchable
     * </ul>
     * <p>
     * The database mappings in SEARCH_KEY_COLUMN_LOOKUP will be used to generate
     * the WHERE clause for the search without having to resort to hard-coded column
     * names in the WHERE clause creation logic.
     */
    public enum SearchKey
    {

        /**
         * Search key for role ID.
         */
        RoleId,

        /**
         * Search key for removable flag.
         */
        IsRemovable

    }


    /**
     * Maps each search key to a mapping name in PortalRoleDbMap, not to a SQL column.
     * getColumnName resolves the real column through the map.
     */
    private static Map<SearchKey, String> SEARCH_KEY_COLUMN_LOOKUP = new HashMap<SearchKey, String>();

    /**
     * The map is filled and then swapped for an immutable copy. Any key not added here makes
     * getColumnName fail when the WHERE clause is built.
     */
    static
    {
        SEARCH_KEY_COLUMN_LOOKUP.put(SearchKey.RoleId, "RoleID");
        SEARCH_KEY_COLUMN_LOOKUP.put(SearchKey.IsRemovable, "IsRemovable");
        // From here on the map is read-only, so entries can only be added above this line.
        SEARCH_KEY_COLUMN_LOOKUP = ImmutableMap.copyOf(SEARCH_KEY_COLUMN_LOOKUP);
    }


    /**
     * Create a new search object
     */
    public PortalRoleSearch()
    {
        // The inner query class reads _params from this search instance, so the query must belong
        // to this object.
        _query = new PortalRoleSearchQuery();

        // Turn on paging and sort the objects by id
        _query.setUsePaging(true);
        // Defaults to ordering by primary key ascending, so paged results come back in a stable
        // order.
        _query.setSort(ID_SORT);
        _query.setAscending(true);
    } // PortalRoleSearch - Constructor


    /**
     * Create a new search object with the given currentOffset and pageSize
     *
     * @param currentOffset Integer
     * @param pageSize      Integer
     */
    public PortalRoleSearch(Integer currentOffset, Integer pageSize)
    {
        // Runs the default constructor first, so paging and sort are set before the offset and
        // page size.
        this();

        // Both values are passed on unchanged, nulls included.
        _query.setCurrentOffset(currentOffset);
        _query.setPageSize(pageSize);

    } // PortalRoleSearch - Constructor


    /**
     * Returns the search query.
     */
    public PagedUnmarshallSelectQuery getQuery()
    {
        // Each call returns the same query object, whose WHERE clause reflects the parameters
        // added so far.
        return _query;
    } // PortalRoleSearch.getQuery()


    /**
     * <p>
     * Sets the RoleId parameter.
     */
    public void setRoleIdParameter(String roleId)
    {
        // Role id uses Contains, so it goes through the case-insensitive LIKE branch, not an
        // equality bind.
        SearchParameter param =
                new SearchParameter(SearchKey.RoleId, roleId, SearchOperator.Contains);
        // Adding it twice gives two ANDed conditions; nothing replaces an earlier value.
        addParameter(param);
    }


    /**
     * <p>
     * Sets the IsRemovable parameter.
     */
    public void setIsRemovableParameter(Boolean isRemovable)
    {
        // Uses Equals, so the Boolean is bound as a Y/N value by getSearchParameterValue.
        SearchParameter param =
                new SearchParameter(SearchKey.IsRemovable, isRemovable, SearchOperator.Equals);
        // A null isRemovable is stored as is; how it binds depends on the query's parameter
        // binding.
        addParameter(param);
    }


    /**
     * Only adds to the list, never dedupes. Each call adds one more AND term.
     */
    private void addParameter(SearchParameter param)
    {
        _params.add(param);
    }


    /**
     * PortalRoleSearch query
     */
    protected class PortalRoleSearchQuery extends AbstractSearchQuery
    {

        /**
         * The table alias.
         */
        public static final String TABLE_ALIAS = "ir";


        /**
         * @inheritDoc
         */
        public String generateSelectColumns()
        {
            // Column list is qualified with TABLE_ALIAS so it matches the alias the unmarshaller
            // reads.
            StringBuilder sql = new StringBuilder();
            sql.append("select ").append(PortalRoleDbMap.MAP.getSelectColumnListSql(TABLE_ALIAS));
            return sql.toString();
        } // PortalRoleSearch.generateSelectColumns()


        /**
         * @inheritDoc
         */
        protected String generateFromClause()
        {
            StringBuilder sql = new StringBuilder();
            // Table name is written out here, unlike the loader's queries, which take it from
            // PortalRoleDbMap.
            sql.append(" from institution_roles ");
            sql.append(TABLE_ALIAS);
            return sql.toString();
        } // PortalRoleSearch.generateFromClause()


        /**
         * @inheritDoc
         */
        protected String generateOrderByClause()
        {
            // Only the three known sort names pick a column; any other value, null included, sorts
            // by pk1.
            StringBuilder sql = new StringBuilder();
            sql.append("order by ");
            sql.append(TABLE_ALIAS).append(".");
            if (ID_SORT.equals(getSort()))
            {
                sql.append("pk1 ");
            }
            else if (ROLE_ID_SORT.equals(getSort()))
            {
                sql.append("role_id ");
            }
            else if (CUSTOM_SORT.equals(getSort()))
            {
                sql.append("removable_ind ");
            }
            else
            {
                sql.append("pk1 ");
            }

            // Adds " desc " only when descending; ascending relies on the database default.
            if (!isAscending())
            {
                sql.append(" desc ");
            }
            return sql.toString();
        } // PortalRoleSearch.generateOrderByClause()


        /**
         * @inheritDoc
         */
        public String generateWhereClause()
        {
            // Each parameter adds " AND " plus its term after the fixed " where 1 = 1 ", so no
            // parameters means no filter.
            StringBuilder sql = new StringBuilder();

            //1 = 1 makes it easier to append the where clause
            sql.append(" where 1 = 1 ");

            // Reads the outer instance's list, so parameters added after the query was made are
            // still used.
            for (SearchParameter param : PortalRoleSearch.this._params)
            {
                sql.append(" AND ");
                buildWhereClause(sql, param);
            }

            return sql.toString();
        } // PortalRoleSearch.generateWhereClause()


        /**
         * @inheritDoc
         */
        @Override
        protected DbUnmarshaller createUnmarshaller()
        {
            return new DbBbObjectMapUnmarshaller(PortalRoleDbMap.MAP, TABLE_ALIAS);
        } // PortalRoleSearch.createUnmarshaller()


        /**
         * Builds where clauses for parameters
         *
         * @param sql       StringBuilder
         * @param parameter SearchParameter
         */
        protected void buildWhereClause(StringBuilder sql, SearchParameter parameter)
        {
            // Like, StartsWith and Contains go to the case-insensitive LIKE helper; every other
            // operator becomes an equality with a bound value.
            SearchOperator operator = parameter.getOperator();

            switch (operator)
            {
                case Like:
                case StartsWith:
                case Contains:
                    // toString() on the value means a null value throws NullPointerException here.
                    appendCaseInsensitiveLike(sql, getColumnName(parameter), parameter.getValue()
                            .toString(), operator);
                    break;

                default:
                    // The column name comes from the fixed lookup, never from user input; only the
                    // value is bound.
                    sql.append(getColumnName(parameter));
                    sql.append(" = ? ");
                    // The bind order follows _params order, which matches the order the
                    // placeholders are appended.
                    addParameter(getSearchParameterValue(parameter));
            } // end switch
        } // PortalRoleSearch.buildWhereClause()


        /**
         * Gets the value to bind for the parameter.
         *
         * @param spParam SearchParameter
         * @return Object
         */
        private Object getSearchParameterValue(SearchParameter spParam)
        {
            // Strings are formatted by their operator, Booleans become a Y/N value, and anything
            // else is bound unchanged.
            SearchOperator operator = spParam.getOperator();
            Object value = spParam.getValue();

            //pull out as a string
            if (spParam.getValue() instanceof String)
            {
                value = operator.formatValue((String) spParam.getValue());
            }
            else if (spParam.getValue() instanceof Boolean)
            {
                // A Boolean is stored as a Y/N marker in the table, so it is converted before
                // binding.
                value = DbUtil.booleanToYN(((Boolean) spParam.getValue()));
            }

            return value;
        } // PortalRoleSearch.getSearchParameterValue()


        /**
         * Converts the parameter Key to a column name.
         *
         * @param parameter SearchParameter
         * @return String
         */
        private String getColumnName(SearchParameter parameter)
        {
            // Uses the first column of the mapping; a key with no lookup entry or no mapping fails
            // with a NullPointerException.
            return PortalRoleDbMap.MAP.getMapping(SEARCH_KEY_COLUMN_LOOKUP.get(parameter.getKey()))
                    .getColumns()[0];
        }


    } // PortalRoleSearch.PortalRoleSearchQuery


    /**
     * Search parameters.
     */
    public static class SearchParameter
    {

        /** The key. */
        private final SearchKey _key;
        
        /** The value. */
        private final Object _value;
        
        /** The op. */
        private final SearchOperator _op;


        /**
         * Instantiates a new search parameter.
         *
         * @param key   SearchKey
         * @param value Object
         * @param op    SearchOperator
         */
        public SearchParameter(SearchKey key, Object value, SearchOperator op)
        {
            // Fields are final, so a parameter cannot change after it is added to a search.
            _key = key;
            _value = value;
            _op = op;
        } // PortalRoleSearch.SearchParameter.SearchParameter()


        /**
         * Gets the key.
         *
         * @return SearchKey
         */
        public SearchKey getKey()
        {
            return _key;
        } // PortalRoleSearch.SearchParameter.getKey()


        /**
         * Gets the value.
         *
         * @return Object
         */
        public Object getValue()
        {
            return _value;
        }


        /**
         * Gets the operator.
         *
         * @return SearchOperator
         */
        public SearchOperator getOperator()
        {
            return _op;
        }

    } // PortalRoleSearch.SearchParameter


} // PortalRoleSearch
