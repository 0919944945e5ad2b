package blackboard.data.message.persistence;

import blackboard.persist.PersistenceRuntimeException;

/**
 * A course message or conversation that the caller named does not exist; carries the key asked
 * for.
 */
public class KeyNotFoundRuntimeException extends PersistenceRuntimeException
{
  private static final long serialVersionUID = 1L;

  private final String _key;

  /**
   * The key is kept apart from the message text so callers can read which conversation or message
   * was asked for.
   */
  public KeyNotFoundRuntimeException( String key, String message, Throwable cause )
  {
    super( message, cause );
    _key = key;
  }

  /** The key that was not found. */
  public String getKey()
  {
    return _key;
  }
}
