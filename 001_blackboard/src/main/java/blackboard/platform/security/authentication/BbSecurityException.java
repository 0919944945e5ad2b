package blackboard.platform.security.authentication;

import javax.servlet.http.HttpServletRequest;

/**
 * Thrown when the current user is not allowed to do what was asked, or when a security check
 * (signature, token, authentication) fails.
 */
public class BbSecurityException extends Exception
{
  private static final long serialVersionUID = 1L;

  /** Request during which the failure happened; not serialized. */
  private final transient HttpServletRequest _request;

  /**
   * The request is always null here; only the (message, request) constructor records one.
   */
  public BbSecurityException()
  {
    super();
    _request = null;
  }

  public BbSecurityException(String message)
  {
    super(message);
    _request = null;
  }

  public BbSecurityException(Throwable cause)
  {
    super(cause);
    _request = null;
  }

  public BbSecurityException(String message, Throwable cause)
  {
    super(message, cause);
    _request = null;
  }

  /**
   * @param message the (localized) description of the failure
   * @param request the request during which the check failed
   */
  public BbSecurityException(String message, HttpServletRequest request)
  {
    super(message);
    _request = request;
  }

  /**
   * @return the request during which the check failed, or null when not known
   */
  public HttpServletRequest getRequest()
  {
    return _request;
  }
}
