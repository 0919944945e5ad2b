package blackboard.platform.session;

import blackboard.platform.api.PublicAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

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

  /**
   * A stored object as read: each {@link #getImmutableObject()} hands out a fresh copy, so changes
   * to it leave the stored value alone until it is stored again with setObjectIgnoreError.
   */
  final class StoredObject<T>
  {
    private final String _serialized;
    private final T _defaultValue;

    StoredObject(String serialized, T defaultValue)
    {
      _serialized = serialized;
      _defaultValue = defaultValue;
    }

    /**
     * @return a copy of the stored object, or the default value when none is stored or it cannot be
     *         read
     */
    @SuppressWarnings("unchecked")
    public T getImmutableObject()
    {
      // With nothing stored, the default is returned without reading anything.
      if (_serialized == null)
      {
        return _defaultValue;
      }
      // Every call decodes and deserializes anew, so each caller gets its own copy, and changes to
      // it are never written back.
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(_serialized))))
      {
        // The unchecked cast cannot test T. An object of another class is returned as is and fails
        // only where the caller uses it as T.
        return (T) in.readObject();
      }
      catch (IOException | ClassNotFoundException | IllegalArgumentException | ClassCastException e)
      {
        // Undecodable Base64 (IllegalArgumentException), a broken stream, or a class no longer on
        // the classpath all give the default, silently.
        return _defaultValue;
      }
    }
  }

  /**
   * Reads a serializable object stored with {@link #setObjectIgnoreError}.
   *
   * @param defaultValue value handed out when none is stored or it cannot be read
   */
  default <T> StoredObject<T> getObject(String key, Scope scope, T defaultValue)
  {
    // The string is read once, here. The StoredObject keeps that snapshot, so later stores do not
    // change what it hands out.
    return new StoredObject<T>(getString(key, scope, null), defaultValue);
  }

  /**
   * Stores a serializable object (kept in its serialized form); failures are logged, not thrown.
   *
   * @param value the object; null removes it
   * @param skipIfUnchanged true to leave the store alone when it already holds an equal form
   * @return true when the value is stored
   */
  default boolean setObjectIgnoreError(String key, Serializable value, Scope scope, boolean skipIfUnchanged)
  {
    // Stays null for a null value, which setStringIgnoreError treats as removal.
    String serialized = null;
    if (value != null)
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes))
      {
        out.writeObject(value);
      }
      catch (IOException e)
      {
        blackboard.platform.log.LogServiceFactory.getInstance().logWarning("Unable to store user data " + key, e);
        return false;
      }
      // Base64 turns the bytes into a string that the string store can hold.
      serialized = Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
    // Compares serialized forms, not equals() of the objects: an equal object that serializes
    // differently is written again. A null value with nothing stored also skips the write and
    // returns true.
    if (skipIfUnchanged && java.util.Objects.equals(serialized, getString(key, scope, null)))
    {
      return true;
    }
    return setStringIgnoreError(key, serialized, scope);
  }
}
