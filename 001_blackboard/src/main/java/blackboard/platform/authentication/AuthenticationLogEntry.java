/*
 * Holds one authentication log record as mutable fields that the annotation mapping binds to
 * columns of the log table. Callers fill it through the setters and pass it to
 * AuthenticationLogManager.save, and the manager's loads and searches return it filled. Only
 * setUsername changes what it is given.
 */
package blackboard.platform.authentication;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A row of the authentication log (table auth_provider_log): one authentication event with the
 * provider involved, the user name, where the request came from and which server handled it.
 */
@Table("auth_provider_log")
public class AuthenticationLogEntry extends AbstractIdentifiable
{
  /**
   * Type token of this class, for any persistence call that asks for the entry's data type.
   */
  public static final DataType DATA_TYPE = new DataType( AuthenticationLogEntry.class );

  /**
   * References a provider row; a null id marks an entry without a provider, which the manager's
   * queries and counts treat as a group of its own.
   */
  @Column("auth_provider_pk1")
  @RefersTo(AuthenticationProvider.class)
  private Id _authProviderId;

  @Column("log_date")
  private Calendar _logDate;

  /**
   * The kind of event; the per-provider counts and the sub-type searches group entries by it.
   */
  @Column("event_type")
  private EventType _eventType;

  @Column(value = "username", multiByte = true)
  private String _username;

  @Column(value = "log_message", multiByte = true)
  private String _logMessage;

  @Column("ip_address")
  private String _ipAddress;

  @Column(value = "user_agent", multiByte = true)
  private String _userAgent;

  @Column("destination_server")
  private String _destinationServer;

  @Column("appserver_id")
  private String _appserverId;

  /**
   * @return the provider involved, or null
   */
  public Id getAuthProviderId()
  {
    return _authProviderId;
  }

  public void setAuthProviderId( Id authProviderId )
  {
    _authProviderId = authProviderId;
  }

  public Calendar getLogDate()
  {
    return _logDate;
  }

  public void setLogDate( Calendar logDate )
  {
    _logDate = logDate;
  }

  public EventType getEventType()
  {
    return _eventType;
  }

  public void setEventType( EventType eventType )
  {
    _eventType = eventType;
  }

  /**
   * @return the user name, stored in lower case so that searches ignore case
   */
  public String getUsername()
  {
    return _username;
  }

  public void setUsername( String username )
  {
    // Lower-cases with the default locale, so "JSmith" is stored as "jsmith" and a later search
    // for "JSMITH" matches once lower-cased too. Null is kept as null rather than throwing.
    _username = username == null ? null : username.toLowerCase();
  }

  public String getLogMessage()
  {
    return _logMessage;
  }

  public void setLogMessage( String logMessage )
  {
    _logMessage = logMessage;
  }

  public String getIpAddress()
  {
    return _ipAddress;
  }

  public void setIpAddress( String ipAddress )
  {
    _ipAddress = ipAddress;
  }

  public String getUserAgent()
  {
    return _userAgent;
  }

  public void setUserAgent( String userAgent )
  {
    _userAgent = userAgent;
  }

  public String getDestinationServer()
  {
    return _destinationServer;
  }

  public void setDestinationServer( String destinationServer )
  {
    _destinationServer = destinationServer;
  }

  public String getAppserverId()
  {
    return _appserverId;
  }

  public void setAppserverId( String appserverId )
  {
    _appserverId = appserverId;
  }
}
