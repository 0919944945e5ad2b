package blackboard.platform.ws;

import blackboard.persist.Id;

import java.io.Serializable;

/**
 * A web service session as it is passed between calls: who is logged in, how, and until when.
 * Times are in milliseconds since the epoch.
 */
public class SessionVO implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String _sessionId;
  private String _loginType;
  private String _clientVendorId;
  private String _clientProgramId;
  private Id _userId;
  private String _password;
  /**
   * Both times are 0 until set, so a new session counts as expired.
   */
  private long _loginTime;
  private long _expiresTime;

  public String getSessionId()
  {
    return _sessionId;
  }

  public void setSessionId(String sessionId)
  {
    _sessionId = sessionId;
  }

  /**
   * @return how the session logged in, e.g. "T" for a tool with its shared secret
   */
  public String getLoginType()
  {
    return _loginType;
  }

  public void setLoginType(String loginType)
  {
    _loginType = loginType;
  }

  public String getClientVendorId()
  {
    return _clientVendorId;
  }

  public void setClientVendorId(String clientVendorId)
  {
    _clientVendorId = clientVendorId;
  }

  public String getClientProgramId()
  {
    return _clientProgramId;
  }

  public void setClientProgramId(String clientProgramId)
  {
    _clientProgramId = clientProgramId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public String getPassword()
  {
    return _password;
  }

  public void setPassword(String password)
  {
    _password = password;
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

  /**
   * Lets the session live the given number of seconds from now, unless it already lives longer.
   */
  public void extendLifetime(int seconds)
  {
    // Never shortens: for 600 seconds with the expiry an hour away, the expiry stays. 1000L keeps
    // large counts from overflowing int, e.g. 3,000,000 seconds.
    _expiresTime = Math.max(_expiresTime, System.currentTimeMillis() + seconds * 1000L);
  }

  /**
   * @return true when the session's lifetime is over
   */
  public boolean isExpired()
  {
    // At exactly the expiry time the session still counts as live.
    return System.currentTimeMillis() > _expiresTime;
  }
}
