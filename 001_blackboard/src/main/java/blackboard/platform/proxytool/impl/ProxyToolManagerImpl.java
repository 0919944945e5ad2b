/*
 * Reads and writes proxy tool rows with JdbcQueryHelper and maps them to ProxyTool and ProxyLink
 * objects. Both tool lookups go through loadTool, which binds one id and maps the first row by the
 * column positions fixed in TOOL_COLUMNS, and getState builds on loadToolById. saveTool chooses
 * insert or update from whether the tool already has a set id, and on insert writes the generated
 * key back into the tool. Links are only read here, one at a time by tool, type and optional
 * content handler.
 */
package blackboard.platform.proxytool.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.CorePlatformService;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.proxytool.ProxyToolManager;
import blackboard.platform.proxytool.dao.ProxyLink;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.ws.WsClient;

/**
 * Keeps the proxy tools in the proxy_tools table and the links they register in proxy_links.
 * Registered as a platform service (ProxyToolManagerFactory looks it up).
 */
public class ProxyToolManagerImpl implements ProxyToolManager, CorePlatformService
{
  /** State of a tool that is registered, active and available. */
  public static final String STATE_AVAILABLE = "available";
  /** State of an active tool that the administrator made unavailable. */
  public static final String STATE_UNAVAILABLE = "unavailable";
  /** State of a tool that is not active. */
  public static final String STATE_INACTIVE = "inactive";
  /** State of a tool id that has no tool. */
  public static final String STATE_DOES_NOT_EXIST = "doesnotexists";

  /**
   * The order of these columns fixes positions 1 to 13 read in loadTool, so adding or moving a
   * column means changing both places.
   */
  private static final String TOOL_COLUMNS = "pk1, ws_client_pk1, active_ind, available_ind, pending_events_ind, baseurl, "
                                             + "ssl_baseurl, server_to_server_baseurl, our_guid, bundle, digest_algorithm, "
                                             + "lti_version, outbound_message_security";

  @Override
  public Class<?> getServiceInterface()
  {
    return ProxyToolManager.class;
  }

  @Override
  public ProxyTool loadToolById( Id proxyToolId )
  {
    return loadTool( "select " + TOOL_COLUMNS + " from proxy_tools where pk1 = ?", proxyToolId );
  }

  @Override
  public ProxyTool loadToolByWsClientId( Id wsClientId )
  {
    // Ordering by pk1 makes the result the lowest-keyed tool when several rows share one web
    // service client.
    return loadTool( "select " + TOOL_COLUMNS + " from proxy_tools where ws_client_pk1 = ? order by pk1", wsClientId );
  }

  private ProxyTool loadTool( String sql, Id id )
  {
    JdbcQueryHelper query = new JdbcQueryHelper( sql );
    try
    {
      query.setId( 1, id );
      // No matching row gives null rather than an exception, and getState turns that null into
      // STATE_DOES_NOT_EXIST.
      if ( !query.next() )
      {
        return null;
      }
      ProxyTool tool = new ProxyTool();
      tool.setId( query.getId( 1, ProxyTool.DATA_TYPE ) );
      tool.setWsClientId( query.getId( 2, WsClient.DATA_TYPE ) );
      // A null flag column reads as false, so a row with no stored flags counts as inactive and
      // unavailable.
      tool.setActiveInd( query.getYesNo( 3, false ) );
      tool.setAvailableInd( query.getYesNo( 4, false ) );
      tool.setPendingEventsInd( query.getYesNo( 5, false ) );
      tool.setBaseurl( query.getString( 6 ) );
      tool.setSslBaseurl( query.getString( 7 ) );
      tool.setServerToServerBaseurl( query.getString( 8 ) );
      tool.setOurGuid( query.getString( 9 ) );
      tool.setBundle( query.getString( 10 ) );
      tool.setDigestAlgorithm( query.getString( 11 ) );
      tool.setLtiVersion( query.getString( 12 ) );
      tool.setOutboundMessageSecurity( query.getString( 13 ) );
      return tool;
    }
    finally
    {
      query.close();
    }
  }

  @Override
  public ProxyLink loadLinkByType( Id proxyToolId, String linkType, Id contentHandlerId )
  {
    // A null id and an id that is not set both select the link with no content handler; only a set
    // id filters by that handler, which is why the third parameter is bound only in that case.
    boolean forHandler = contentHandlerId != null && contentHandlerId.isSet();
    String sql = "select pk1, url, submit_method, target_location, return_type, content_handlers_pk1 from proxy_links "
                 + "where proxy_tools_pk1 = ? and link_type = ? and "
                 + ( forHandler ? "content_handlers_pk1 = ?" : "content_handlers_pk1 is null" ) + " order by pk1";
    JdbcQueryHelper query = new JdbcQueryHelper( sql );
    try
    {
      query.setId( 1, proxyToolId );
      query.setString( 2, linkType );
      if ( forHandler )
      {
        query.setId( 3, contentHandlerId );
      }
      // When several links match, the one with the lowest pk1 is returned; none gives null.
      if ( !query.next() )
      {
        return null;
      }
      ProxyLink link = new ProxyLink();
      link.setId( query.getId( 1, ProxyLink.DATA_TYPE ) );
      link.setProxyToolId( proxyToolId );
      link.setLinkType( linkType );
      link.setUrl( query.getString( 2 ) );
      String method = query.getString( 3 );
      // A null method keeps ProxyLink's POST default; any other text must be exactly GET or POST,
      // or valueOf throws IllegalArgumentException.
      if ( method != null )
      {
        link.setSubmitMethod( ProxyLink.SubmitMethodType.valueOf( method ) );
      }
      link.setTargetLocation( query.getString( 4 ) );
      link.setReturnType( query.getString( 5 ) );
      link.setContentHandlerId( query.getId( 6, ContentHandler.DATA_TYPE ) );
      return link;
    }
    finally
    {
      query.close();
    }
  }

  @Override
  public void saveTool( ProxyTool tool )
  {
    // A null id, or one that is not set, marks a tool that has no row yet.
    boolean isNew = tool.getId() == null || !tool.getId().isSet();
    String sql = isNew
                 ? "insert into proxy_tools (ws_client_pk1, active_ind, available_ind, pending_events_ind, baseurl, ssl_baseurl, "
                   + "server_to_server_baseurl, our_guid, bundle, digest_algorithm, lti_version, outbound_message_security) "
                   + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                 : "update proxy_tools set ws_client_pk1 = ?, active_ind = ?, available_ind = ?, pending_events_ind = ?, "
                   + "baseurl = ?, ssl_baseurl = ?, server_to_server_baseurl = ?, our_guid = ?, bundle = ?, "
                   + "digest_algorithm = ?, lti_version = ?, outbound_message_security = ? where pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper( sql, isNew );
    query.setId( 1, tool.getWsClientId() );
    query.setYesNo( 2, tool.getActiveInd() );
    query.setYesNo( 3, tool.getAvailableInd() );
    query.setYesNo( 4, tool.getPendingEventsInd() );
    query.setString( 5, tool.getBaseurl() );
    query.setString( 6, tool.getSslBaseurl() );
    query.setString( 7, tool.getServerToServerBaseurl() );
    query.setString( 8, tool.getOurGuid() );
    query.setString( 9, tool.getBundle() );
    query.setString( 10, tool.getDigestAlgorithm() );
    query.setString( 11, tool.getLtiVersion() );
    query.setString( 12, tool.getOutboundMessageSecurity() );
    // Only the update statement has the where clause, so the thirteenth parameter exists and is
    // bound only then.
    if ( !isNew )
    {
      query.setId( 13, tool.getId() );
    }
    query.executeUpdate();
    if ( isNew )
    {
      // Storing the generated key means a second saveTool call with the same object updates its
      // row instead of inserting another.
      tool.setId( query.getGeneratedKey( ProxyTool.DATA_TYPE ) );
    }
  }

  @Override
  public String getState( Id proxyToolId )
  {
    ProxyTool tool = loadToolById( proxyToolId );
    if ( tool == null )
    {
      return STATE_DOES_NOT_EXIST;
    }
    // Activity is checked before availability: active false gives STATE_INACTIVE whatever
    // available_ind holds, while active true with available false gives STATE_UNAVAILABLE.
    if ( !tool.getActiveInd() )
    {
      return STATE_INACTIVE;
    }
    return tool.getAvailableInd() ? STATE_AVAILABLE : STATE_UNAVAILABLE;
  }
}
