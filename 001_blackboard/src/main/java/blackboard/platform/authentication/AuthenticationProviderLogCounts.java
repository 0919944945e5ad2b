package blackboard.platform.authentication;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * The number of authentication log entries of one provider (or of the entries without a provider)
 * per kind of event, since the counts were last cleared (table auth_provider_log_counts).
 */
@Table("auth_provider_log_counts")
public class AuthenticationProviderLogCounts extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( AuthenticationProviderLogCounts.class );

  @Column("auth_provider_pk1")
  @RefersTo(AuthenticationProvider.class)
  private Id _authProviderId;

  /**
   * Every count starts at 0 on a new object and covers only entries logged after getLastClear, or
   * all entries when that is null.
   */
  @Column("login_count")
  private int _loginCount;

  /**
   * Failed logins are split by whether the user name or the password failed; add both counts for
   * the total, e.g. 3 and 5 give 8.
   */
  @Column("failed_username_count")
  private int _failedLoginCountUsername;

  @Column("failed_password_count")
  private int _failedLoginCountPassword;

  @Column("logout_count")
  private int _logoutCount;

  @Column("expire_count")
  private int _expireCount;

  @Column("error_count")
  private int _errorCount;

  @Column("info_count")
  private int _infoCount;

  @Column("login_created_count")
  private int _loginCreatedCount;

  /**
   * lastClear and lastEntry bound the counted span: entries after lastClear, counted up to
   * lastEntry. A null lastEntry means the counts were never brought up to date.
   */
  @Column("last_entry")
  private Calendar _lastEntry;

  @Column("last_clear")
  private Calendar _lastClear;

  /**
   * @return the provider counted, or null for the entries without a provider
   */
  public Id getAuthProviderId()
  {
    return _authProviderId;
  }

  public void setAuthProviderId( Id authProviderId )
  {
    _authProviderId = authProviderId;
  }

  /** @return logins, legacy logins included */
  public int getLoginCount()
  {
    return _loginCount;
  }

  public void setLoginCount( int loginCount )
  {
    _loginCount = loginCount;
  }

  public int getFailedLoginCountUsername()
  {
    return _failedLoginCountUsername;
  }

  public void setFailedLoginCountUsername( int failedLoginCountUsername )
  {
    _failedLoginCountUsername = failedLoginCountUsername;
  }

  public int getFailedLoginCountPassword()
  {
    return _failedLoginCountPassword;
  }

  public void setFailedLoginCountPassword( int failedLoginCountPassword )
  {
    _failedLoginCountPassword = failedLoginCountPassword;
  }

  /** @return logouts, legacy logouts included */
  public int getLogoutCount()
  {
    return _logoutCount;
  }

  public void setLogoutCount( int logoutCount )
  {
    _logoutCount = logoutCount;
  }

  /** @return expired sessions, legacy ones included */
  public int getExpireCount()
  {
    return _expireCount;
  }

  public void setExpireCount( int expireCount )
  {
    _expireCount = expireCount;
  }

  public int getErrorCount()
  {
    return _errorCount;
  }

  public void setErrorCount( int errorCount )
  {
    _errorCount = errorCount;
  }

  public int getInfoCount()
  {
    return _infoCount;
  }

  public void setInfoCount( int infoCount )
  {
    _infoCount = infoCount;
  }

  public int getLoginCreatedCount()
  {
    return _loginCreatedCount;
  }

  public void setLoginCreatedCount( int loginCreatedCount )
  {
    _loginCreatedCount = loginCreatedCount;
  }

  /**
   * @return when the counts were last brought up to date, or null
   */
  public Calendar getLastEntry()
  {
    return _lastEntry;
  }

  public void setLastEntry( Calendar lastEntry )
  {
    _lastEntry = lastEntry;
  }

  /**
   * @return when the counts were last cleared; only later entries are counted. Null when never
   */
  public Calendar getLastClear()
  {
    return _lastClear;
  }

  public void setLastClear( Calendar lastClear )
  {
    _lastClear = lastClear;
  }
}
