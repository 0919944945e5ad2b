package blackboard.persist.impl;

import blackboard.persist.impl.mapping.query.SimpleDbMappingQueryContext;

/**
 * What a query built from hand-written SQL needs to use criteria: the context in which it
 * registers the maps of its table aliases, so that criteria name properties instead of columns.
 */
public class QuerySupport
{
  private final SimpleDbMappingQueryContext _queryContext;

  public QuerySupport( SimpleDbMappingQueryContext queryContext )
  {
    // The context is held as given, so maps registered through this object reach the query that
    // shares the context.
    _queryContext = queryContext;
  }

  /**
   * @return the context that resolves the properties of the query's criteria
   */
  public SimpleDbMappingQueryContext getDbMappingQueryContext()
  {
    return _queryContext;
  }
}
