/*
 * A plain criterion factory. Each method wraps its arguments, plus the alias fixed at
 * construction, into a new expression object. The operator string or expression class is chosen
 * per method. No state changes between calls, so each returned criterion is independent of the
 * others. not, or, and, and isQueryNull take criteria or a subquery that already exist and pass no
 * alias.
 */
package blackboard.platform.query.impl;

import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.Junction;
import blackboard.platform.query.ListCriterion;

public class SimpleCriterionBuilder implements CriterionBuilder
{
    /**
     * Every criterion built here carries this alias, including when it is null.
     */
    public SimpleCriterionBuilder(final String alias)
    {
        _alias = alias;
    }

    @Override
    public Criterion equal(final String name, final Object searchTerm)
    {
        // The comparison methods differ only in the operator string: "=", "<>", "<", ">", "<=" and
        // ">=".
        return new SimpleExpression(_alias, name, searchTerm, "=");
    }

    @Override
    public Criterion notEqual(final String name, final Object searchTerm)
    {
        return new SimpleExpression(_alias, name, searchTerm, "<>");
    }

    @Override
    public Criterion lessThan(final String name, final Object searchTerm)
    {
        return new SimpleExpression(_alias, name, searchTerm, "<");
    }

    @Override
    public Criterion greaterThan(final String name, final Object searchTerm)
    {
        return new SimpleExpression(_alias, name, searchTerm, ">");
    }

    @Override
    public Criterion lessThanEqual(final String name, final Object searchTerm)
    {
        return new SimpleExpression(_alias, name, searchTerm, "<=");
    }

    @Override
    public Criterion greaterThanEqual(final String name, final Object searchTerm)
    {
        return new SimpleExpression(_alias, name, searchTerm, ">=");
    }

    @Override
    public Criterion isNull(final String name)
    {
        return new IsNullExpression(_alias, name);
    }

    @Override
    public Criterion isNotNull(final String name)
    {
        // Not-null reuses IsNullExpression, with the third argument set to true.
        return new IsNullExpression(_alias, name, true);
    }

    @Override
    public Criterion not(final Criterion crit)
    {
        return new NotExpression(crit);
    }

    @Override
    public Junction or(final Criterion... crits)
    {
        return new OrJunction(crits);
    }

    @Override
    public Junction and(final Criterion... crits)
    {
        return new AndJunction(crits);
    }

    /**
     * Only this String overload passes ignoreCase. equal(name, Object) never ignores case.
     */
    @Override
    public Criterion equal(final String name, final String searchTerm, final boolean ignoreCase)
    {
        return new SimpleExpression(_alias, name, searchTerm, "=", ignoreCase);
    }

    @Override
    public Criterion like(final String name, final String searchTerm, final boolean ignoreCase)
    {
        // This overload leaves onlob false and useUnicodeLike true, from LikeExpression's field
        // defaults.
        return new LikeExpression(_alias, name, searchTerm, ignoreCase);
    }

    @Override
    public Criterion between(final String name, final Object lower, final Object upper)
    {
        return new BetweenExpression(_alias, name, lower, upper);
    }

    @Override
    public ListCriterion in(final String name, final Object... searchTerms)
    {
        // This overload is case-sensitive, because InExpression's short constructor passes
        // ignoreCase as false.
        return new InExpression(_alias, name, searchTerms);
    }

    @Override
    public ListCriterion in(final String name, final boolean ignoreCase, final Object... searchTerms)
    {
        return new InExpression(_alias, name, ignoreCase, searchTerms);
    }

    @Override
    public Criterion like(final String name, final String searchTerm, final boolean ignoreCase, final boolean onlob)
    {
        return new LikeExpression(_alias, name, searchTerm, ignoreCase, onlob);
    }

    @Override
    public Criterion like(final String name, final String searchTerm, final boolean ignoreCase, final boolean onlob, final boolean useUnicodeLike)
    {
        return new LikeExpression(_alias, name, searchTerm, ignoreCase, onlob, useUnicodeLike);
    }
    
    @Override
    public Criterion clobIsNotNull(String name) {
    	return new ClobIsNotNullExpression(_alias, name);
    }

    @Override
    public Criterion isQueryNull(DbObjectMapSubquery subQuery)
    {
        // The subquery is wrapped as is, and this builder's alias is not applied to it.
        return new IsQueryNullExpression(subQuery);
    }

    @Override
    public Criterion isTruthy(String name)
    {
        // Autoboxes to Boolean.TRUE, giving a SimpleExpression with the "=" operator.
        return equal(name, true);
    }

    @Override
    public Criterion isFalsy(String name)
    {
        return equal(name, false);
    }

    @Override
    public Criterion notTruthy(String name)
    {
        // Not equal to true, which is a different condition from isFalsy's equal to false.
        return notEqual(name, true);
    }

    @Override
    public Criterion notFalsy(String name)
    {
        return notEqual(name, false);
    }

    /**
     * Assigned only in the constructor.
     */
    private String _alias = null;
}
