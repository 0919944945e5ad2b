package blackboard.platform.ws;

import blackboard.persist.Id;

/**
 * Persistent data of a web service session: the session id, the client and user logged in and
 * the session's lifetime. Times are in milliseconds since the epoch.
 */
public class WsSession
{
  private String _sessionId;
  /**
   * Stored in ws_session.client_pk1. A null value is written as SQL NULL.
   */
  private Integer _clientId;
  private Id _userId;
  private String _loginType;
  private long _loginTime;
  /**
   * Ticket sessions expire TICKET_LIFETIME (300,000 ms) after the ticket is accepted.
   */
  private long _expiresTime;

  public WsSession()
  {
  }

  /**
   * Takes the data of a session value object; the client is given separately.
   */
  public WsSession(SessionVO vo, Integer clientId)
  {
    // Every field except the client comes from vo, so vo must not be null.
    _sessionId = vo.getSessionId();
    _clientId = clientId;
    _userId = vo.getUserId();
    _loginType = vo.getLoginType();
    _loginTime = vo.getLoginTime();
    _expiresTime = vo.getExpiresTime();
  }

  public String getSessionId()
  {
    return _sessionId;
  }

  public void setSessionId(String sessionId)
  {
    _sessionId = sessionId;
  }

  /**
   * @return numeric id of the client ({@link WsClient#getIntId()})
   */
  public Integer getClientId()
  {
    return _clientId;
  }

  public void setClientId(Integer clientId)
  {
    _clientId = clientId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public String getLoginType()
  {
    return _loginType;
  }

  public void setLoginType(String loginType)
  {
    _loginType = loginType;
  }

  public long getLoginTime()
  {
    return _loginTime;
  }

  public void setLoginTime(long loginTime)
  {
    _loginTime = loginTime;
  }

  public long getExpiresTime()
  {
    return _expiresTime;
  }

  public void setExpiresTime(long expiresTime)
  {
    _expiresTime = expiresTime;
  }
}
