/*
 * Stores and reads the web service setup in database tables through JdbcQueryHelper, one statement
 * per call, and keeps four service-wide settings in the system registry. Services, clients and
 * sessions are read by shared loaders that bind parameters in argument order through bind and read
 * result columns by position, so the column constant strings and the getters must stay in step.
 * Replace-style writes (restrictions, IP filters, sessions, entitlements) delete the old rows
 * first and then insert, so repeated saves overwrite rather than duplicate. One-time passwords and
 * inbound tickets are random UUIDs stored with an expiry time, and each is used up by deleting its
 * row when it is checked. Deployed service files are moved into the web service folder, and the
 * service row is then updated with the file name and a type derived from the extension.
 */
package blackboard.platform.ws.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.CorePlatformService;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.ipfilter.IpFilter;
import blackboard.platform.log.LogService;
import blackboard.platform.ws.PerService;
import blackboard.platform.ws.SessionVO;
import blackboard.platform.ws.WsClient;
import blackboard.platform.ws.WsService;
import blackboard.platform.ws.WsServiceManager;
import blackboard.platform.ws.WsSession;
import blackboard.platform.ws.WsToolEntitlements;
import blackboard.util.UuidFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Keeps the web service configuration in the database: services (ws_service) with their
 * restricted operations (ws_service_restriction) and IP filters (ws_ipfilter), clients
 * (ws_client), tool entitlements (ws_tool_entitlement), sessions (ws_session), one-time passwords
 * (ws_onetime_password) and the one-time inbound tickets that proxy tools authenticate back with
 * (ws_inbound_ticket). The service-wide settings are system registry entries; the deployed
 * service files live in the file system service's web service folder. Registered as a platform
 * service (WsServiceManagerFactory looks it up).
 */
public class WsServiceManagerImpl implements WsServiceManager, CorePlatformService
{
  /** Registry key of the session secret. */
  public static final String SESSION_SECRET_KEY = "ws.session.secret";
  /** Registry key of whether unknown clients may connect. */
  public static final String ALLOW_UNKNOWN_CLIENTS_KEY = "ws.allow.unknown.clients";
  /** Registry key of the password tools register themselves with. */
  public static final String TOOL_REGISTRATION_PASSWORD_KEY = "ws.tool.registration.password";
  /** Registry key of whether ticket requests carry the tool consumer's profile. */
  public static final String EXPOSE_TOOL_CONSUMER_PROFILE_KEY = "ws.expose.tool.consumer.profile";

  /** Lifetime of a one-time password. */
  static final long ONETIME_PASSWORD_LIFETIME = 60L * 60L * 1000L;
  /** Lifetime of an inbound ticket, and of the session it opens. */
  static final long TICKET_LIFETIME = 5L * 60L * 1000L;

  /**
   * loadServices reads these columns by index, from 1 for pk1 to 7 for log_level, so the list and
   * those getters must be kept in the same order.
   */
  private static final String SERVICE_COLUMNS = "pk1, name, file_name, type, available_ind, log_type, log_level";
  /**
   * loadClientList reads these by position; pk1 at index 1 is read twice, once as an Id and once
   * as an int.
   */
  private static final String CLIENT_COLUMNS = "pk1, name, vendor_id, program_id, description, url, shared_secret, "
                                               + "available_ind, log_status_ind, service_name";
  /**
   * saveSession's insert and loadSessions' select both use this list, so the six placeholders, the
   * six setters and the six getters all follow this order.
   */
  private static final String SESSION_COLUMNS = "session_id, client_pk1, users_pk1, login_type, login_time, expires_time";

  @Override
  public Class<?> getServiceInterface()
  {
    return WsServiceManager.class;
  }

  @Override
  public void serviceStartup()
  {
    // Each startup removes one-time passwords whose expiry has already passed, so rows left from
    // earlier runs do not pile up.
    deleteExpiredOnetimePasswords();
  }

  // ---- services ----

  @Override
  public WsService createService( PerService perService ) throws PersistenceException
  {
    // Inserts the service row, reads the generated key back into the returned object, then stores
    // the configuration's restricted operations under that key.
    WsService service = new WsService();
    service.setName( perService.getName() );
    service.setAvailable( perService.isAvailable() );
    service.setConfiguration( perService );
    // Passing true here goes with reading getGeneratedKey after executeUpdate; updateClient passes
    // isNew the same way for its insert.
    JdbcQueryHelper insert = new JdbcQueryHelper(
        "insert into ws_service (name, file_name, type, available_ind, log_type, log_level) values (?, ?, ?, ?, ?, ?)", true );
    insert.setString( 1, perService.getName() );
    // file_name stays null until a file is installed; installWebserviceFile sets it through
    // updateService.
    insert.setString( 2, null );
    // Nothing here sets the type, so the value written is whatever a freshly constructed WsService
    // reports.
    insert.setString( 3, service.getType().name() );
    insert.setYesNo( 4, perService.isAvailable() );
    insert.setString( 5, perService.getLogType().name() );
    insert.setInt( 6, perService.getLogLevel().getLevelAsInt() );
    insert.executeUpdate();
    service.setId( insert.getGeneratedKey( WsService.DATA_TYPE ) );
    saveRestrictions( service.getId(), perService.getRestrictedOperations() );
    return service;
  }

  @Override
  public WsService updateService( WsService wsService ) throws PersistenceException
  {
    // Writes every column from the object and its configuration, then reloads the row by id so the
    // caller gets what the database now holds, restrictions included.
    PerService config = wsService.getConfiguration();
    JdbcQueryHelper update = new JdbcQueryHelper(
        "update ws_service set name = ?, file_name = ?, type = ?, available_ind = ?, log_type = ?, log_level = ? where pk1 = ?" );
    update.setString( 1, wsService.getName() );
    update.setString( 2, wsService.getFileName() );
    update.setString( 3, wsService.getType().name() );
    update.setYesNo( 4, wsService.isAvailable() );
    // Without a configuration, log type Common and the default verbosity are written, and the
    // stored restrictions are left as they are because saveRestrictions only runs when config is
    // set.
    update.setString( 5, config == null ? PerService.LogType.Common.name() : config.getLogType().name() );
    update.setInt( 6, ( config == null ? LogService.Verbosity.DEFAULT : config.getLogLevel() ).getLevelAsInt() );
    update.setId( 7, wsService.getId() );
    update.executeUpdate();
    if ( config != null )
    {
      saveRestrictions( wsService.getId(), config.getRestrictedOperations() );
    }
    return getServiceById( wsService.getId() );
  }

  @Override
  public WsService updateService( WsService wsService, List<IpFilter> filters ) throws PersistenceException
  {
    // Updates the service first, then replaces its service-wide IP filters (client name null); a
    // null list leaves the filters untouched while an empty list removes them all.
    WsService updated = updateService( wsService );
    if ( filters != null )
    {
      saveIpFilters( wsService.getId(), null, filters );
    }
    return updated;
  }

  private void saveRestrictions( Id serviceId, Hashtable<String, PerService.RestrictionType> restrictions )
  {
    // Replaces the whole restriction set of a service: every existing row is deleted first, so an
    // empty table clears all restrictions and an operation dropped from the table does not linger.
    JdbcQueryHelper delete = new JdbcQueryHelper( "delete from ws_service_restriction where ws_service_pk1 = ?" );
    delete.setId( 1, serviceId );
    delete.executeUpdate();
    for ( java.util.Map.Entry<String, PerService.RestrictionType> e : restrictions.entrySet() )
    {
      JdbcQueryHelper insert = new JdbcQueryHelper(
          "insert into ws_service_restriction (ws_service_pk1, operation, restriction) values (?, ?, ?)" );
      insert.setId( 1, serviceId );
      insert.setString( 2, e.getKey() );
      insert.setString( 3, e.getValue().name() );
      insert.executeUpdate();
    }
  }

  @Override
  public void setOperationStatus( String serviceName, String operation, PerService.RestrictionType restricted )
      throws PersistenceException
  {
    // Changes one operation's restriction and leaves the others alone; an unknown service name
    // throws before any delete, and a null restriction only removes the row, leaving the operation
    // unrestricted.
    WsService service = requireService( serviceName );
    JdbcQueryHelper delete = new JdbcQueryHelper(
        "delete from ws_service_restriction where ws_service_pk1 = ? and operation = ?" );
    delete.setId( 1, service.getId() );
    delete.setString( 2, operation );
    delete.executeUpdate();
    if ( restricted != null )
    {
      JdbcQueryHelper insert = new JdbcQueryHelper(
          "insert into ws_service_restriction (ws_service_pk1, operation, restriction) values (?, ?, ?)" );
      insert.setId( 1, service.getId() );
      insert.setString( 2, operation );
      insert.setString( 3, restricted.name() );
      insert.executeUpdate();
    }
  }

  @Override
  public WsService getServiceById( Id webserviceId )
  {
    List<WsService> list = loadServices( "select " + SERVICE_COLUMNS + " from ws_service where pk1 = ?", webserviceId );
    return list.isEmpty() ? null : list.get( 0 );
  }

  @Override
  public WsService getServiceByName( String serviceName )
  {
    // The name query has no ordering, so when several rows share a name the first row the database
    // returns is used.
    List<WsService> list = loadServices( "select " + SERVICE_COLUMNS + " from ws_service where name = ?", serviceName );
    return list.isEmpty() ? null : list.get( 0 );
  }

  @Override
  public boolean doesServiceExist( String name )
  {
    return getServiceByName( name ) != null;
  }

  @Override
  public List<WsService> getAllServices()
  {
    return loadServices( "select " + SERVICE_COLUMNS + " from ws_service order by name" );
  }

  @Override
  public Hashtable<String, PerService.RestrictionType> getRestrictedOperations( String serviceName )
  {
    WsService service = getServiceByName( serviceName );
    // An unknown service gives a new empty table rather than null, so callers can iterate without
    // a null check.
    return service == null ? new Hashtable<String, PerService.RestrictionType>() : service.getConfiguration().getRestrictedOperations();
  }

  private List<WsService> loadServices( String sql, Object... params )
  {
    // Builds services in two passes: the main query is read and closed first, then one restriction
    // query runs per service and puts each row into that service's restricted-operation table.
    List<WsService> services = new ArrayList<WsService>();
    JdbcQueryHelper query = new JdbcQueryHelper( sql );
    try
    {
      bind( query, params );
      while ( query.next() )
      {
        WsService service = new WsService();
        service.setId( query.getId( 1, WsService.DATA_TYPE ) );
        service.setName( query.getString( 2 ) );
        service.setFileName( query.getString( 3 ) );
        // valueOf throws IllegalArgumentException when stored text does not match an enum
        // constant, so type, log type and restriction columns must hold exactly the names written
        // by name().
        service.setType( WsServiceManager.WebserviceType.valueOf( query.getString( 4 ) ) );
        service.setAvailable( query.getYesNo( 5, true ) );
        // The configuration is rebuilt from the row itself; its availability mirrors
        // available_ind.
        PerService config = new PerService( service.getName() );
        config.setAvailable( service.isAvailable() );
        config.setLogType( PerService.LogType.valueOf( query.getString( 6 ) ) );
        config.setLogLevel( LogService.Verbosity.fromInt( query.getInt( 7 ) ) );
        service.setConfiguration( config );
        services.add( service );
      }
    }
    finally
    {
      // Closing before the per-service restriction queries means only one query is open at a time.
      query.close();
    }
    for ( WsService service : services )
    {
      JdbcQueryHelper r = new JdbcQueryHelper( "select operation, restriction from ws_service_restriction where ws_service_pk1 = ?" );
      try
      {
        r.setId( 1, service.getId() );
        Hashtable<String, PerService.RestrictionType> restrictions = service.getConfiguration().getRestrictedOperations();
        while ( r.next() )
        {
          restrictions.put( r.getString( 1 ), PerService.RestrictionType.valueOf( r.getString( 2 ) ) );
        }
      }
      finally
      {
        r.close();
      }
    }
    return services;
  }

  private WsService requireService( String serviceName ) throws PersistenceException
  {
    // Turns a missing service into a PersistenceException for the writers that need its key.
    WsService service = getServiceByName( serviceName );
    if ( service == null )
    {
      throw new PersistenceException( "No web service named " + serviceName );
    }
    return service;
  }

  // ---- IP filters ----

  @Override
  public void updateIpFilters( String serviceName, List<IpFilter> filters ) throws PersistenceException
  {
    // Null means keep the stored filters; an empty list replaces them with none. The service must
    // exist or PersistenceException is thrown.
    if ( filters != null )
    {
      saveIpFilters( requireService( serviceName ).getId(), null, filters );
    }
  }

  @Override
  public void updateClientIpFilters( String serviceName, String clientName, List<IpFilter> clientFilter )
      throws PersistenceException
  {
    if ( clientFilter != null )
    {
      // Client filters are told apart from service-wide ones by client_name, so replacing one
      // client's list leaves the service's list and other clients' lists intact.
      saveIpFilters( requireService( serviceName ).getId(), clientName, clientFilter );
    }
  }

  private void saveIpFilters( Id serviceId, String clientName, List<IpFilter> filters )
  {
    // A null clientName selects the service-wide rows with is null, since comparing with = null
    // matches nothing in SQL; only the rows of that one scope are deleted.
    JdbcQueryHelper delete = new JdbcQueryHelper( "delete from ws_ipfilter where ws_service_pk1 = ? and client_name "
                                                  + ( clientName == null ? "is null" : "= ?" ) );
    delete.setId( 1, serviceId );
    if ( clientName != null )
    {
      delete.setString( 2, clientName );
    }
    delete.executeUpdate();
    // priority_order counts from 0 in list order, so three filters are stored as 0, 1 and 2 and
    // loadIpFilters returns them in the same order.
    int order = 0;
    for ( IpFilter filter : filters )
    {
      JdbcQueryHelper insert = new JdbcQueryHelper(
          "insert into ws_ipfilter (ws_service_pk1, client_name, ip_address, subnet_mask, priority_order, allow_ind) "
          + "values (?, ?, ?, ?, ?, ?)" );
      insert.setId( 1, serviceId );
      // A null clientName is stored as SQL null, which is what the is null lookups match.
      insert.setString( 2, clientName );
      insert.setString( 3, filter.getIpAddress() );
      insert.setString( 4, filter.getSubnetMask() );
      insert.setInt( 5, order++ );
      insert.setYesNo( 6, filter.getAllow() );
      insert.executeUpdate();
    }
  }

  @Override
  public List<IpFilter> getIpFilters( String serviceName )
  {
    return loadIpFilters( serviceName, null );
  }

  @Override
  public List<IpFilter> getClientIpFilters( String serviceName, String clientName )
  {
    return loadIpFilters( serviceName, clientName );
  }

  private List<IpFilter> loadIpFilters( String serviceName, String clientName )
  {
    List<IpFilter> filters = new ArrayList<IpFilter>();
    // Joins on the service name, so an unknown service gives an empty list rather than an error.
    JdbcQueryHelper query = new JdbcQueryHelper(
        "select f.ip_address, f.subnet_mask, f.priority_order, f.allow_ind from ws_ipfilter f join ws_service s on s.pk1 = f.ws_service_pk1 "
        + "where s.name = ? and f.client_name " + ( clientName == null ? "is null" : "= ?" ) + " order by f.priority_order" );
    try
    {
      query.setString( 1, serviceName );
      if ( clientName != null )
      {
        query.setString( 2, clientName );
      }
      while ( query.next() )
      {
        IpFilter filter = new IpFilter( query.getString( 1 ), query.getString( 2 ) );
        filter.setPriorityOrder( query.getInt( 3 ) );
        filter.setAllow( query.getYesNo( 4, true ) );
        filters.add( filter );
      }
    }
    finally
    {
      query.close();
    }
    return filters;
  }

  // ---- clients ----

  @Override
  public void addClient( String name, String description, String url, String onetimePassword, boolean logStatus )
      throws PersistenceException
  {
    // Looks the client up by name alone, across every service, taking the lowest pk1; when one is
    // found, only description, URL and log status change and its other fields keep their stored
    // values.
    WsClient client = loadClient( "select " + CLIENT_COLUMNS + " from ws_client where name = ? order by pk1", name );
    if ( client == null )
    {
      client = new WsClient();
      client.setName( name );
    }
    client.setDescription( description );
    client.setUrl( url );
    client.setLogStatus( logStatus );
    updateClient( client );
    if ( onetimePassword != null )
    {
      // The one-time password gets its own row with a one-hour expiry and is not linked to the
      // client.
      saveOnetimePassword( onetimePassword );
    }
  }

  @Override
  public void updateClient( WsClient client ) throws PersistenceException
  {
    // A null or unset id means the client has never been saved, so it is inserted and given its
    // generated key; otherwise the row with that key is rewritten in full.
    boolean isNew = client.getId() == null || !client.getId().isSet();
    JdbcQueryHelper query = new JdbcQueryHelper(
        isNew ? "insert into ws_client (name, vendor_id, program_id, description, url, shared_secret, available_ind, "
                + "log_status_ind, service_name) values (?, ?, ?, ?, ?, ?, ?, ?, ?)"
              : "update ws_client set name = ?, vendor_id = ?, program_id = ?, description = ?, url = ?, shared_secret = ?, "
                + "available_ind = ?, log_status_ind = ?, service_name = ? where pk1 = ?", isNew );
    query.setString( 1, client.getName() );
    query.setString( 2, client.getVendorId() );
    query.setString( 3, client.getProgramId() );
    query.setString( 4, client.getDescription() );
    query.setString( 5, client.getUrl() );
    query.setString( 6, client.getSharedSecret() );
    query.setYesNo( 7, client.getAvailableInd() );
    query.setYesNo( 8, client.getLogStatus() );
    query.setString( 9, client.getServiceName() );
    if ( !isNew )
    {
      query.setId( 10, client.getId() );
    }
    query.executeUpdate();
    if ( isNew )
    {
      client.setId( query.getGeneratedKey( WsClient.DATA_TYPE ) );
      // The int id is the generated key narrowed to int, matching what loadClientList reads from
      // pk1 with getInt.
      client.setIntId( (int) ( (blackboard.persist.PkId) client.getId() ).getKey() );
    }
  }

  @Override
  public void deleteClient( String clientName ) throws PersistenceException
  {
    // Removes every client with that name, whatever service it belongs to.
    JdbcQueryHelper delete = new JdbcQueryHelper( "delete from ws_client where name = ?" );
    delete.setString( 1, clientName );
    delete.executeUpdate();
  }

  @Override
  public WsClient getClientByIntId( Integer clientId )
  {
    // A null id gives null without running a query; the value is passed as a Long so bind uses
    // setLong.
    return clientId == null ? null : loadClient( "select " + CLIENT_COLUMNS + " from ws_client where pk1 = ?", clientId.longValue() );
  }

  @Override
  public WsClient getClientById( Id clientId )
  {
    return loadClient( "select " + CLIENT_COLUMNS + " from ws_client where pk1 = ?", clientId );
  }

  @Override
  public WsClient getClientByName( String name, String serviceName )
  {
    // When the same name is registered more than once for a service, the lowest pk1 wins.
    return loadClient( "select " + CLIENT_COLUMNS + " from ws_client where name = ? and service_name = ? order by pk1", name,
                       serviceName );
  }

  @Override
  public List<WsClient> loadClients()
  {
    return loadClientList( "select " + CLIENT_COLUMNS + " from ws_client order by name" );
  }

  private WsClient loadClient( String sql, Object... params )
  {
    List<WsClient> list = loadClientList( sql, params );
    // Returns the first row, or null when the query matched nothing.
    return list.isEmpty() ? null : list.get( 0 );
  }

  private List<WsClient> loadClientList( String sql, Object... params )
  {
    List<WsClient> clients = new ArrayList<WsClient>();
    JdbcQueryHelper query = new JdbcQueryHelper( sql );
    try
    {
      bind( query, params );
      while ( query.next() )
      {
        WsClient client = new WsClient();
        client.setId( query.getId( 1, WsClient.DATA_TYPE ) );
        client.setIntId( query.getInt( 1 ) );
        client.setName( query.getString( 2 ) );
        client.setVendorId( query.getString( 3 ) );
        client.setProgramId( query.getString( 4 ) );
        client.setDescription( query.getString( 5 ) );
        client.setUrl( query.getString( 6 ) );
        client.setSharedSecret( query.getString( 7 ) );
        client.setAvailableInd( query.getYesNo( 8, true ) );
        client.setLogStatus( query.getYesNo( 9, false ) );
        client.setServiceName( query.getString( 10 ) );
        clients.add( client );
      }
    }
    finally
    {
      query.close();
    }
    return clients;
  }

  // ---- entitlements ----

  @Override
  public boolean registerEntitlements( Id webserviceId, String[] entitlements, WsToolEntitlements.UsageType usage )
      throws PersistenceException
  {
    // Each entitlement's old row for this tool is deleted before the insert, so registering again
    // replaces its usage instead of adding a duplicate; an empty array changes nothing and true is
    // still returned.
    for ( String entitlement : entitlements )
    {
      JdbcQueryHelper delete = new JdbcQueryHelper( "delete from ws_tool_entitlement where tool_pk1 = ? and entitlement = ?" );
      delete.setId( 1, webserviceId );
      delete.setString( 2, entitlement );
      delete.executeUpdate();
      JdbcQueryHelper insert = new JdbcQueryHelper( "insert into ws_tool_entitlement (tool_pk1, entitlement, usage) values (?, ?, ?)" );
      insert.setId( 1, webserviceId );
      insert.setString( 2, entitlement );
      insert.setString( 3, usage.name() );
      insert.executeUpdate();
    }
    return true;
  }

  @Override
  public List<WsToolEntitlements> loadToolEntitlements( Id toolId )
  {
    return loadEntitlements( toolId, null );
  }

  @Override
  public List<WsToolEntitlements> loadTicketEntitlements( Id toolId )
  {
    return loadEntitlements( toolId, WsToolEntitlements.UsageType.TICKET );
  }

  @Override
  public List<WsToolEntitlements> loadPluginToolEntitlements( Id pluginId )
  {
    // Reads the same table and rows as loadToolEntitlements, keyed by the given id.
    return loadEntitlements( pluginId, null );
  }

  /** @param usage TICKET or SSL keeps the entitlements of that usage and of BOTH; null keeps all */
  private List<WsToolEntitlements> loadEntitlements( Id toolId, WsToolEntitlements.UsageType usage )
  {
    List<WsToolEntitlements> list = new ArrayList<WsToolEntitlements>();
    JdbcQueryHelper query = new JdbcQueryHelper( "select entitlement, usage from ws_tool_entitlement where tool_pk1 = ? order by entitlement" );
    try
    {
      query.setId( 1, toolId );
      while ( query.next() )
      {
        // Filtering happens here rather than in SQL: with rows A TICKET, B SSL and C BOTH, a
        // TICKET request returns A and C, and a null request returns all three in entitlement
        // order.
        WsToolEntitlements.UsageType u = WsToolEntitlements.UsageType.valueOf( query.getString( 2 ) );
        if ( usage == null || u == usage || u == WsToolEntitlements.UsageType.BOTH )
        {
          list.add( new WsToolEntitlements( toolId, query.getString( 1 ), u ) );
        }
      }
    }
    finally
    {
      query.close();
    }
    return list;
  }

  // ---- settings ----

  @Override
  public void setSessionSecret( String secret )
  {
    // Each setting is written straight to the system registry under its key constant; nothing is
    // kept in this object.
    SystemRegistryUtil.setString( SESSION_SECRET_KEY, secret );
  }

  @Override
  public void setAllowUnknownClients( boolean allow )
  {
    SystemRegistryUtil.setBoolean( ALLOW_UNKNOWN_CLIENTS_KEY, allow );
  }

  @Override
  public void setToolRegistrationPassword( String password )
  {
    SystemRegistryUtil.setString( TOOL_REGISTRATION_PASSWORD_KEY, password );
  }

  @Override
  public void setExposeToolConsumerProfile( boolean expose )
  {
    SystemRegistryUtil.setBoolean( EXPOSE_TOOL_CONSUMER_PROFILE_KEY, expose );
  }

  // ---- sessions ----

  @Override
  public void saveSession( WsSession session )
  {
    // Deleting first makes saving an existing session id replace that session instead of adding a
    // second row.
    deleteSession( session.getSessionId() );
    JdbcQueryHelper insert = new JdbcQueryHelper( "insert into ws_session (" + SESSION_COLUMNS + ") values (?, ?, ?, ?, ?, ?)" );
    insert.setString( 1, session.getSessionId() );
    if ( session.getClientId() == null )
    {
      // A session without a client stores SQL NULL in client_pk1.
      insert.setNull( 2, java.sql.Types.BIGINT );
    }
    else
    {
      insert.setLong( 2, session.getClientId().longValue() );
    }
    insert.setId( 3, session.getUserId() );
    insert.setString( 4, session.getLoginType() );
    insert.setLong( 5, session.getLoginTime() );
    insert.setLong( 6, session.getExpiresTime() );
    insert.executeUpdate();
  }

  @Override
  public void deleteSession( String sessionId )
  {
    JdbcQueryHelper delete = new JdbcQueryHelper( "delete from ws_session where session_id = ?" );
    delete.setString( 1, sessionId );
    delete.executeUpdate();
  }

  @Override
  public WsSession loadSession( String sessionId ) throws PersistenceException
  {
    // Returns null when no session has that id.
    List<WsSession> list = loadSessions( "select " + SESSION_COLUMNS + " from ws_session where session_id = ?", sessionId );
    return list.isEmpty() ? null : list.get( 0 );
  }

  @Override
  public List<WsSession> loadAllSessions()
  {
    // Oldest login first.
    return loadSessions( "select " + SESSION_COLUMNS + " from ws_session order by login_time" );
  }

  private List<WsSession> loadSessions( String sql, Object... params )
  {
    List<WsSession> list = new ArrayList<WsSession>();
    JdbcQueryHelper query = new JdbcQueryHelper( sql );
    try
    {
      bind( query, params );
      while ( query.next() )
      {
        WsSession session = new WsSession();
        session.setSessionId( query.getString( 1 ) );
        session.setClientId( query.getInt( 2 ) );
        session.setUserId( query.getId( 3, User.DATA_TYPE ) );
        session.setLoginType( query.getString( 4 ) );
        session.setLoginTime( query.getLong( 5 ) );
        session.setExpiresTime( query.getLong( 6 ) );
        list.add( session );
      }
    }
    finally
    {
      query.close();
    }
    return list;
  }

  // ---- one-time passwords and inbound tickets ----

  @Override
  public String generateOnetimePassword()
  {
    // The password is a random UUID stored with an expiry one hour ahead (60 × 60 × 1000 =
    // 3,600,000 ms).
    String password = UuidFactory.createUuid();
    saveOnetimePassword( password );
    return password;
  }

  private void saveOnetimePassword( String password )
  {
    JdbcQueryHelper insert = new JdbcQueryHelper( "insert into ws_onetime_password (password, expires_time) values (?, ?)" );
    insert.setString( 1, password );
    insert.setLong( 2, System.currentTimeMillis() + ONETIME_PASSWORD_LIFETIME );
    insert.executeUpdate();
  }

  /** A valid password is used up: it is removed as it is accepted. */
  @Override
  public boolean validOnetimePassword( String password )
  {
    // The check and the use are a single delete, so a password is accepted at most once; it still
    // counts at the exact millisecond of expiry because the test is >=, which matches
    // deleteExpiredOnetimePasswords removing only rows with expires_time < now.
    JdbcQueryHelper delete = new JdbcQueryHelper( "delete from ws_onetime_password where password = ? and expires_time >= ?" );
    delete.setString( 1, password );
    delete.setLong( 2, System.currentTimeMillis() );
    return delete.executeUpdate() > 0;
  }

  @Override
  public void deleteExpiredOnetimePasswords()
  {
    JdbcQueryHelper delete = new JdbcQueryHelper( "delete from ws_onetime_password where expires_time < ?" );
    delete.setLong( 1, System.currentTimeMillis() );
    delete.executeUpdate();
  }

  /**
   * Creates a one-time ticket for the current user, which a proxy tool sends back to open a web
   * service session as that user (see validateInboundTicket).
   */
  @Override
  public String generateInboundTicket()
  {
    // The ticket is bound to the user of the current context and lasts five minutes (5 × 60 × 1000
    // = 300,000 ms).
    String ticket = UuidFactory.createUuid();
    JdbcQueryHelper insert = new JdbcQueryHelper( "insert into ws_inbound_ticket (ticket, users_pk1, expires_time) values (?, ?, ?)" );
    insert.setString( 1, ticket );
    insert.setId( 2, ContextManagerFactory.getInstance().getContext().getUserId() );
    insert.setLong( 3, System.currentTimeMillis() + TICKET_LIFETIME );
    insert.executeUpdate();
    return ticket;
  }

  /**
   * @return a new ticket session of the user the ticket was made for, or null when the ticket is
   *         unknown, used or expired (a ticket is accepted once)
   */
  @Override
  public SessionVO validateInboundTicket( String ticket )
  {
    Id userId = null;
    long expires = 0;
    JdbcQueryHelper query = new JdbcQueryHelper( "select users_pk1, expires_time from ws_inbound_ticket where ticket = ?" );
    try
    {
      query.setString( 1, ticket );
      if ( !query.next() )
      {
        // An unknown or already used ticket has no row and gives null.
        return null;
      }
      userId = query.getId( 1, User.DATA_TYPE );
      expires = query.getLong( 2 );
    }
    finally
    {
      query.close();
    }
    // The row is deleted before the expiry check, so an expired ticket is cleaned up as well, and
    // no ticket can be tried a second time.
    JdbcQueryHelper delete = new JdbcQueryHelper( "delete from ws_inbound_ticket where ticket = ?" );
    delete.setString( 1, ticket );
    delete.executeUpdate();
    long now = System.currentTimeMillis();
    // Example: a ticket created at 1,000,000 ms expires at 1,300,000; checked at 1,250,000 it
    // yields a session running from 1,250,000 to 1,550,000, and checked at 1,300,001 it yields
    // null.
    if ( expires < now )
    {
      return null;
    }
    // The session is only returned, not stored here; it gets a fresh UUID as its id and login type
    // T.
    SessionVO session = new SessionVO();
    session.setSessionId( UuidFactory.createUuid() );
    session.setLoginType( "T" );
    session.setUserId( userId );
    session.setLoginTime( now );
    session.setExpiresTime( now + TICKET_LIFETIME );
    return session;
  }

  // ---- service files ----

  private File getServiceDirectory() throws FileSystemException
  {
    // Creates the folder on first use; FileSystemException is thrown only when it is missing and
    // cannot be made.
    File dir = FileSystemServiceFactory.getInstance().getWebServiceDirectoryRoot();
    if ( !dir.isDirectory() && !dir.mkdirs() )
    {
      throw new FileSystemException( "Cannot create the web service folder " + dir );
    }
    return dir;
  }

  private static WsServiceManager.WebserviceType typeOf( String fileName )
  {
    // The service extension is tested first, then the POJO one; any other name is typed UNKNOWN.
    if ( fileName.endsWith( WS_SERVICE_EXT ) )
    {
      return WsServiceManager.WebserviceType.SERVICE;
    }
    return fileName.endsWith( WS_POJO_EXT ) ? WsServiceManager.WebserviceType.POJO : WsServiceManager.WebserviceType.UNKNOWN;
  }

  private static String extensionOf( String fileName )
  {
    // Takes the text from the last dot, so archive.v2.aar gives .aar and a name without a dot
    // gives an empty string.
    int dot = fileName.lastIndexOf( '.' );
    return dot < 0 ? "" : fileName.substring( dot );
  }

  @Override
  public WsService replaceWebserviceFile( File aarFile, String fileName, String webservice ) throws FileSystemException
  {
    try
    {
      // The service must exist before any file is moved, so an unknown name leaves the folder
      // untouched.
      WsService service = getServiceByName( webservice );
      if ( service == null )
      {
        throw new FileSystemException( "No web service named " + webservice );
      }
      File dir = getServiceDirectory();
      File target = new File( dir, fileName );
      if ( target.exists() )
      {
        // A file already at the target name is moved aside to the prefix plus the service name
        // plus the new file's extension, overwriting any copy saved there before; if that move
        // fails, the new file is not moved in.
        File saved = new File( dir, WS_FILENAME_PREFIX + webservice + extensionOf( fileName ) );
        Files.move( target.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING );
      }
      Files.move( aarFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
      service.setFileName( fileName );
      service.setType( typeOf( fileName ) );
      // The service row is rewritten with the new file name and type, and the reloaded service is
      // returned.
      return updateService( service );
    }
    catch ( IOException | PersistenceException e )
    {
      // IO and persistence failures both surface as FileSystemException with the cause attached.
      throw new FileSystemException( "Cannot replace the file of web service " + webservice, e );
    }
  }

  @Override
  public void installWebserviceFile( File aarFile, String webservice ) throws FileSystemException
  {
    try
    {
      // The file keeps its own name in the folder and replaces any file of that name; the move
      // happens before the service lookup, so the file stays in place even if the database work
      // then fails.
      File target = new File( getServiceDirectory(), aarFile.getName() );
      Files.move( aarFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
      WsService service = getServiceByName( webservice );
      if ( service == null )
      {
        // A missing service is created with default settings and no file name; the updateService
        // call below fills in the file name and type.
        service = createService( new PerService( webservice ) );
      }
      service.setFileName( target.getName() );
      service.setType( typeOf( target.getName() ) );
      updateService( service );
    }
    catch ( IOException | PersistenceException e )
    {
      throw new FileSystemException( "Cannot install the file of web service " + webservice, e );
    }
  }

  @Override
  public boolean doesWebserviceFileExist( String fileName ) throws FileSystemException
  {
    // Goes through getServiceDirectory, so the check can create the web service folder.
    return new File( getServiceDirectory(), fileName ).exists();
  }

  /**
   * Removes the deployed file and the configuration of the service.
   * @param name the file name of the service
   * @param serviceName the name of the service
   */
  @Override
  public void deleteWebservice( String name, String serviceName ) throws FileSystemException
  {
    // A file that is already gone is not an error; the file is removed before the row, so when the
    // delete fails the configuration stays in place.
    File file = new File( getServiceDirectory(), name );
    if ( file.exists() && !file.delete() )
    {
      throw new FileSystemException( "Cannot delete " + file );
    }
    JdbcQueryHelper delete = new JdbcQueryHelper( "delete from ws_service where name = ?" );
    delete.setString( 1, serviceName );
    delete.executeUpdate();
  }

  private static void bind( JdbcQueryHelper query, Object... params )
  {
    // Binds parameters to positions 1 to n in argument order: an Id goes through setId, a Long
    // through setLong and anything else is cast to String, so getClientByName's two names become
    // string parameters 1 and 2.
    for ( int i = 0; i < params.length; i++ )
    {
      Object p = params[ i ];
      if ( p instanceof Id )
      {
        query.setId( i + 1, (Id) p );
      }
      else if ( p instanceof Long )
      {
        query.setLong( i + 1, (Long) p );
      }
      else
      {
        query.setString( i + 1, (String) p );
      }
    }
  }
}
