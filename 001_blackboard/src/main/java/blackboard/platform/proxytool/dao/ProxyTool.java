package blackboard.platform.proxytool.dao;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A registered proxy tool: a remote tool server that the platform talks to through the links it
 * registers, authenticated as a web service client.
 */
public class ProxyTool extends AbstractIdentifiable
{
  /**
   * Type of tool ids; ProxyToolManagerImpl reads pk1 with it and gives a newly inserted tool its
   * generated key with it.
   */
  public static final DataType DATA_TYPE = new DataType(ProxyTool.class);

  /**
   * When several tools share a client, loadToolByWsClientId returns the one with the lowest pk1.
   */
  private Id _wsClientId;
  /**
   * The three indicators are yes/no columns; a null column loads as false.
   */
  private boolean _activeInd;
  private boolean _availableInd;
  /**
   * DeferredEventDAO sets and clears this and saves the tool only when the value changes.
   */
  private boolean _pendingEventsInd;
  private String _baseurl;
  private String _sslBaseurl;
  private String _serverToServerBaseurl;
  private String _ourGuid;
  private String _bundle;
  private String _digestAlgorithm;
  private String _ltiVersion;
  private String _outboundMessageSecurity;

  /**
   * @return the web service client the tool authenticates as
   */
  public Id getWsClientId()
  {
    return _wsClientId;
  }

  public void setWsClientId(Id wsClientId)
  {
    _wsClientId = wsClientId;
  }

  /**
   * @return true when the tool is switched on by the administrator
   */
  public boolean getActiveInd()
  {
    // getState checks this before availability, so an inactive tool reports "inactive" whatever
    // available_ind holds.
    return _activeInd;
  }

  public void setActiveInd(boolean activeInd)
  {
    _activeInd = activeInd;
  }

  /**
   * @return true when the tool's server is reachable
   */
  public boolean getAvailableInd()
  {
    return _availableInd;
  }

  public void setAvailableInd(boolean availableInd)
  {
    _availableInd = availableInd;
  }

  /**
   * @return true when deferred events wait to be sent to the tool
   */
  public boolean getPendingEventsInd()
  {
    return _pendingEventsInd;
  }

  public void setPendingEventsInd(boolean pendingEventsInd)
  {
    _pendingEventsInd = pendingEventsInd;
  }

  public String getBaseurl()
  {
    return _baseurl;
  }

  public void setBaseurl(String baseurl)
  {
    _baseurl = baseurl;
  }

  public String getSslBaseurl()
  {
    return _sslBaseurl;
  }

  public void setSslBaseurl(String sslBaseurl)
  {
    _sslBaseurl = sslBaseurl;
  }

  /**
   * @return base URL for calls from this server to the tool server, when it differs from the
   *         browser-facing one
   */
  public String getServerToServerBaseurl()
  {
    return _serverToServerBaseurl;
  }

  public void setServerToServerBaseurl(String url)
  {
    _serverToServerBaseurl = url;
  }

  /**
   * @return the id this installation is known by at the tool
   */
  public String getOurGuid()
  {
    return _ourGuid;
  }

  public void setOurGuid(String ourGuid)
  {
    _ourGuid = ourGuid;
  }

  /**
   * @return path, relative to the base URL, of the tool's resource bundle
   */
  public String getBundle()
  {
    return _bundle;
  }

  public void setBundle(String bundle)
  {
    _bundle = bundle;
  }

  public String getDigestAlgorithm()
  {
    return _digestAlgorithm;
  }

  public void setDigestAlgorithm(String digestAlgorithm)
  {
    // BasicHashSecurityProfile uses SHA-1 when the algorithm reaching it through
    // MACSecurityProfileArgs is null or empty.
    _digestAlgorithm = digestAlgorithm;
  }

  /**
   * @return the LTI version the tool speaks, or null for the legacy protocol
   */
  public String getLtiVersion()
  {
    return _ltiVersion;
  }

  public void setLtiVersion(String ltiVersion)
  {
    _ltiVersion = ltiVersion;
  }

  /**
   * @return the security scheme outgoing messages are signed with
   */
  public String getOutboundMessageSecurity()
  {
    return _outboundMessageSecurity;
  }

  public void setOutboundMessageSecurity(String scheme)
  {
    // A scheme name as matched by SecurityProfile.supportsSecurityScheme, e.g.
    // "lti_basic_hash_message_security" or "lti_oauth_hash_message_security".
    _outboundMessageSecurity = scheme;
  }
}
