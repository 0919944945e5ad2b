/*
 * A factory for query conditions. Each method takes a property name, a subquery or criteria that
 * already exist, and returns a Criterion. Criteria can be nested with not, or and and to build
 * larger conditions. The in methods return a ListCriterion, so values can still be appended after
 * creation. The last four methods are shortcuts for boolean columns, and the SQL they produce
 * depends on the implementing class.
 */
package blackboard.platform.query;

import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;

public interface CriterionBuilder
{
     Criterion equal(String name, Object searchTerm);

     Criterion equal(String name, String searchTerm, boolean ignoreCase);

     Criterion notEqual(String name, Object searchTerm);

     Criterion lessThan(String name, Object searchTerm);

     Criterion greaterThan(String name, Object searchTerm);

     Criterion lessThanEqual(String name, Object searchTerm);

     Criterion greaterThanEqual(String name, Object searchTerm);

     Criterion between(String name, Object lower, Object upper);

     /**
      * The varargs go into the list of values for the criterion. In the implementation shown, a
      * single Subquery argument is rendered as an IN over that subquery rather than as a bound
      * value.
      */
     ListCriterion in(String name, Object... searchTerms);

     ListCriterion in(String name, boolean ignoreCase, Object... searchTerms);

    Criterion like(String name, String searchTerm, boolean ignoreCase);

    /**
     * In the implementation shown, onlob switches to the database's special LIKE form for
     * large-object columns when the dialect asks for one. useUnicodeLike is passed on to the
     * dialect's like builder and defaults to true in the shorter overloads.
     */
    Criterion like(String name, String searchTerm, boolean ignoreCase, boolean onlob);

    Criterion like(String name, String searchTerm, boolean ignoreCase, boolean onlob, boolean useUnicodeLike);

    Criterion isNull(String name);

    Criterion isNotNull(String name);

    Criterion isQueryNull(DbObjectMapSubquery subQuery);

    Criterion not(Criterion crit);

    Junction or(Criterion... crits);

    Junction and(Criterion... crits);

     /**
      * Creates a criterion that checks that a CLOB column is not null, without search terms.
      * 
      * @param name the property name
      * @return a new criterion which will perform a clob not-null check
      */
     Criterion clobIsNotNull(String name);
     
    /**
     * In both implementations shown, isTruthy is equal to true and notTruthy is not equal to true.
     * So notTruthy compiles to a different condition than isFalsy, which is equal to false.
     */
    Criterion isTruthy(String name);
    Criterion notTruthy(String name);
    Criterion isFalsy(String name);
    Criterion notFalsy(String name);

}
