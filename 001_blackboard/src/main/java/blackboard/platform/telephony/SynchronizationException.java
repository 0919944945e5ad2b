package blackboard.platform.telephony;

/**
 * A synchronization with Connect failed; the error key tells why.
 */
public class SynchronizationException extends Exception
{
  private static final long serialVersionUID = 1L;

  /** Why a synchronization failed. */
  public enum ErrorKey
  {
    /** Connect refused the institution's user name and password. */
    InvalidCredentials,
    /** Any other failure (connection, response). */
    Other
  }

  private final ErrorKey _errorKey;

  public SynchronizationException( ErrorKey errorKey )
  {
    // Without a message, the key's name becomes the message; e.g. InvalidCredentials gives
    // "InvalidCredentials".
    super( errorKey.name() );
    _errorKey = errorKey;
  }

  public SynchronizationException( String message, Throwable cause, ErrorKey errorKey )
  {
    super( message, cause );
    _errorKey = errorKey;
  }

  public ErrorKey getErrorKey()
  {
    return _errorKey;
  }
}
