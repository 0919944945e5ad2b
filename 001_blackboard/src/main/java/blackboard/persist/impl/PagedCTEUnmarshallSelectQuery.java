package blackboard.persist.impl;

/**
 * A paged select that starts with a common table expression ("WITH name AS (...)"); the clause is
 * written before the select, and before the count of {@link PagedUnmarshallSelectQuery#getTotalCount()}.
 */
public interface PagedCTEUnmarshallSelectQuery
{
  /**
   * @return "WITH ..." with the common table expressions of the query
   */
  String generateCteClause();
}
