package blackboard.platform.query;

/**
 * One ordering of an ORDER BY clause.
 */
public interface Order
{
  /**
   * Takes the clause it belongs to, which gives access to the query context.
   */
  String generateSql( OrderBy orderBy );
}
