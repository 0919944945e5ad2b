package blackboard.platform.security.authentication;

/**
 * Thrown when a user's credentials cannot be verified or stored.
 */
public class BbAuthenticationFailedException extends BbSecurityException
{
  /**
   * Keep this value fixed so that serialized instances stay readable between builds.
   */
  private static final long serialVersionUID = 1L;

  public BbAuthenticationFailedException(String message)
  {
    super(message);
  }

  public BbAuthenticationFailedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
