package blackboard.platform.discovery.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.List;
import java.util.Set;

/**
 * DAO for discovery records.
 */
public class PeerServiceDAO extends SimpleDAO<PeerService>
{
  /**
   * Created when the class loads, so the timeout properties are read once and later config changes
   * have no effect.
   */
  private static final PeerServiceDAO INSTANCE = new PeerServiceDAO();

  /**
   * Maximum time to allow before an entry is considered inactive.
   * Used for checking other nodes are available.
   */
  private final int _timeoutInactive;

  /**
   * Maximum time to allow before an entry is considered dead.
   * Used for record cleanup.
   */
  private final int _timeoutDead;

  public PeerServiceDAO()
  {
    super(PeerService.class);
    ConfigurationService configService = ConfigurationServiceFactory.getInstance();
    // Parsed as integers with defaults of 8 and 7200; a value that is not a number fails the class
    // load with NumberFormatException.
    _timeoutInactive = Integer.parseInt(configService.getBbProperty("bbconfig.peer.discovery.timeout.inactive", "8"));
    _timeoutDead = Integer.parseInt(configService.getBbProperty("bbconfig.peer.discovery.timeout.dead", "7200"));
  }

  public static PeerServiceDAO get()
  {
    return INSTANCE;
  }

  public void addOrUpdate(PeerService t) throws PersistenceRuntimeException
  {
    // Deleting and then persisting replaces the row, so each node and service pair keeps at most
    // one entry.
    PeerService oldService = loadByNodeIdAndService(t.getNodeId(), t.getServiceId());
    if (null != oldService) {
      LogServiceFactory.getInstance().logInfo("Overwriting existing service entry: " + oldService);
      deleteById(oldService.getId());
    }
    persist(t);
  }

  public void delete(PeerService t) throws PersistenceRuntimeException
  {
    deleteById(t.getId());
  }

  /**
   * Checks for known service for a particular node
   * @param nodeId      Identity of the node
   * @param serviceId   Identity of the service
   * @return entry if one exists, or <code>null</code>
   */
  PeerService loadByNodeIdAndService(String nodeId, String serviceId)
  {
    try {
      DAOSupport<PeerService> daoSupport = getDAOSupport();
      SimpleSelectQuery query = new SimpleSelectQuery(daoSupport.getMap());
      query.addWhere("nodeId", nodeId);
      query.addWhere("serviceId", serviceId);
      return daoSupport.load(query);
    }
    catch (KeyNotFoundException e) {
      return null;
    }
  }

  /**
   * Load everything for a service, including inactive
   * @param serviceId Unique class-like identifier
   * @return All known services, even on inactive nodes
   */
  public List<PeerService> loadByService(String serviceId)
  {
    if (StringUtil.isEmpty(serviceId)) {
      throw new IllegalArgumentException("Invalid serviceId");
    }
    return loadByServiceId(serviceId, false);
  }

  /**
   * Load active entries for a service, rejecting those with inactive nodes
   * @param serviceId Unique class-like identifier
   * @return Subset of known services that are updated in active nodes
   */
  public List<PeerService> loadActiveByService(String serviceId)
  {
    if (StringUtil.isEmpty(serviceId)) {
      throw new IllegalArgumentException("Invalid serviceId");
    }
    return loadByServiceId(serviceId, true);
  }

  public void updateLastSeen(String nodeId) {
    ExternalModificationQuery query = 
      ExternalQueryFactory.getInstance().loadModify("discovery/peer_service_db_specific/update.last.seen");
    query.setValue("node_id", new StringWrapper(nodeId, false));
    getDAOSupport().execute(query);
  }

  public List<PeerService> loadActive()
  {
    // A null serviceId selects the load.active query over all services; because of that, only the
    // by-service path is passed activeOnly.
    return loadByServiceId(null, true);
  }

  private List<PeerService> loadByServiceId(String serviceId, boolean activeOnly)
  {
    DAOSupport<PeerService> daoSupport = getDAOSupport();
    ExternalSelectQuery query;
    // An empty serviceId here falls through to loading every active service, so the public methods
    // reject empty ids before calling this.
    if (StringUtil.notEmpty(serviceId)) {
      query = ExternalQueryFactory.getInstance().loadSelect("discovery/peer_service_db_specific/load.by.service",
                                                            daoSupport.getMap());
      query.setValue("service_id", new StringWrapper(serviceId, false));
      query.setVariable("activeOnly", activeOnly);
    }
    else {
      query = ExternalQueryFactory.getInstance().loadSelect("discovery/peer_service_db_specific/load.active",
                                                            daoSupport.getMap());
    }
    // Set on both queries; records last seen longer ago than this timeout count as inactive.
    query.setVariable("timeout_inactive", _timeoutInactive);
    return daoSupport.loadList(query);
  }

  public void deleteStale()
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
        "discovery/peer_service_db_specific/delete.stale");
    query.setVariable("timeout_dead", _timeoutDead);
    getDAOSupport().execute(query);
  }

  public void releaseDeadRowVersions()
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
      "discovery/peer_service_db_specific/release.dead.row.versions");
    getDAOSupport().execute(query);
  }

  public boolean hasInactive(String nodeId)
  {
    DAOSupport<PeerService> daoSupport = getDAOSupport();
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "discovery/peer_service_db_specific/load.inactive.count.by.node", daoSupport.getMap());
    query.setValue("node_id", new StringWrapper(nodeId, false));
    query.setVariable("timeout_inactive", _timeoutInactive);
    // Loads the rows only to count them; any one inactive row for this node makes the result true.
    int rows = daoSupport.loadList(query).size();
    return rows > 0;
  }

  /**
   * Run a query to delete a range of services.
   * It will delete services described by serviceId AND a bunch of payloads (matching for any).
   * This will allow deletion of services that have expired.
   * @param serviceId A service
   * @param payloads Set of invalid payloads
   */
  public void deleteByServiceAndPayloads(String serviceId, Set<String> payloads)
  {
    // With no payloads the IN criterion is dropped, so the delete would match every row for this
    // serviceId on all nodes; returning here prevents that.
    if (StringUtil.isEmpty(serviceId) || CollectionUtils.isEmpty(payloads)) {
      return;  // otherwise we will delete every service with the supplied serviceId (even for other nodes)
    }
    DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
    Criteria crit = query.getCriteria();
    CriterionBuilder builder = crit.createBuilder();
    crit.add(builder.equal("serviceId", serviceId));
    crit.add(builder.in("payload", payloads.toArray()));
    getDAOSupport().delete(query);
  }
}
