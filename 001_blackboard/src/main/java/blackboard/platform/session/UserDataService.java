package blackboard.platform.session;

import blackboard.platform.api.PublicAPI;

/**
 * Keeps small pieces of data for the current user: for the session ({@link Scope#TEMPORARY}) or for
 * good ({@link Scope#PERMANENT}).
 */
@PublicAPI
public interface UserDataService
{
  /**
   * How long a value is kept.
   */
  enum Scope
  {
    /** For the user's session (for the current job when there is no session). */
    TEMPORARY,
    /** In the user's settings, across sessions. */
    PERMANENT
  }

  /**
   * @param key the name of the value
   * @param scope where the value is kept
   * @param defaultValue value returned when none is stored or it cannot be read
   * @return the stored value, or defaultValue
   */
  String getString(String key, Scope scope, String defaultValue);

  /**
   * Stores a value; failures are logged, not thrown.
   *
   * @param key the name of the value
   * @param value the value; null removes it
   * @param scope where the value is kept
   * @return true when the value was stored
   */
  boolean setStringIgnoreError(String key, String value, Scope scope);
}
