package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * The answer of a username and password check: the status, the key of the user it accepted, a
 * message for the user and the exception of a failed check, with the provider that answered.
 */
@PublicAPI
public class ValidationResult
{
  /**
   * Fixed at construction; a result always names the provider it was made for, or null.
   */
  private final AuthenticationProvider _authenticationProvider;
  /**
   * Starts as Continue, so a check that sets no status passes the login on to the next check.
   */
  private ValidationStatus _status = ValidationStatus.Continue;
  private String _userKey;
  private String _message;
  private Exception _exception;

  /**
   * A result with the status {@link ValidationStatus#Continue}.
   *
   * @param authenticationProvider the provider that answers, may be null for a check that belongs
   *          to none
   */
  public ValidationResult( AuthenticationProvider authenticationProvider )
  {
    _authenticationProvider = authenticationProvider;
  }

  public AuthenticationProvider getAuthenticationProvider()
  {
    return _authenticationProvider;
  }

  public ValidationStatus getStatus()
  {
    return _status;
  }

  public void setStatus( ValidationStatus status )
  {
    _status = status;
  }

  /**
   * @return the key (user name) of the user the credentials belong to, set on success
   */
  public String getUserKey()
  {
    return _userKey;
  }

  public void setUserKey( String userKey )
  {
    _userKey = userKey;
  }

  /**
   * @return a message to show the user, may be null
   */
  public String getMessage()
  {
    return _message;
  }

  public void setMessage( String message )
  {
    _message = message;
  }

  /**
   * @return the exception of a failed check, may be null
   */
  public Exception getException()
  {
    return _exception;
  }

  public void setException( Exception exception )
  {
    _exception = exception;
  }
}
