package blackboard.platform.security.authentication;

/**
 * Thrown when a signed file URL fails verification: it is unsigned, expired, malformed or its
 * hash does not match. Expired URLs may be flagged so the failure is not logged as an error.
 */
public class FileUrlSignatureSecurityException extends BbSecurityException
{
  private static final long serialVersionUID = 1L;

  /**
   * True only when the three-argument constructor was given true.
   */
  private final boolean _expired;
  /**
   * False only when the three-argument constructor was given false. Every other constructor logs.
   */
  private final boolean _needsLogging;

  public FileUrlSignatureSecurityException(String message)
  {
    // A plain failure counts as not expired and is logged.
    this(message, false, true);
  }

  public FileUrlSignatureSecurityException(Throwable cause)
  {
    // A wrapped cause gets the same defaults as a message-only failure.
    super(cause);
    _expired = false;
    _needsLogging = true;
  }

  /**
   * @param message description of the failure
   * @param expired true when the failure is an expired signature
   * @param needsLogging false when the failure should not be logged (silent expiry)
   */
  public FileUrlSignatureSecurityException(String message, boolean expired, boolean needsLogging)
  {
    super(message);
    _expired = expired;
    _needsLogging = needsLogging;
  }

  /**
   * @return true when the signature had expired
   */
  public boolean isExpired()
  {
    return _expired;
  }

  /**
   * @return true when the failure should be logged and reported as a security event
   */
  public boolean needsLogging()
  {
    return _needsLogging;
  }
}
