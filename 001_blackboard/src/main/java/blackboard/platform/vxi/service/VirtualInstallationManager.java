package blackboard.platform.vxi.service;

import blackboard.base.InitializationException;
import blackboard.data.ValidationException;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DataStoreDescriptor;
import blackboard.db.DataWarehouseDbType;
import blackboard.db.DbUtil;
import blackboard.db.schema.impl.AbstractDbSchema;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.db.JdbcServiceFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.persistence.PersistenceService;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.persistence.impl.Bb6PersistenceService;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.persist.VirtualHostDbLoader;
import blackboard.platform.vxi.persist.VirtualHostDbPersister;
import blackboard.platform.vxi.persist.VirtualInstallationDbLoader;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The VirtualInstallationManager is used to manage containers of persistence
 * information for mapping requests to the correct Virtual Installation. This
 * mapping is done by Hostname. All known Hostnames are retrieved when this
 * service is initialized, along with the Virtual Installation information
 * about each known Hostname.
 * 
 * @see blackboard.platform.vxi.data.VirtualInstallation
 * @see blackboard.platform.vxi.data.VirtualHost
 * 
 */
@PublicAPI
public class VirtualInstallationManager implements CorePlatformService, SingletonService
{
  private static final String DB_NAME = "{db.name}";
  private static final String DB_PORT = "{db.port}";
  private static final String DB_SERVER = "{db.server}";
  private static final String DB_INSTANCE = "{db.instance}";

  /**
   * a pair of hash tables which map the data which describe alias hostnames to
   * a representation of the "installation" which they front for
   */
  private final Map<String, VirtualInstallation> _hVirtualInstallationTable = new Hashtable<String, VirtualInstallation>();
  /**
   * Each online host is stored here twice, once under its lower-cased hostname and once under its
   * Id's external string, so the same object is reachable by either key.
   */
  private final Map<String, VirtualHost> _hVirtualHostTable = new Hashtable<String, VirtualHost>();
  private String _defaultHost = "";

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getServiceInterface()
  {
    // The service is registered under its own concrete class rather than a separate interface.
    return getClass();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void serviceInit(ConfigurationService config) throws InitializationException
  {
    // init the virtual mapping cache
    try
    {
      initVirtualCache(config);
    }
    catch (PersistenceException e)
    {
      // Persistence failures are wrapped so that startup sees a single initialization error type.
      throw new InitializationException("VirtualInstallation initialization failed.", e);
    }
  }

  /**
   * Get the default Virtual Installation
   * 
   * @return a representation of a Virtual Installation
   */
  public VirtualInstallation getDefaultVirtualInstallation()
  {
    // The default installation is the one whose bbuid equals the default database instance name.
    return getVirtualInstallationByBbuid(BbDatabase.getDefaultInstanceName(), true);
  }

  /**
   * Determine which Virtual Installation object to return based on the requested
   * hostname
   * 
   * @param hostName
   * @return a representation of the VirtualInstallation
   * @throws VirtualSystemException
   */
  public VirtualInstallation getVirtualInstallation(String hostName) throws VirtualSystemException
  {
    // The hostname is lower-cased here and again in getVirtualHost; the host found, possibly the
    // default one, selects the installation by its Id's external string.
    VirtualHost vHost = getVirtualHost(hostName.toLowerCase());

    VirtualInstallation vi = _hVirtualInstallationTable
        .get(vHost.getVirtualInstallationId().toExternalString());

    if (null == vi)
    {
      String msg = buildMessage("platform.vi.err.load", new Object[] { hostName });
      throw new VirtualSystemException(msg);
    }
    return vi;
  }

  /**
   * get a virtual installation by the Id of the Virtual Installation
   * 
   * @param id
   *                the Id of the Virtual Installation to retrieve
   * @return VirtualInstallation
   * @throws VirtualSystemException
   */
  public VirtualInstallation getVirtualInstallationById(Id id) throws VirtualSystemException
  {
    // Only installations cached at init or by updateViCache are found; the database is not
    // queried.
    VirtualInstallation vi = _hVirtualInstallationTable.get(id.toExternalString());

    if (null == vi)
    {
      throw new VirtualSystemException(buildMessage("platform.vi.err.load.vi.id", new Object[] { id }));
    }
    return vi;
  }

  /**
   * Retrieve a Virtual Installation by the BbUid
   * 
   * @param bbuid
   *                the bbuid to use when retrieving a virtual installation
   * @return {@link VirtualInstallation}
   * @throws VirtualSystemException
   */
  public VirtualInstallation getVirtualInstallationByBbuid(String bbuid) throws VirtualSystemException
  {
    return this.getVirtualInstallationByBbuid(bbuid, false);
  }

  /**
   * Retrieve a Virtual Installation by the BbUid
   * 
   * @param bbuid
   *                the bbuid to use when retrieving a virtual installation
   * @return {@link VirtualInstallation}
   * @throws VirtualSystemException
   */
  public VirtualInstallation getVirtualInstallationByBbuid(String bbuid, boolean forDefault)
      throws VirtualSystemException
  {
    VirtualInstallation next = null;
    for (Iterator<VirtualInstallation> iter = _hVirtualInstallationTable.values().iterator(); iter.hasNext();)
    {
      next = iter.next();
      // The search is linear over the cached installations and returns the first exact,
      // case-sensitive bbuid match.
      if (next.getBbUid().equals(bbuid))
      {
        return next;
      }
    }

    // For the default lookup the message is built directly, without the message bundle.
    if (forDefault)
    {
      throw new VirtualSystemException("Could not load virtual installation for bbuid: " + bbuid);
    }

    // A bbuid that matches no cached installation always throws rather than returning null.
    throw new VirtualSystemException(buildMessage("platform.vi.err.load.vi.bbuid", new Object[] { bbuid }));
  }

  /**
   * Get a list of all known Virtual Hosts
   * 
   * @return list of all known Virtual Hosts
   */
  public List<VirtualHost> getAllVirtualHosts()
  {
    // Each host sits in the table under two keys, so the values are deduplicated through a set
    // before being returned; the order of the list is not defined.
    Set<VirtualHost> uniqueSet = new HashSet<VirtualHost>(_hVirtualHostTable.values());
    return new ArrayList<VirtualHost>(uniqueSet);
  }

  /**
   * Get a list of virtual hosts for the specified virtual installation
   * 
   * @param vi
   * @return VirtualHosts connected with the given VirtualInstallation
   */
  public List<VirtualHost> getVirtualHostsByVirtualInstallation(VirtualInstallation vi)
  {
    Collection<VirtualHost> hosts = getAllVirtualHosts();
    // Only hosts whose installation Id equals the given installation's Id are collected.
    List<VirtualHost> vHosts = new ArrayList<VirtualHost>();
    for (VirtualHost vHost : hosts)
    {
      if (!vHost.getVirtualInstallationId().equals(vi.getId()))
      {
        continue;
      }
      vHosts.add(vHost);
    }
    return vHosts;
  }

  public long getHostCount(VirtualInstallation vi) throws VirtualSystemException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rst = null;
    long cnt = 0l;
    try
    {
      // Host rows live in the administration database and are joined to their installation by
      // bbuid.
      String sql = "select count(bh.pk1) from bb_instance_host bh, bb_instance bi where bh.bb_instance_pk1 = bi.pk1 "
          + "and bi.bbuid = ?";
      conn = ConnectionManager.getAdministrationConnection();
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, vi.getBbUid());
      rst = stmt.executeQuery();
      // A count query always returns exactly one row, so the cursor is advanced once without
      // checking the result.
      rst.next();
      cnt = rst.getLong(1);
    }
    catch (Exception e)
    {
      throw new VirtualSystemException(e.getMessage(), e);
    }
    finally
    {
      DbUtil.close(rst);
      DbUtil.close(stmt);
      if (conn != null)
      {
        // The connection is released only if it was obtained; the result set and statement are
        // closed first.
        ConnectionManager.releaseAdministrationConnection(conn);
      }
    }
    return cnt;
  }

  public long getUserCount(VirtualInstallation vi) throws VirtualSystemException
  {
    ConnectionManager mgr = null;
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rst = null;
    long cnt = 0l;
    try
    {
      // Only rows with row status 0 are counted, and the two built-in accounts are excluded.
      String sql = "select count(pk1) from users where row_status=0 " + "and user_id not in ('integration','guest')";
      // The count runs against the installation's own database, not the administration database.
      mgr = BbDatabase.getInstance(vi).getConnectionManager();
      con = mgr.getConnection();
      stmt = con.prepareStatement(sql);
      rst = stmt.executeQuery();
      rst.next();
      cnt = rst.getLong(1);
    }
    catch (Exception e)
    {
      throw new VirtualSystemException(e.getLocalizedMessage(), e);
    }
    finally
    {
      DbUtil.close(rst);
      DbUtil.close(stmt);
      if (mgr != null)
      {
        // The manager is non-null only after the lookup succeeded; the connection is handed back
        // to the manager that issued it.
        mgr.releaseConnection(con);
      }
    }
    return cnt;

  }

  public long getCourseSiteCount(VirtualInstallation vi) throws VirtualSystemException
  {
    ConnectionManager mgr = null;
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rst = null;
    long cnt = 0l;
    try
    {
      // Courses and organizations share this table and differ only in service_level; this query
      // counts 'F' rows.
      String sql = "select count(pk1) from course_main where row_status=0 and service_level='F'";
      mgr = BbDatabase.getInstance(vi).getConnectionManager();
      con = mgr.getConnection();
      stmt = con.prepareStatement(sql);
      rst = stmt.executeQuery();
      rst.next();
      cnt = rst.getLong(1);
    }
    catch (Exception e)
    {
      throw new VirtualSystemException(e.getLocalizedMessage(), e);
    }
    finally
    {
      DbUtil.close(rst);
      DbUtil.close(stmt);
      if (mgr != null)
      {
        mgr.releaseConnection(con);
      }
    }
    return cnt;
  }

  /**
   * Save (or create) the provided VirtualHost object in the Virtual Hosts
   * table, optionally refreshing the global virtual host list afterwards.
   * 
   * @param virtualHost
   *                a new VirtualHost to save
   * @param syncGlobal
   *                whether to refresh the global virtual host list
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void saveVirtualHost(VirtualHost virtualHost, boolean syncGlobal)
      throws ValidationException, PersistenceException
  {
    VirtualHostDbPersister hpersister = VirtualHostDbPersister.Default.getInstance();
    hpersister.persist(virtualHost);

    // Callers saving several hosts can pass false and refresh once at the end.
    if (syncGlobal)
    {
      syncVirtualHostGlobal();
    }
  }

  public void syncVirtualHostGlobal()
  {
    // refresh the global list of virtual hosts
    UrlUtil.refreshVirtualHostList();
  }
  public void saveVirtualHost(VirtualHost virtualHost) throws ValidationException, PersistenceException {
      // The single-argument form always refreshes the global host list.
      saveVirtualHost(virtualHost, true);
  }
  /**
   * For every branding host name that is not yet a virtual host of the default
   * virtual installation, add it as a virtual host.
   * 
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void syncVirtualHostWithBrandVirtualHost() throws ValidationException, PersistenceException
  {
    VirtualInstallation vi = getDefaultVirtualInstallation();
    List<String> virtualHostList = getVirtualHostsByVirtualInstallation(vi).stream()
        .map(vh -> vh.getHostname()).collect(Collectors.toList());

    BrandingManager manager = BrandingManager.Factory.getInstance();

    List<Branding> brandings = manager.getAllBrandings();
    boolean isChanged = false;
    for(Branding branding:brandings) {
      String hostName = branding.getHostName();
      // Hostnames already present, compared case-sensitively, and the "DEFAULT" branding, compared
      // ignoring case, are skipped.
      if(virtualHostList.contains(hostName)||hostName.equalsIgnoreCase("DEFAULT")) {
        continue;
      }
      VirtualHost newHost = new VirtualHost();
      newHost.setVirtualInstallationId(vi.getId());
      newHost.setOnlineIndicator(true);
      newHost.setIsDefault(false);
      newHost.setHostname(hostName);
      // The global refresh is deferred so it runs once after all new hosts are saved, not once per
      // host.
      this.saveVirtualHost(newHost, false);
      isChanged = true;
    }
    // No refresh happens when every branding host already existed.
    if(isChanged) {
      syncVirtualHostGlobal();
    }
  }

  public long getOrganizationCount(VirtualInstallation vi) throws VirtualSystemException
  {
    ConnectionManager mgr = null;
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rst = null;
    long cnt = 0l;
    try
    {
      // Same table as the course count, but it counts the 'C' service level.
      String sql = "select count(pk1) from course_main where row_status=0 and service_level='C'";
      mgr = BbDatabase.getInstance(vi).getConnectionManager();
      con = mgr.getConnection();
      stmt = con.prepareStatement(sql);
      rst = stmt.executeQuery();
      rst.next();
      cnt = rst.getLong(1);
    }
    catch (Exception e)
    {
      throw new VirtualSystemException(e.getLocalizedMessage(), e);
    }
    finally
    {
      DbUtil.close(rst);
      DbUtil.close(stmt);
      if (mgr != null)
      {
        mgr.releaseConnection(con);
      }
    }
    return cnt;
  }

  public List<VirtualInstallation> getAllVirtualInstallations()
  {
    // Returns a new list, so callers may change it without touching the cache.
    Collection<VirtualInstallation> insts = _hVirtualInstallationTable.values();
    List<VirtualInstallation> vInsts = new ArrayList<VirtualInstallation>();
    for (VirtualInstallation vInst : insts)
    {
      vInsts.add(vInst);
    }
    return vInsts;
  }

  /**
   * Get the default the Virtual Host
   * 
   * @return The default Virtual Host
   */
  public VirtualHost getDefaultVirtualHost() throws VirtualSystemException
  {
    // The default name is empty until a default host is loaded; getVirtualHost lower-cases it for
    // the lookup.
    return getVirtualHost(_defaultHost);
  }

  /**
   * Get the Virtual Host represented by the hostname
   * 
   * @param hostName
   *                hostname of the virtual host you are requesting
   * @return VirtualHost representing the hostname given
   */
  public VirtualHost getVirtualHost(String hostName) throws VirtualSystemException
  {
    // Names are matched lower-cased, and an unknown name falls back to the default host rather
    // than failing, so callers get the default installation for any unmapped hostname.
    VirtualHost vHost = _hVirtualHostTable.get(hostName.toLowerCase());
    if (null == vHost)
    {
      vHost = _hVirtualHostTable.get(_defaultHost.toLowerCase());
    }
    if (null == vHost)
    {
      throw new VirtualSystemException(buildMessage("platform.vi.err.load", new Object[] { hostName }));
    }
    // Only online hosts are loaded into the table, so this check applies to whatever entry the
    // lookup or the default fallback returned.
    if (!vHost.getOnlineIndicator())
    {
      String msg = "Virtual Installation has been taken offline. It is not available at this time.";
      throw new VirtualSystemException(msg);
    }
    return vHost;
  }

  /**
   * get a virtual host by the Id of the Virtual Host
   * 
   * @param id
   *                the Id of the Virtual Host to retrieve
   * @return the object that represents the virtual host
   * @throws VirtualSystemException
   */
  public VirtualHost getVirtualHostById(Id id) throws VirtualSystemException
  {
    // The Id's external string works here because every host cached at init is also keyed by its
    // Id.
    VirtualHost vHost = _hVirtualHostTable.get(id.toExternalString());
    if (null == vHost)
    {
      String msg = buildMessage("platform.vi.err.load.vi.id", new Object[] { id.toExternalString() });
      throw new VirtualSystemException(msg);
    }
    return vHost;
  }

  /**
   * Determine if a given Virtual Host exists in the current Virtual Host Table
   * 
   * @param hostName
   *                hostname of the Virtual Host you want to check for.
   * @return boolean indicating whether the virtual host exists in the Virtual
   *         Host Table or not
   */
  public boolean hasVirtualHost(String hostName)
  {
    // The name is lower-cased because the table's hostname keys are stored lower-cased.
    return _hVirtualHostTable.containsKey(hostName.toLowerCase());
  }

  /**
   * Initialize the Virtual Installation cache table that will contain all
   * Virtual Hosts and their associated Virtual Installation information
   * 
   * @throws PersistenceException
   */
  private void initVirtualCache(ConfigurationService config) throws PersistenceException, InitializationException
  {
    // the administrative persistence manager is used to load the virtual
    // table data
    BbPersistenceManager mgr = null;

    try
    {
      PersistenceService svc = PersistenceServiceFactory.getInstance();
      // The cast assumes the persistence service is a Bb6PersistenceService; any failure here
      // becomes a PersistenceException.
      mgr = ((Bb6PersistenceService) svc).getAdministrativeDbPersistenceManager();
    }
    catch (Exception e)
    {
      throw new PersistenceException(buildMessage("db.persist.err.no.manager"), e);
    }

    VirtualInstallationDbLoader viLoader = null;
    VirtualHostDbLoader vhLoader = null;
    List<VirtualHost> vHosts = null;
    VirtualInstallation vi = null;
    List<VirtualInstallation> viHosts = null;
    Iterator<VirtualHost> it = null;
    Iterator<VirtualInstallation> viIt = null;

    // The loaders are looked up by name from the administrative persistence manager.
    viLoader = (VirtualInstallationDbLoader) mgr.getLoader("VirtualInstallationDbLoader");
    vhLoader = (VirtualHostDbLoader) mgr.getLoader("VirtualHostDbLoader");

    vHosts = vhLoader.loadAll();
    for (it = vHosts.iterator(); it.hasNext();)
    {
      VirtualHost vHost = it.next();
      if (!vHost.getOnlineIndicator())
      {
        continue;
      }

      // Offline hosts were skipped above, so they can be found neither by name nor by Id.
      _hVirtualHostTable.put(vHost.getHostname().toLowerCase(), vHost);
      // This second key is what lets getVirtualHostById resolve an Id through the same table.
      _hVirtualHostTable.put(vHost.getId().toExternalString(), vHost);

      if (vHost.getIsDefault())
      {
        // When several hosts are flagged default, the last one loaded wins; the original case is
        // kept, and lookups lower-case it.
        _defaultHost = vHost.getHostname();
      }
    }

    // Hosts are cached before installations, but nothing here checks that a host's installation Id
    // is among those loaded.
    viHosts = viLoader.loadAll();
    for (viIt = viHosts.iterator(); viIt.hasNext();)
    {
      vi = viIt.next();
      // Registration runs before the put, so an installation whose data stores fail to register
      // never enters the table and the whole initialization fails.
      registerVirtualInstallationPersistence(config, vi);
      // store the id and the vi
      _hVirtualInstallationTable.put(vi.getId().toExternalString(), vi);
    }
  }

  /**
   * Update the cache table that will contain all Virtual Hosts and their
   * associated Virtual Installation information
   * 
   * @throws PersistenceException
   */
  public void updateViCache(ConfigurationService config) throws PersistenceException, InitializationException
  {
    // the administrative persistence manager is used to load the virtual
    // table data
    BbPersistenceManager mgr = null;

    try
    {
      PersistenceService svc = PersistenceServiceFactory.getInstance();
      mgr = ((Bb6PersistenceService) svc).getAdministrativeDbPersistenceManager();
    }
    catch (Exception e)
    {
      throw new PersistenceException(buildMessage("db.persist.err.no.manager"), e);
    }

    VirtualInstallationDbLoader viLoader = null;
    VirtualHostDbLoader vhLoader = null;
    List<VirtualHost> vHosts = null;
    VirtualInstallation vi = null;
    List<VirtualInstallation> viHosts = null;
    Iterator<VirtualHost> it = null;
    Iterator<VirtualInstallation> viIt = null;

    viLoader = (VirtualInstallationDbLoader) mgr.getLoader("VirtualInstallationDbLoader");
    vhLoader = (VirtualHostDbLoader) mgr.getLoader("VirtualHostDbLoader");

    vHosts = vhLoader.loadAll();

    for (it = vHosts.iterator(); it.hasNext();)
    {
      VirtualHost vHost = it.next();

      if (!vHost.getOnlineIndicator())
      {
        continue;
      }

      // Only hostnames not yet cached are added, under both the hostname and Id keys; existing
      // entries are not replaced and offline hosts are not removed.
      if (!_hVirtualHostTable.containsKey(vHost.getHostname().toLowerCase()))
      {
        _hVirtualHostTable.put(vHost.getHostname().toLowerCase(), vHost);
        _hVirtualHostTable.put(vHost.getId().toExternalString(), vHost);
        if (vHost.getIsDefault())
        {
          _defaultHost = vHost.getHostname();
        }
      }

      viHosts = viLoader.loadAll();
      for (viIt = viHosts.iterator(); viIt.hasNext();)
      {
        vi = viIt.next();

        // Installations already cached are skipped, so each one's data stores are registered at
        // most once.
        if (!_hVirtualInstallationTable.containsKey(vi.getId().toExternalString()))
        {
          registerVirtualInstallationPersistence(config, vi);
          // store the id and the vi
          _hVirtualInstallationTable.put(vi.getId().toExternalString(), vi);
        }
      }
    }
  }

  /**
   * Here we grab messages for a given key
   * 
   * @param key
   * @return messageString
   */
  private String buildMessage(String key)
  {
    // Messages come from the "platform" bundle.
    return BundleManagerFactory.getInstance().getBundle("platform").getString(key);
  }

  /**
   * This is just like building a message and then doing a message format on it
   * 
   * @param key
   * @param args
   * @return messageString
   */
  private String buildMessage(String key, Object[] args)
  {
    // The arguments are filled into the bundle message.
    return BundleManagerFactory.getInstance().getBundle("platform").getString(key, args);
  }

  /**
   * Register the data warehouse persistence information for a specific Virtual
   * Installation
   * 
   * @param vi
   *                object representing the Virtual Installation whose
   *                persistence information is to be registered
   * @param dwTemplate
   *                descriptor of the data warehouse template database
   * @throws InitializationException
   */
  private void registerDwVirtualInstallationPersistence(VirtualInstallation vi, DataStoreDescriptor dwTemplate)
      throws InitializationException
  {
    // get the db info from the properties to create the data stores
    String dbInstance = vi.getDbInstance();
    String bbUid = vi.getBbUid();
    DataStoreDescriptor dwDsd = new DataStoreDescriptor();
    dwDsd.setIsDwInstance(true);
    dwDsd.setKey(bbUid);
    dwDsd.setAppVersion(dwTemplate.getAppVersion());
    dwDsd.setIsDefault(false);

    String dwDbUser = dwTemplate.getDbUser();
    String dwDbName = dwTemplate.getDbName();
    String dwDbPass = dwTemplate.getDbPass();
    String dwDbSchema = dwTemplate.getDbSchema();

    Properties props = ConfigurationServiceFactory.getInstance().getBbProperties();
    String dwDbAccount = props.getProperty("bbconfig.database.dw.account");
    String dwDbDomain = props.getProperty("bbconfig.database.dw.domain");
    // The host is the account and domain joined by a dot, so an account of "acct" and a domain of
    // "example.com" give "acct.example.com".
    String dwDbHost = dwDbAccount + "." + dwDbDomain;

    String url = DataWarehouseDbType.getJdbcUrl(dwDbAccount, dwDbDomain, dwDbUser, dwDbName, dwDbSchema);
    dwDsd.setJdbcUrl(url);

    dwDsd.setDbHost(dwDbHost);
    dwDsd.setDbUser(dwDbUser);
    dwDsd.setDbPass(dwDbPass);
    // fixed port value; the connection itself is described by the JDBC url
    dwDsd.setDbPort(1);
    dwDsd.setDbName(dwDbName);

    String dwDriver = dwTemplate.getDriver();
    if (dwDriver != null)
      dwDsd.setDriver(dwDriver);

    Properties dwProps = dwTemplate.getDriverProps();
    if (dwProps != null)
      dwDsd.setDriverProps(dwProps);

    dwDsd.setPoolClassName(dwTemplate.getPoolClassName());
    if (dwTemplate.getPoolProps() != null)
    {
      // The template's pool properties are cloned so this store does not share them with the
      // template.
      Properties poolProps = (Properties) dwTemplate.getPoolProps().clone();
      dwDsd.setPoolProps(poolProps);
    }

    dwDsd.setReconnectTimeOut(dwTemplate.getReconnectTimeOut());

    dwDsd.setDbInstance(dbInstance);

    // Register these data stores against the persistence manager
    BbDatabase.registerContext(dwDsd);
  }

  /**
   * Register the Virtual Persistence information for a specific Virtual
   * Installation
   * 
   * @param config
   *                configuration service, where DB info stored
   * @param vi
   *                object representing the Virtual Installation whose
   *                persistence information is to be registered
   * @throws InitializationException
   */
  private void registerVirtualInstallationPersistence(ConfigurationService config, VirtualInstallation vi)
      throws InitializationException
  {
    // get the db info from the properties to create the data stores
    String dbType = vi.getDbType().toLowerCase();
    // The database type selects templates keyed as "<type>-template" and "stats-<type>-template";
    // both are used without a null check, so both must be registered for every type in use.
    String dbKey = dbType + "-template";
    DataStoreDescriptor template = JdbcServiceFactory.getInstance().getDatabaseByKey(dbKey).getDescriptor();

    String statDbKey = "stats-" + dbKey;
    DataStoreDescriptor statsTemplate = JdbcServiceFactory.getInstance().getDatabaseByKey(statDbKey).getDescriptor();

    String dwDbKey = "datawarehouse-template";
    BbDatabase dwDb = JdbcServiceFactory.getInstance().getDatabaseByKey(dwDbKey);
    DataStoreDescriptor dwTemplate = null;
    
    // The data warehouse template is optional; without it no warehouse store is registered.
    if (dwDb != null)
    {
      dwTemplate = dwDb.getDescriptor();
    }
    
    DataStoreDescriptor bbDsd = new DataStoreDescriptor();
    DataStoreDescriptor statDsd = new DataStoreDescriptor();
    statDsd.setIsStatisticInstance(true);

    bbDsd.setKey(vi.getBbUid());
    bbDsd.setAppVersion(template.getAppVersion());
    bbDsd.setIsDefault(false);
    statDsd.setKey(vi.getBbUid());
    statDsd.setAppVersion(statsTemplate.getAppVersion());
    statDsd.setIsDefault(false);



    Properties props = config.getBbProperties();
    // only when running the push update tool are the db settings taken from
    // the properties; otherwise only the instance type is set
    String pushUpdateTool = System.getProperty("BB_RUNNING_PUSHUPDATETOOL","false");
    // Only when the push update tool is running are host, port and instance read from the
    // properties; otherwise the installation keeps its loaded values and only its instance type is
    // set.
    if("true".equals(pushUpdateTool))
      initializeVIFromProperties(vi, props);
    else
      vi.setDbInstanceType(props.getProperty("bbconfig.database.server.instancenametype.oracle"));

    // for the stats schema
    String statsName = AbstractDbSchema.getStatsNameForInstance(vi.getBbUid());

    String url = template.getJdbcUrl();
    // Create the JDBC Urls from the template.
    if (null != url)
    {
      // The template URL carries the placeholders named by the constants above; each one is
      // replaced with this installation's values, and the main database name is the installation's
      // bbuid.
      String bbUrl = StringUtil.replace(url, DB_NAME, vi.getBbUid());
      bbUrl = StringUtil.replace(bbUrl, DB_PORT, String.valueOf((vi.getDbPort())));
      bbUrl = StringUtil.replace(bbUrl, DB_SERVER, vi.getDbHost());
      bbUrl = StringUtil.replace(bbUrl, DB_INSTANCE, vi.getDbInstance());
      bbDsd.setJdbcUrl(bbUrl);

      String statUrl = statsTemplate.getJdbcUrl();
      // The stats URL uses the stats schema name derived from the bbuid in place of the database
      // name, and the stats host, port and instance.
      statUrl = StringUtil.replace(statUrl, DB_NAME, statsName);
      statUrl = StringUtil.replace(statUrl, DB_PORT, String.valueOf((vi.getStatDbPort())));
      statUrl = StringUtil.replace(statUrl, DB_SERVER, vi.getStatDbHost());
      statUrl = StringUtil.replace(statUrl, DB_INSTANCE, vi.getStatisticDbInstance());
      statDsd.setJdbcUrl(statUrl);
    }

    bbDsd.setDbUser(vi.getDbUser());
    bbDsd.setDbPass(vi.getDbPass());
    bbDsd.setDbPort(vi.getDbPort());
    // This property must be present and numeric, or parsing fails and registration of this
    // installation stops.
    bbDsd.setReconnectTimeOut(Integer.parseInt(props.getProperty("bbconfig.database.reconnect.timeout")));

    // The stats store logs in with the stats schema name as its user, not a separately stored
    // user.
    statDsd.setDbUser(statsName);
    statDsd.setDbPass(vi.getStatDbPass());
    statDsd.setDbPort(vi.getStatDbPort());

    String driver = template.getDriver();
    if (driver != null)
      bbDsd.setDriver(driver);

    String statsDriver = statsTemplate.getDriver();
    if (statsDriver != null)
      statDsd.setDriver(statsDriver);
    
    Properties mainProps = template.getDriverProps();
    if(mainProps != null)
    {
      // The main store's driver properties get a pool of 1 to 10 connections and a fixed size of 1
      // for the second pool.
      mainProps.setProperty("MIN_POOL","1");
      mainProps.setProperty("MAX_POOL","10");
      mainProps.setProperty("MIN_LP_POOL","1");
      mainProps.setProperty("MAX_LP_POOL","1");
      bbDsd.setDriverProps(mainProps);
    }
    Properties statsProps = statsTemplate.getDriverProps();
    if (statsProps != null)
      statDsd.setDriverProps(statsProps);
    
    bbDsd.setPoolClassName(template.getPoolClassName());
    statDsd.setPoolClassName(statsTemplate.getPoolClassName());
    if (template.getPoolProps() != null)
    {
      // Pool properties are cloned so that later changes to this store's copy do not reach the
      // template.
      Properties poolProps = (Properties) template.getPoolProps().clone();
      bbDsd.setPoolProps(poolProps);
    }
    if (statsTemplate.getPoolProps() != null)
    {
      Properties poolProps = (Properties) statsTemplate.getPoolProps().clone();
      statDsd.setPoolProps(poolProps);
    }
    
    statDsd.setReconnectTimeOut(statsTemplate.getReconnectTimeOut());
    
    bbDsd.setDbHost(vi.getDbHost());
    statDsd.setDbHost(vi.getStatDbHost());
    
    bbDsd.setDbName(vi.getBbUid());
    bbDsd.setDbInstance(vi.getDbInstance());
    statDsd.setDbName(statsName);
    // The stats store takes the main database instance, not the stats instance used in its URL.
    statDsd.setDbInstance(vi.getDbInstance());
    // Register these data stores against the persistence manager
    BbDatabase.registerContext(bbDsd);
    BbDatabase.registerContext(statDsd);
    
    // The warehouse store is registered only when its template names a database user.
    if (dwTemplate != null && StringUtil.notEmpty(dwTemplate.getDbUser()))
    {
      registerDwVirtualInstallationPersistence(vi, dwTemplate);
    }
  }

  public static void initializeVIFromProperties(VirtualInstallation vi, Properties props)
  {
    vi.setDbHost(props.getProperty("bbconfig.database.server.fullhostname"));
    // Main and stats ports are both read from the same port-number property; a missing or
    // non-numeric value makes parsing fail.
    vi.setDbPort(Integer.parseInt(props.getProperty("bbconfig.database.server.portnumber")));
    vi.setDbInstanceType(props.getProperty("bbconfig.database.server.instancenametype.oracle"));
    vi.setDbInstance(props.getProperty("bbconfig.database.server.instancename"));
    vi.setStatDbHost(props.getProperty("bbconfig.database.stats.server.name"));
    vi.setStatDbPort(Integer.parseInt(props.getProperty("bbconfig.database.server.portnumber")));
  }

  public static void validateHostName(String toolname, String viHost) throws InitializationException
  {
    // Only the first dot-separated label is checked, so "my-host.example.com" is validated as
    // "my-host"; a name starting with a dot keeps its full text, because the index must be greater
    // than zero.
    int index = viHost.indexOf('.');
    if (index > 0)
    {
      viHost = viHost.substring(0, index);
    }
    String msg = "%s (HostName=%s): A valid host name can only contain the characters (A-Z, a-z, 0-9, _, -) "
        + "and must start and end with a letter or digit and have a maximum length of 63 characters.";
    String errorMsg = String.format(msg, toolname, viHost);
    // A single label may be at most 63 characters long.
    if (viHost.length() > 63)
    {
      throw new InitializationException(errorMsg);
    }
    for (int i = 0; i < viHost.length(); i++)
    {
      char ch = viHost.charAt(i);
      // Character.isLetterOrDigit accepts any Unicode letter or digit, not only A-Z, a-z and 0-9.
      if (!Character.isLetterOrDigit(ch) && ch != '-' && ch != '_')
      {
        throw new InitializationException(errorMsg);
      }
    }
    // The first and last characters must be a letter or digit, so "-host" and "host_" are
    // rejected.
    if (!Character.isLetterOrDigit(viHost.charAt(0)) ||
        !Character.isLetterOrDigit(viHost.charAt(viHost.length() - 1)))
    {
      throw new InitializationException(errorMsg);

    }
  }

}
