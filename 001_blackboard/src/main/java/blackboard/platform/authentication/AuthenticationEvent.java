package blackboard.platform.authentication;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.session.BbSession;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Something that happened to a login: a login, a failed attempt, a logout, an expired session, an
 * error. The request details (server, client address, browser) are read when the event is made,
 * because the request may be gone by the time a listener or the log handles the event.
 */
@PublicAPI
public class AuthenticationEvent
{
  private final EventType _eventType;
  private final Date _date;
  private final String _username;
  private final String _message;
  private final Id _authenticationProviderId;
  private final BbSession _session;
  private final HttpServletRequest _request;
  private final String _destServer;
  private final String _originIp;
  private final String _userAgent;
  private final String _appserverId;

  /**
   * An event without a request, for example a session that expired in a background task.
   */
  public AuthenticationEvent( EventType eventType, Date date, String username, String message,
                              Id authenticationProviderId, BbSession session )
  {
    // Without a request, the server, client address and user agent are all null.
    this( eventType, date, username, message, authenticationProviderId, session, null );
  }

  /**
   * @param eventType what happened
   * @param date when it happened
   * @param username the user name given or logged in
   * @param message a text for the log, may be null
   * @param authenticationProviderId the provider involved, may be null
   * @param session the session involved, may be null
   * @param request the request the event happened in, may be null
   */
  public AuthenticationEvent( EventType eventType, Date date, String username, String message,
                              Id authenticationProviderId, BbSession session, HttpServletRequest request )
  {
    _eventType = eventType;
    // A null date stands for the moment of creation, so getDate() never returns null.
    _date = date == null ? new Date() : date;
    _username = username;
    _message = message;
    _authenticationProviderId = authenticationProviderId;
    _session = session;
    _request = request;
    // The three values are read once here; the getters never go back to the request.
    if ( request != null )
    {
      _destServer = request.getServerName();
      _originIp = request.getRemoteAddr();
      // The header is null when the client sends none, so the user agent can be null even with a
      // request.
      _userAgent = request.getHeader( "User-Agent" );
    }
    else
    {
      _destServer = null;
      _originIp = null;
      _userAgent = null;
    }
    // Runs for every event, including those made without a request. It may fall back to a local
    // host name lookup.
    _appserverId = lookupAppserverId();
  }

  private static String lookupAppserverId()
  {
    String host = null;
    try
    {
      host = ConfigurationServiceFactory.getInstance().getBbProperty( BbConfig.APPSERVER_FULLHOSTNAME );
    }
    catch ( RuntimeException e )
    {
      // No configuration service (for example in a stand-alone tool): fall back to the host name.
    }
    // A blank configured name counts as unset, the same as null.
    if ( host == null || host.trim().length() == 0 )
    {
      try
      {
        host = InetAddress.getLocalHost().getHostName();
      }
      catch ( UnknownHostException e )
      {
        // Last resort, so the app server id is never null.
        host = "localhost";
      }
    }
    return host;
  }

  public EventType getEventType()
  {
    return _eventType;
  }

  public Date getDate()
  {
    return _date;
  }

  public String getUsername()
  {
    return _username;
  }

  public String getMessage()
  {
    return _message;
  }

  public Id getAuthenticationProviderId()
  {
    return _authenticationProviderId;
  }

  public BbSession getSession()
  {
    return _session;
  }

  /**
   * @return the request the event happened in, or null
   */
  public HttpServletRequest getRequest()
  {
    return _request;
  }

  /**
   * @return the server name the request was sent to, or null without a request
   */
  public String getDestServer()
  {
    return _destServer;
  }

  /**
   * @return the client's address, or null without a request
   */
  public String getOriginIp()
  {
    return _originIp;
  }

  /**
   * @return the client's User-Agent header, or null
   */
  public String getUserAgent()
  {
    return _userAgent;
  }

  /**
   * @return the application server that handled the event (its configured host name)
   */
  public String getAppserverId()
  {
    return _appserverId;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( _eventType ).append( " user=" ).append( _username );
    if ( _authenticationProviderId != null )
    {
      sb.append( " provider=" ).append( _authenticationProviderId.toExternalString() );
    }
    if ( _session != null )
    {
      // Only the presence of a session is written, nothing from the session itself.
      sb.append( " session=present" );
    }
    if ( _originIp != null )
    {
      sb.append( " ip=" ).append( _originIp );
    }
    if ( _message != null )
    {
      sb.append( " : " ).append( _message );
    }
    return sb.toString();
  }
}
