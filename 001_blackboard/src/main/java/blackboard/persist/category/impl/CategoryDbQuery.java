/*
 * Builds a paged SQL select over one category table, picked by data type (course or organization)
 * from a static map, under the alias held in CATEGORY_ALIAS. Callers chain search, null-check,
 * ordering, sorting and paging calls; each call adds a criterion or an order term to the query's
 * shared criteria and order lists and returns this. A user restriction adds an IN subquery over a
 * per-type database table function, which binds the user id as its one parameter. The unmarshaller
 * is wrapped so that each result is a single category object rather than the list the default
 * produces.
 */
package blackboard.persist.category.impl;

import blackboard.data.category.BbAdminCategory;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CommonCategoryDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.PagedSimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.Subquery;

import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class CategoryDbQuery extends PagedSimpleJoinQuery {
    
    /**
     * Alias for the category table, used by the superclass and by every criterion and order
     * builder so that their column names resolve against the same table.
     */
    private static String CATEGORY_ALIAS = "CAT";
    
    /**
     * Category data type to table mapping; only the course and organization types are present, so
     * any other type passes null to the superclass.
     */
    private static final Map<DataType, DbObjectMap> TYPE_DB;
    /**
     * Data type to the name of the database function that lists the categories a user may see.
     */
    private static final Map<DataType, String> TYPE_AFN;
    
    static {
        
        // Anonymous HashMap subclass filled by an instance initializer; the serialVersionUID is
        // there because the subclass inherits HashMap's Serializable.
        Map<DataType, DbObjectMap> map = new HashMap<DataType, DbObjectMap>()
        {
            private static final long serialVersionUID = -1237582265865921387L;  
            
            {
                put(CommonCategoryDbLoader.COURSE_TYPE, CourseCategoryDbMap.MAP );
                put(CommonCategoryDbLoader.ORG_TYPE, OrganizationCategoryDbMap.MAP );
            }
        };
        TYPE_DB = Collections.unmodifiableMap(map);
        
        Map<DataType, String> afMap = new HashMap<DataType, String>()
        {
            private static final long serialVersionUID = -1237582266865921387L;  
            
            {
                put(CommonCategoryDbLoader.COURSE_TYPE, "allowed_course_categories" );
                put(CommonCategoryDbLoader.ORG_TYPE, "allowed_org_categories" );
            }
        };
        TYPE_AFN = Collections.unmodifiableMap(afMap);
    }
    
    /**
     * Public sort keys mapped to column names, built once per query on the first addSortColumn
     * call; for example "categoryId" sorts by BatchUid and "created" by createdDate.
     */
    private Supplier<Map<String, Consumer<Boolean>>> sortingSupports = Suppliers.memoize(() -> ImmutableMap.<String, Consumer<Boolean>>builder()
                    .put("id", createOrderBy("id"))
                    .put("categoryId", createOrderBy("BatchUid"))
                    .put("title", createOrderBy("Title"))
                    .put("created", createOrderBy("createdDate"))
                    .put("modified", createOrderBy("modifiedDate"))
                    .build());
    
    private DataType _dataType;
    private CriterionBuilder _criterionBuilder;
    
    public CategoryDbQuery(DataType dt) {
        super(TYPE_DB.get(dt), CATEGORY_ALIAS);
        _dataType = dt;
        // Created after the super call, because the criteria it comes from belong to the query the
        // superclass has just set up.
        _criterionBuilder = getCriteria().createBuilder(CATEGORY_ALIAS);
    }
    
    public DataType getDataType() {
        return _dataType;
    }
    
    /**
     * Defers the sort direction, so one table entry can sort either ascending or descending.
     */
    private Consumer<Boolean> createOrderBy(String column) {
        return asc -> addOrderBy(column, asc);
    }

    public CategoryDbQuery addOrderBy(String column) {
        return addOrderBy(column, true);
    }
    
    /**
     * Each call appends another order term under the category alias; it does not replace earlier
     * ones.
     */
    public CategoryDbQuery addOrderBy(String column, boolean asc) {
        OrderBy orderBy = getOrderBy();
        OrderBuilder builder = orderBy.createBuilder(CATEGORY_ALIAS);
        orderBy.add((asc) ? builder.ascending(column) : builder.descending(column));
        return this;
    }

    public CategoryDbQuery searchById(Id id) {
        return addSearch("id", id);
    }

    public CategoryDbQuery searchByParentId(Id id) {
        return addSearch("ParentId", id);
    }
    
    public CategoryDbQuery searchByCategoryId(String id) {
        return addSearch("BatchUid", id);
    }
    
    public CategoryDbQuery searchByTitle(String title) {
        return addSearch("Title", title);
    }
    
    /**
     * A category counts as a root when its ParentId is null.
     */
    public CategoryDbQuery onlyRootCategories() {
        return addNullCheck("ParentId");
    }
    
    /**
     * Matches roots plus any child whose FrontPageInd is true; a child with FrontPageInd false
     * does not match.
     */
    public CategoryDbQuery onlyFrontPageCategories() {
        Criterion isSetToFrontPage = _criterionBuilder.equal("FrontPageInd", Boolean.valueOf(true));
        Criterion hasNoParent = _criterionBuilder.isNull("ParentId");
        getCriteria().add(_criterionBuilder.or(hasNoParent, isSetToFrontPage));
        return this;
    }
    
    /**
     * Adds an equality criterion and returns this so that calls can be chained.
     */
    private CategoryDbQuery addSearch(String column, Object obj) {
        addWhere(column, obj);
        return this;
    }
    
    private CategoryDbQuery addNullCheck(String column) {
        getCriteria().add(_criterionBuilder.isNull(column));
        return this;
    }
    
    /**
     * Limits ids to those returned by AllowedCategorySubQuery, i.e. id IN (SELECT ac.pk1 FROM
     * <function>(userId)), where the function is chosen by this query's data type.
     */
    public CategoryDbQuery restrictToUser(Id userId) {
        getCriteria().add(_criterionBuilder.in("id", new Object[]{new AllowedCategorySubQuery(userId, _dataType)}));
        return this;
    }

    /**
     * Adds column = obj to the shared criteria under the category alias.
     */
    public void addWhere(String column, Object obj) {
        getCriteria().add(_criterionBuilder.equal(column, obj));
    }
    
    /**
     * Only the keys in sortingSupports are accepted, and case matters: "title" works, while
     * "Title" throws IllegalArgumentException.
     */
    public CategoryDbQuery addSortColumn(String column, boolean ascending) {
        Consumer<Boolean> sort = sortingSupports.get().get(column);
        if (sort == null) {
            throw new IllegalArgumentException("Invalid sorting column " + column);
        }
        sort.accept(ascending);
        
        return this;
    }
    
    /**
     * Sets the row limit and the offset together; both go to the paged superclass.
     */
    public CategoryDbQuery setPaging(int limit, int offset) {
        setLimit(limit);
        setOffset(offset);
        return this;
    }
    
    /**
     * The default unmarshaller's result is a List; only its first element is kept and cast to
     * BbAdminCategory, so callers receive categories rather than lists.
     */
    @Override
    protected DbUnmarshaller getUnmarshaller() {
        DbUnmarshaller defaultUnmarshaller = super.getUnmarshaller();
        
        return new DbUnmarshaller() {
            @Override
            public void init(Container container, ResultSet rst) {
                defaultUnmarshaller.init(container, rst);
            }

            @Override
            public Object unmarshall() throws SQLException, PersistenceException {
                List<Object> origResult = (List<Object>)defaultUnmarshaller.unmarshall();
                return (BbAdminCategory)origResult.get(0);
            }
        };
    }
    
    /**
     * Inner class; it supplies the SQL and the bound parameter for the IN clause built by
     * restrictToUser.
     */
    private class AllowedCategorySubQuery implements Subquery
    {   
        Id _userId;
        String _functionName;
        
        public AllowedCategorySubQuery(Id userId, DataType dataType) {
            _userId = userId;
            // The function name comes from TYPE_AFN, so it matches the data type passed to the
            // enclosing query.
            _functionName = TYPE_AFN.get(dataType);
        }

        @Override
        public String generateSql(Criteria criteria)
        {
            // The default database type renders the function call as a table aliased "ac", which
            // is why the select reads ac.pk1.
            DbTypeFunctions functions = BbDatabase.getDefaultInstance().getType().getFunctions();
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT ac.pk1 FROM ");
            queryBuilder.append(functions.functionAsTable(_functionName, Optional.of("ac"), _userId));
            return queryBuilder.toString();
        }

        @Override
        public void bind(PreparedStatement stmt, BindIndex index, Criteria criteria) throws SQLException
        {
            // Sets one parameter, the user id, at the current index and advances the index by one,
            // so any later parameters bind at the next position.
            Bb5Util.setId(stmt, index.getIndex(), _userId);
            index.increment();
        }
        
    }

}
