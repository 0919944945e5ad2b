/*
 * The base for a criteria object that holds a QueryContext and also acts as a CriterionBuilder.
 * Every factory call is forwarded to one builder, created in the constructor. Subclasses choose
 * that builder through createBuilder, which receives the optional table alias. They choose the SQL
 * through generateSql, which toString also returns. The four boolean shortcuts call this class's
 * own equal and notEqual rather than the builder's methods, so a subclass that overrides equal or
 * notEqual also changes them.
 */
package blackboard.platform.query.impl;

import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Junction;
import blackboard.platform.query.ListCriterion;
import blackboard.platform.query.QueryContext;

public abstract class AbstractCriteria implements Criteria
{
    /**
     * With no alias, createBuilder receives null.
     */
    public AbstractCriteria(final QueryContext context)
    {
        this(context, null);
    }

    /**
     * createBuilder runs inside this constructor, before any subclass field initializers or
     * constructor body run. A subclass implementation must therefore build its result from the
     * alias argument alone and not from its own instance fields, which are still unset at that
     * point.
     */
    public AbstractCriteria(final QueryContext context, final String alias)
    {
        _queryContext = context;
        _defaultBuilder = createBuilder(alias);
    }

    @Override
    public QueryContext getQueryContext()
    {
        return _queryContext;
    }

    /**
     * The same builder instance serves every factory method below, so all criteria made through
     * this object carry the same alias.
     */
    protected CriterionBuilder getDefaultBuilder()
    {
        return _defaultBuilder;
    }

    @Override
    abstract public String generateSql();

    /**
     * Printing a criteria object builds its full SQL, so toString costs as much as generateSql and
     * throws wherever generateSql would throw.
     */
    @Override
	public String toString()
    {
        return generateSql();
    }

    /**
     * This and the following methods only forward to the builder from createBuilder. With a
     * SimpleCriterionBuilder, this one yields a SimpleExpression using the "=" operator.
     */
    @Override
    public Criterion equal(final String name, final Object searchTerm)
    {
        return getDefaultBuilder().equal(name, searchTerm);
    }

    /**
     * The ignoreCase flag is available only for String search terms. The Object overload above has
     * no such parameter.
     */
    @Override
    public Criterion equal(final String name, final String searchTerm, final boolean ignoreCase)
    {
        return getDefaultBuilder().equal(name, searchTerm, ignoreCase);
    }

    @Override
    public Criterion notEqual(final String name, final Object searchTerm)
    {
        return getDefaultBuilder().notEqual(name, searchTerm);
    }

    @Override
    public Criterion lessThan(final String name, final Object searchTerm)
    {
        return getDefaultBuilder().lessThan(name, searchTerm);
    }

    @Override
    public Criterion greaterThan(final String name, final Object searchTerm)
    {
        return getDefaultBuilder().greaterThan(name, searchTerm);
    }

    @Override
    public Criterion lessThanEqual(final String name, final Object searchTerm)
    {
        return getDefaultBuilder().lessThanEqual(name, searchTerm);
    }

    @Override
    public Criterion greaterThanEqual(final String name, final Object searchTerm)
    {
        return getDefaultBuilder().greaterThanEqual(name, searchTerm);
    }

    @Override
    public Criterion between(final String name, final Object lower, final Object upper)
    {
        return getDefaultBuilder().between(name, lower, upper);
    }

    /**
     * The varargs array is passed straight through. The list criterion created from it can still
     * grow later through addValue.
     */
    @Override
    public ListCriterion in(final String name, final Object... searchTerms)
    {
        return getDefaultBuilder().in(name, searchTerms);
    }

    @Override
    public ListCriterion in(final String name, final boolean ignoreCase, final Object... searchTerms)
    {
        return getDefaultBuilder().in(name, ignoreCase, searchTerms);
    }

    @Override
    public Criterion like(final String name, final String searchTerm, final boolean ignoreCase)
    {
        return getDefaultBuilder().like(name, searchTerm, ignoreCase);
    }

    @Override
    public Criterion like(final String name, final String searchTerm, final boolean ignoreCase, final boolean onlob)
    {
        return getDefaultBuilder().like(name, searchTerm, ignoreCase, onlob);
    }

    @Override
    public Criterion like(final String name, final String searchTerm, final boolean ignoreCase, final boolean onlob, final boolean useUnicodeLike)
    {
        return getDefaultBuilder().like(name, searchTerm, ignoreCase, onlob, useUnicodeLike);
    }

    @Override
    public Criterion isNull(final String name)
    {
        return getDefaultBuilder().isNull(name);
    }

    @Override
    public Criterion isNotNull(final String name)
    {
        return getDefaultBuilder().isNotNull(name);
    }

    @Override
    public Criterion not(final Criterion crit)
    {
        return getDefaultBuilder().not(crit);
    }

    @Override
    public Junction or(final Criterion... crits)
    {
        return getDefaultBuilder().or(crits);
    }

    @Override
    public Junction and(final Criterion... crits)
    {
        return getDefaultBuilder().and(crits);
    }

    /**
     * Checks a large-object column for not-null with no bound search term.
     */
    @Override
     public Criterion clobIsNotNull(String name) {
    	return getDefaultBuilder().clobIsNotNull(name);
    }
    
    @Override
    public Criterion isQueryNull(DbObjectMapSubquery subQuery)
    {
        return getDefaultBuilder().isQueryNull(subQuery);
    }

    /**
     * Goes through this class's equal rather than the builder's isTruthy, so the result is
     * equal(name, Boolean.TRUE) whatever the builder's own isTruthy does.
     */
    @Override
    public Criterion isTruthy(String name)
    {
        return equal(name, true);
    }

    @Override
    public Criterion isFalsy(String name)
    {
        return equal(name, false);
    }

    /**
     * This is not equal to true, which is a different condition from isFalsy's equal to false.
     */
    @Override
    public Criterion notTruthy(String name)
    {
        return notEqual(name, true);
    }

    @Override
    public Criterion notFalsy(String name)
    {
        return notEqual(name, false);
    }

    /**
     * Called exactly once, from the constructor, with the alias given there or null. Whatever it
     * returns becomes the default builder for the whole lifetime of this object.
     */
    protected abstract CriterionBuilder createBuilder(String alias);

    private final CriterionBuilder _defaultBuilder;

    /**
     * Set once at construction. Subclasses and criteria read it through getQueryContext to resolve
     * columns, binders and the database type.
     */
    private final QueryContext     _queryContext;

}
