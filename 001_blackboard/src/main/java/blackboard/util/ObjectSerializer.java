package blackboard.util;

import blackboard.persist.PersistenceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Turns serializable objects into strings (Java serialization, Base64) for storing in text
 * columns, and back.
 */
public final class ObjectSerializer
{
  private ObjectSerializer()
  {
  }

  /**
   * @return the object as a Base64 string; null for null
   * @throws PersistenceException when the object cannot be serialized
   */
  public static String serializeObject(Object object) throws PersistenceException
  {
    if (object == null)
    {
      return null;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The try block closes the stream before toByteArray, flushing its buffered data; reading the
    // bytes inside the block could give a truncated stream.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes))
    {
      out.writeObject(object);
    }
    catch (IOException e)
    {
      // An object that is not Serializable surfaces here as NotSerializableException, an
      // IOException.
      throw new PersistenceException("Unable to serialize " + object.getClass().getName(), e);
    }
    return Base64.getEncoder().encodeToString(bytes.toByteArray());
  }

  /**
   * @return the object read from a string made by {@link #serializeObject(Object)}; null for null
   *         or empty
   * @throws PersistenceException when the string cannot be read back
   */
  public static Object deSerializeObject(String value) throws PersistenceException
  {
    if (value == null || value.isEmpty())
    {
      return null;
    }
    // Text that is not Base64 makes the decoder throw IllegalArgumentException, caught below with
    // the stream errors.
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value))))
    {
      return in.readObject();
    }
    catch (IOException | ClassNotFoundException | IllegalArgumentException e)
    {
      throw new PersistenceException("Unable to deserialize object", e);
    }
  }
}
