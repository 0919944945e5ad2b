package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.query.Criteria;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicLTIDomainConfigDAO extends SimpleDAO<BasicLTIDomainConfig>
{
  private static final BasicLTIDomainConfigDAO INSTANCE = new BasicLTIDomainConfigDAO();

  public static BasicLTIDomainConfigDAO getInstance()
  {
    return INSTANCE;
  }

  private BasicLTIDomainConfigDAO()
  {
    super(BasicLTIDomainConfig.class);
  }

  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  @Override
  public List<BasicLTIDomainConfig> loadAll() throws PersistenceRuntimeException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/blti_domain_config.loadAll", getDAOSupport().getMap());
    // The queries select the host columns under the alias "h", apart from the config's own pk1.
    query.addMap(BasicLTIDomainHostDAO.getInstance().getMap(), "h");
    // The transformer keeps state, so each query needs a fresh instance. Reusing one would drop
    // configs already seen by an earlier query.
    query.setRowTransformer(new HostRowTransformer());

    return getDAOSupport().loadList(query);
  }

  @Override
  public BasicLTIDomainConfig loadById(Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/blti_domain_config.loadById", getDAOSupport().getMap());
    query.addMap(BasicLTIDomainHostDAO.getInstance().getMap(), "h");
    query.setRowTransformer(new HostRowTransformer());
    query.setValue("id", id);
    // Host rows for the same domain collapse into one config, so the list holds at most one entry
    // for this id.
    List<BasicLTIDomainConfig> result = getDAOSupport().loadList(query);
    if (!result.isEmpty())
      return result.get(0);

    throw new KeyNotFoundException("Not found: " + id);
  }

  /**
   * Load a domain by the primary host
   * @param domain
   * @throws KeyNotFoundException
   */
  public BasicLTIDomainConfig loadByDomain(String domain) throws KeyNotFoundException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/blti_domain_config.loadByDomain", getDAOSupport().getMap());
    query.addMap(BasicLTIDomainHostDAO.getInstance().getMap(), "h");
    query.setRowTransformer(new HostRowTransformer());
    // Lowercased but, unlike the content lookups, not trimmed.
    query.setValue("domain_name", new StringWrapper(domain.toLowerCase(), false));
    List<BasicLTIDomainConfig> result = getDAOSupport().loadList(query);
    if (!result.isEmpty())
      return result.get(0);

    throw new KeyNotFoundException("Not found: " + domain);
  }

  /**
   * Load a domain by client ID
   * @param clientId
   * @throws KeyNotFoundException
   */
  public BasicLTIDomainConfig loadByClientId(String clientId) throws KeyNotFoundException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/blti_domain_config.loadByClientId", getDAOSupport().getMap());
    query.addMap(BasicLTIDomainHostDAO.getInstance().getMap(), "h");
    query.setRowTransformer(new HostRowTransformer());
    query.setValue("client_id", new StringWrapper(clientId, false));
    // Unlike loadById and loadByDomain, the not-found case is left to the DAO support load call.
    return getDAOSupport().load(query);
  }

  /**
   * Load a domain by deployment ID
   * @param deploymentId
   * @throws KeyNotFoundException
   */
  public BasicLTIDomainConfig loadByDeploymentId(String deploymentId) throws KeyNotFoundException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/blti_domain_config.loadByDeploymentId", getDAOSupport().getMap());
    query.addMap(BasicLTIDomainHostDAO.getInstance().getMap(), "h");
    query.setRowTransformer(new HostRowTransformer());
    query.setValue("deployment_id", new StringWrapper(deploymentId, false));
    return getDAOSupport().load(query);
  }

  /**
   * Loads all domains, with the primary host, the usage count and the placement count already loaded.
   * @return  a list of all domain configs, with their primary host and counts already loaded.
   */
  public List<BasicLTIDomainConfig> loadAllWithCounts()
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/blti_domain_config.loadAllWithCounts", getDAOSupport().getMap());
    query.addMap(BasicLTIDomainHostDAO.getInstance().getMap(), "h");
    // Rows are unmarshalled by hand because the count columns are not part of either object map.
    query.setRowHandler((q, rst) -> {
      ExternalSelectQuery eQuery = (ExternalSelectQuery) q;
      DbUnmarshaller unmarshaller = eQuery.getUnmarshaller();
      List<List<?>> row = (List<List<?>>) unmarshaller.unmarshall();

      BasicLTIDomainConfig config = (BasicLTIDomainConfig) row.get(0);
      BasicLTIDomainHost primaryHost = (BasicLTIDomainHost) row.get(1);

      int usageCount = rst.getInt("usage_count");
      int usageCountPlacement = rst.getInt("usage_count_p");
      int placementCount = rst.getInt("placement_count");

      config.setPrimaryHost(primaryHost);
      // The usage count is the sum of direct link usages and placement usages. For example, 3 and
      // 2 give 5.
      config.setUsageCount(usageCount + usageCountPlacement);
      config.setPlacementCount(placementCount);

      return config;
    });
    return getDAOSupport().loadList(query);
  }

  public List<Course> loadAssociatedCoursesById(Id id) {
    FilteredDbObjectMap map = new FilteredDbObjectMap(CourseDbMap.MAP, new String[] {"id", "CourseId", "Title", "ServiceLevelType"});
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("blti/blti/blti_domain_config.loadAssociatedCoursesById", map);
    query.setValue("id", id);

    getDAOSupport().execute(query);

    return query.getResults();
  }

  /**
   * Updates all provided domains in bulk to the provided status.
   * @param ids list of ids of all domains to update
   * @param status status to update to
   */
  public void bulkUpdateStatus(List<Id> ids, BasicLTIDomainConfig.Status status)
  {
    GenericUpdateQuery query = new GenericUpdateQuery(getDAOSupport().getMap());
    query.set("configStatus", status);
    Criteria crit = query.getCriteria();
    // Builds an IN clause from all ids. An empty list gives an IN clause with no values.
    crit.add(crit.in("id", ids.toArray(new Object[ids.size()])));
    getDAOSupport().execute(query);
  }

  /**
   * Merges the rows of a domain and its hosts into a single config. The first row seen for a domain
   * returns the config; later rows for the same domain only add their host to it and return null.
   */
  private static class HostRowTransformer implements RowTransformer
  {
    private Map<Id, BasicLTIDomainConfig> _configs = new HashMap<>();

    @Override
    public Object transformRow(List<Object> objects)
    {
      BasicLTIDomainConfig config = (BasicLTIDomainConfig) objects.get(0);
      BasicLTIDomainHost host = (BasicLTIDomainHost) objects.get(1);

      // Later rows reuse the first config instance, so hosts from every row gather on one object.
      boolean alreadySeenConfig = _configs.containsKey(config.getId());
      if (!alreadySeenConfig)
        _configs.put(config.getId(), config);
      else
        config = _configs.get(config.getId());

      if (host != null)
      {
        if (host.isPrimary())
          config.setPrimaryHost(host);
        else
          config.getSecondaryHosts().add(host);
      }

      // Returning null for repeat rows is assumed to make the loader skip them, so each domain
      // appears once in the results.
      return (alreadySeenConfig) ? null : config;
    }
  }
}
