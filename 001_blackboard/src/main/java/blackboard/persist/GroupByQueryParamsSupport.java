package blackboard.persist;

/**
 * Supplies the grouping of a count query.
 */
public interface GroupByQueryParamsSupport
{
  /**
   * @return the name of the value the counts are grouped by
   */
  String getGroupByCriteria();
}
