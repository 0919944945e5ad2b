/*
 * Manages LTI domain configurations. It loads them by id, host, client id, deployment id or tool
 * proxy, saves them along with their host rows, changes their approval status, and deletes them.
 * The load methods hand straight off to BasicLTIDomainConfigDAO. save persists the config first so
 * it has an id, then replaces its host rows with the config's primary and secondary hosts.
 * ensureDomainConfig and saveLTITool build on save, and generateNewDefaultConfig seeds a new,
 * unsaved config from the global settings.
 */
package blackboard.platform.blti.impl;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIDomainConfig.LTIType;
import blackboard.data.blti.BasicLTIDomainConfig.Status;
import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.blti.LTIToolConfig;
import blackboard.data.course.Course;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.blti.BasicLTIDomainConfigDAO;
import blackboard.persist.blti.BasicLTIDomainHostDAO;
import blackboard.platform.blti.BasicLTIDomainConfigManager;
import blackboard.platform.blti.BasicLTIDomainConfigManagerFactory;
import blackboard.platform.blti.BasicLTIGlobalSettingsManager;
import blackboard.platform.blti.BasicLTIGlobalSettingsManagerFactory;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.blti.LTIToolConfigManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link BasicLTIDomainConfigManager}
 */
public class BasicLTIDomainConfigManagerImpl implements BasicLTIDomainConfigManager
{
  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#loadByToolProxyId(blackboard.persist.Id)
   */
  @Override
  public BasicLTIDomainConfig loadByToolProxyId(Id toolProxyId) throws KeyNotFoundException
  {
    // Goes through two hops: the tool proxy id gives the tool config, and that config's domain
    // config id is then loaded through the manager factory. A missing tool config throws
    // KeyNotFoundException before the second lookup.
    LTIToolConfig toolConfig = LTIToolConfigManagerFactory.getInstance().loadByToolProxyId(toolProxyId);

    return BasicLTIDomainConfigManagerFactory.getInstance().loadById(toolConfig.getBltiDomainConfigid());
  }

  /**
   * Logger
   */
  private static final Logger LOG = LoggerFactory.getLogger(BasicLTIDomainConfigManagerImpl.class);

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#loadById(Id)
   */
  @Override
  public BasicLTIDomainConfig loadById(Id id) throws KeyNotFoundException
  {
    return BasicLTIDomainConfigDAO.getInstance().loadById(id);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#loadByDomain(java.lang.String)
   */
  @Override
  public BasicLTIDomainConfig loadByDomain(String domain) throws KeyNotFoundException
  {
    try
    {
      // A full URL is cut down to its host, so the DAO always matches on a bare host name; input
      // that is already a bare host is passed through unchanged.
      if (UrlUtil.isFullUrl(domain))
      {
        domain = UrlUtil.extractHostFromUrl(domain);
      }

      return BasicLTIDomainConfigDAO.getInstance().loadByDomain(domain);
    }
    catch (final URISyntaxException e)
    {
      // A URL that cannot be parsed is reported as not found rather than as a syntax error. The
      // message carries the caller's original string, because domain is only reassigned after host
      // extraction succeeds.
      throw new KeyNotFoundException("Not found " + domain, e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#loadByClientId(java.lang.String)
   */
  @Override
  public BasicLTIDomainConfig loadByClientId(String clientId) throws KeyNotFoundException
  {
    return BasicLTIDomainConfigDAO.getInstance().loadByClientId(clientId);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#loadByDeploymentId(java.lang.String)
   */
  @Override
  public BasicLTIDomainConfig loadByDeploymentId(String deploymentId) throws KeyNotFoundException
  {
    return BasicLTIDomainConfigDAO.getInstance().loadByDeploymentId(deploymentId);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#loadAll()
   */
  @Override
  public List<BasicLTIDomainConfig> loadAll()
  {
    return BasicLTIDomainConfigDAO.getInstance().loadAll();
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#loadAllWithCounts()
   */
  @Override
  public List<BasicLTIDomainConfig> loadAllWithCounts()
  {
    return BasicLTIDomainConfigDAO.getInstance().loadAllWithCounts();
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#loadAssociatedCoursesById(blackboard.persist.Id)
   */
  @Override
  public List<Course> loadAssociatedCoursesById(Id id)
  {
    return BasicLTIDomainConfigDAO.getInstance().loadAssociatedCoursesById(id);
  }

  /**
   * {@inheritDoc}
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#deleteById(blackboard.persist.Id)
   */
  @Override
  public void deleteById(Id id)
  {
    //delete all placements that have no LTI message
    List<BasicLTIPlacement> placements = BasicLTIPlacementManager.Factory.getInstance().loadByDomainConfigId(id);
    // Only placements whose LTI message id is null are removed; placements tied to a message are
    // kept. This happens before the config is loaded, so it still runs when the config itself is
    // missing.
    for(BasicLTIPlacement placement : placements)
    {
      if(placement.getLtiMessageId() == null)
      {
        BasicLTIPlacementManager.Factory.getInstance().deleteById(placement.getId());
      }
    }

    try
    {
      BasicLTIDomainConfig domain = this.loadById(id);

      // A config of type All is not deleted: it is narrowed to LTI2 and persisted, so its row
      // survives. Every other type has its row deleted.
      if(domain.getLtiType() == LTIType.All)
      {
        domain.setLtiType(LTIType.LTI2);
        BasicLTIDomainConfigDAO.getInstance().persist(domain);
      }
      else
      {
        BasicLTIDomainConfigDAO.getInstance().deleteById(id);
      }
    }
    catch(KeyNotFoundException knfe)
    {
      // A missing config is logged and swallowed, so callers such as deleteByIds continue with the
      // next id.
      LOG.error("Unable to load blti domain " + id.getExternalString(), knfe);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#deleteByIds(java.util.List)
   */
  @Override
  @Transaction
  public void deleteByIds(List<Id> ids)
  {
    // Sorts the caller's list in place, so the caller sees its order change and deletions run in
    // ascending Id order within the transaction.
    Collections.sort(ids);
    for (Id id : ids)
    {
      deleteById(id);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#save(blackboard.data.blti.BasicLTIDomainConfig)
   */
  @Override
  @Transaction
  public BasicLTIDomainConfig save(BasicLTIDomainConfig config)
  {
    BasicLTIDomainConfigDAO configDao = BasicLTIDomainConfigDAO.getInstance();
    BasicLTIDomainHostDAO hostDao = BasicLTIDomainHostDAO.getInstance();
    // The config is persisted before its hosts so that a new config has an id for the hosts to
    // reference.
    configDao.persist(config);
    // Existing host rows are dropped and rebuilt below from the in-memory primary and secondary
    // hosts, so the stored host set always matches the config object after save.
    if (Id.isValid(config.getId()))
    {
      hostDao.deleteByDomainConfigId(config.getId());
    }

    BasicLTIDomainHost primary = config.getPrimaryHost();
    if (primary != null)
    {
      // The id is reset so each host is inserted as a new row, because its old row was just
      // deleted.
      primary.setId(Id.UNSET_ID);
      primary.setBasicLTIDomainConfigId(config.getId());
      primary.setPrimary(true);
      hostDao.persist(primary);
    }

    List<BasicLTIDomainHost> secondaryHosts = config.getSecondaryHosts();
    // getSecondaryHosts must not return null; if it did, isEmpty would throw.
    if (!secondaryHosts.isEmpty())
    {
      for (BasicLTIDomainHost secondary : secondaryHosts)
      {
        secondary.setId(Id.UNSET_ID);
        secondary.setBasicLTIDomainConfigId(config.getId());
        secondary.setPrimary(false);
        hostDao.persist(secondary);
      }
    }

    return config;
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#setStatus(java.util.List,
   *      blackboard.data.blti.BasicLTIDomainConfig.Status)
   */
  @Override
  public void setStatus(List<Id> domainConfigIds, Status status)
  {
    BasicLTIPlacementManager placementMgr = BasicLTIPlacementManager.Factory.getInstance();

    // Each config's placements become available only when the new status is Approved; any other
    // status makes them unavailable.
    for (Id configId : domainConfigIds)
    {
      List<BasicLTIPlacement> placements = placementMgr.loadByDomainConfigId(configId);
      List<Id> placementIds = new ArrayList<Id>();
      for (BasicLTIPlacement placement : placements)
      {
        placementIds.add(placement.getId());
      }

      // Configs with no placements skip the availability call entirely.
      if (placementIds.size() > 0)
      {
        placementMgr.setAvailability(placementIds, status == Status.Approved);
      }
    }

    // The configs' own status is written in one bulk call, after all placements have been updated.
    BasicLTIDomainConfigDAO.getInstance().bulkUpdateStatus(domainConfigIds, status);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#ensureDomainConfig(java.lang.String)
   */
  @Override
  public BasicLTIDomainConfig ensureDomainConfig(String domain)
  {
    BasicLTIDomainConfigDAO configDao = BasicLTIDomainConfigDAO.getInstance();

    BasicLTIDomainConfig result;
    try
    {
      // Queries the DAO directly, so unlike loadByDomain a full URL is not reduced to its host
      // before matching.
      result = configDao.loadByDomain(domain);
    }
    catch (KeyNotFoundException e)
    {
      // Generate and save new config.
      result = generateNewDefaultConfig();
      BasicLTIDomainHost host = new BasicLTIDomainHost();
      host.setPrimary(true);
      host.setDomain(domain);
      result.setPrimaryHost(host);

      // The new config is saved with a single primary host; save assigns its id before it is
      // returned.
      save(result);
    }
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#generateNewDefaultConfig()
   */
  @Override
  public BasicLTIDomainConfig generateNewDefaultConfig()
  {
    // Any value other than "1.3.0" selects LTI1, so this default yields an LTI1 config.
    return generateNewDefaultConfig("LTI-1p0");
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.platform.blti.BasicLTIDomainConfigManager#generateNewDefaultConfig(java.lang.String)
   */
  @Override
  public BasicLTIDomainConfig generateNewDefaultConfig(String ltiVersion)
  {
    BasicLTIGlobalSettingsManager settingsManager = BasicLTIGlobalSettingsManagerFactory.getInstance();

    BasicLTIDomainConfig result = new BasicLTIDomainConfig();
    result.setMembershipService(settingsManager.isMembershipServiceAllowed());
    result.setSendEmail(settingsManager.isSendEmailDefault());
    result.setSendName(settingsManager.isSendNameDefault());
    result.setSendRole(settingsManager.isSendRoleDefault());
    result.setSendBatchUid(settingsManager.isSendBatchUidDefault());
    result.setSendUuid(settingsManager.isSendUuidDefault());
    result.setSendUserData(settingsManager.getDefaultSendUserData());
    result.setSplashMessage(settingsManager.getDefaultSplashMessage());
    result.setUseSplash(settingsManager.isUseSplashDefault());
    result.setGradeService(settingsManager.isGradingEnabled());

    Status defaultStatus = settingsManager.getDefaultToolProviderStatus();

    // The comparison ignores case, so "1.3.0" gives LTI_JWT with the global default status. Any
    // other string gives LTI1; a null ltiVersion throws NullPointerException.
    if (ltiVersion.equalsIgnoreCase("1.3.0"))
    {
      result.setLtiType(LTIType.LTI_JWT);
      result.setStatus(defaultStatus);
    }
    else
    {
      result.setLtiType(LTIType.LTI1);
      // For LTI1 a global default of Excluded becomes NeedsApproval, and any other default is
      // kept. So if the default is Excluded, an LTI1 config starts as NeedsApproval while an
      // LTI_JWT config starts as Excluded.
      result.setStatus(defaultStatus == Status.Excluded ? Status.NeedsApproval : defaultStatus);
    }

    return result;
  }

  @Override
  @Transaction
  public void saveLTITool(BasicLTIDomainConfig config, String toolJson) throws IOException
  {
    // Null or empty JSON returns without touching the config or saving anything.
    if (StringUtil.isEmpty(toolJson))
    {
      return;
    }

    ObjectMapper mapper = new ObjectMapper();
    // readTree throws IOException on malformed JSON, before any field of the config is changed.
    JsonNode tool = mapper.readTree(toolJson);

    // Each of the four fields is required; getNodeString throws IOException on the first one
    // missing. Fields set before that point stay changed on the object but are not saved.
    config.setAlgorithm(getNodeString(tool, "signingAlgorithm"));
    config.setPublicKey(getNodeString(tool,"toolPublicKey"));
    config.setInitiateLoginUrl(getNodeString(tool, "ltiLoginUrl"));
    config.setRedirectUrl(getNodeString(tool, "ltiRedirectUrl"));

    // save rebuilds hosts from the config object; the delete that follows removes them again, so
    // the hosts from the JSON become the only ones stored.
    save(config);

    BasicLTIDomainHostDAO.getInstance().deleteByDomainConfigId(config.getId());

    //create an host for each domain (there might be multiple)
    boolean primary = true;
    // The domain list is split on commas and each entry trimmed, and the first entry is marked
    // primary. For example, "one, two" stores "one" as primary and "two" as secondary. A missing
    // ltiDomain throws IOException after save has already run.
    for(String domain : getNodeString(tool, "ltiDomain").split(","))
    {
      BasicLTIDomainHost host = new BasicLTIDomainHost();
      host.setBasicLTIDomainConfigId(config.getId());
      host.setDomain(domain.trim());
      host.setPrimary(primary);
      BasicLTIDomainHostDAO.getInstance().persist(host);

      primary = false;
    }
  }

  /**
   * Returns the node's text form. A missing node throws IOException naming it, while a JSON null
   * value yields the text "null" from Jackson rather than an error.
   */
  private String getNodeString(JsonNode tool, String node) throws IOException
  {
    JsonNode temp = tool.get(node);

    if (temp != null)
    {
      return temp.asText();
    }

    throw new IOException(String.format("'%s' node missing", node));
  }
}
