package blackboard.platform.deployment.service.impl;

import blackboard.persist.impl.SimpleSelectQuery;

/**
 * A search of deployments: the query over the deployment statistics view that the caller narrows
 * through its criteria before the loader adds the collection and context.
 */
public class DeploymentDefSearch
{
  /**
   * Built over the loader map, so the query reads the statistics view columns, counts included.
   * Each search object has its own query.
   */
  private final SimpleSelectQuery _query = new SimpleSelectQuery( DeploymentMappingFactory.getLoaderMap() );

  /**
   * @return the search's query; conditions added to it stay for later searches with this object
   */
  public SimpleSelectQuery getQuery()
  {
    return _query;
  }
}
