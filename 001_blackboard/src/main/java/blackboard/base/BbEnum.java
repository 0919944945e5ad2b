package blackboard.base;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class of the platform's type-safe enumerations (written before Java had enums). Each
 * subclass declares its values as public static final constants built with a field name, e.g.
 * <code>new Enrollment("SELF_ENROLLMENT")</code>, and may name one of them as default with
 * {@link #defineDefault(BbEnum)}.
 * <p>
 * Values created while a class is being set up are registered under their class and every
 * superclass up to (not including) BbEnum, so anonymous subclasses of an abstract enum class are
 * listed with it. The list of a class is closed at its first lookup (getValues, fromFieldName,
 * fromExternalString); instances created later (for example custom course roles) are usable but
 * not registered.
 * <p>
 * The external string of a value is its field name; {@link #fromExternalString(String, Class)}
 * also accepts it qualified as "Prefix:FIELD_NAME".
 */
@JsonDeserialize(using = BbEnum.DeserializerFactory.class)
public abstract class BbEnum implements Comparable, Serializable
{
  private static final long serialVersionUID = 1L;

  /** Registered values of each enum class, in creation order. */
  private static final Map<Class<?>, List<BbEnum>> VALUES = new ConcurrentHashMap<>();

  /** Default value of each enum class. */
  private static final Map<Class<?>, BbEnum> DEFAULTS = new ConcurrentHashMap<>();

  /** Classes whose value list is closed. */
  private static final Map<Class<?>, Boolean> SEALED = new ConcurrentHashMap<>();

  private final String _fieldName;

  /**
   * @param enumFieldName the name of the value, which is also its external string
   */
  protected BbEnum(String enumFieldName)
  {
    // Field names are matched with equals on registered values, so every value must have a
    // non-null name.
    if (enumFieldName == null)
    {
      throw new IllegalArgumentException("BbEnum field name cannot be null");
    }
    _fieldName = enumFieldName;
    // Registration runs before the subclass constructor body, so subclass fields are not yet set;
    // register reads only _fieldName, which is.
    register(this);
  }

  private static void register(BbEnum value)
  {
    // Walks up to, not including, BbEnum: a value of an anonymous subclass of an abstract enum
    // class is listed under the anonymous class and under the abstract class.
    for (Class<?> c = value.getClass(); c != null && c != BbEnum.class; c = c.getSuperclass())
    {
      // Classes already sealed are skipped, so values created after the first lookup stay usable
      // but are never found by name.
      if (SEALED.containsKey(c))
      {
        continue;
      }
      // computeIfAbsent gives one list per class; the list is a plain ArrayList, so every read and
      // write of it synchronizes on it.
      List<BbEnum> list = VALUES.computeIfAbsent(c, k -> new ArrayList<>());
      synchronized (list)
      {
        // With a duplicate field name the first value created stays registered, so lookups and
        // readResolve return that one.
        boolean known = false;
        for (BbEnum existing : list)
        {
          if (existing._fieldName.equals(value._fieldName))
          {
            known = true;
            break;
          }
        }
        if (!known)
        {
          list.add(value);
        }
      }
    }
  }

  /**
   * Names a value as the default of its class.
   *
   * @return the value itself, so it can be assigned to a DEFAULT constant
   */
  protected static BbEnum defineDefault(BbEnum value)
  {
    for (Class<?> c = value.getClass(); c != null && c != BbEnum.class; c = c.getSuperclass())
    {
      // putIfAbsent: the first default defined for a class wins, and a value also becomes the
      // default of each superclass that has none yet.
      DEFAULTS.putIfAbsent(c, value);
    }
    return value;
  }

  /**
   * Declares a second constant for an existing value.
   *
   * @return the value itself, so it can be assigned to the alias constant
   */
  protected static BbEnum defineAlias(BbEnum value)
  {
    // No new instance is created, so nothing is registered and the alias constant is the same
    // object (== holds).
    return value;
  }

  /**
   * @return the default value of the class, or null when none is defined
   */
  public static BbEnum getDefault(Class<?> enumClass)
  {
    // Loads the class's constants first, so a DEFAULT defined in its static set-up is present.
    initialize(enumClass);
    return DEFAULTS.get(enumClass);
  }

  /**
   * @return all registered values of the class, in declaration order, as an array of that class
   */
  public static BbEnum[] getValues(Class<?> enumClass)
  {
    List<BbEnum> list = initialize(enumClass);
    synchronized (list)
    {
      // Builds an array of the subclass type so callers can cast the result, e.g. to Type[];
      // copying under the lock gives a snapshot.
      BbEnum[] result = (BbEnum[]) Array.newInstance(enumClass, list.size());
      return list.toArray(result);
    }
  }

  /**
   * @return the value of the class with exactly this field name
   * @throws IllegalArgumentException when the class has no such value
   */
  public static BbEnum fromFieldName(String fieldName, Class<?> enumClass) throws IllegalArgumentException
  {
    return fromFieldName(fieldName, enumClass, false);
  }

  /**
   * @param returnDefault when true, an unknown name gives the class's default value (if any)
   *          instead of an exception
   * @return the value of the class with exactly this field name
   * @throws IllegalArgumentException when the class has no such value (and no default is used)
   */
  public static BbEnum fromFieldName(String fieldName, Class<?> enumClass, boolean returnDefault)
      throws IllegalArgumentException
  {
    List<BbEnum> list = initialize(enumClass);
    synchronized (list)
    {
      for (BbEnum value : list)
      {
        if (value._fieldName.equals(fieldName))
        {
          return value;
        }
      }
    }
    // The default is looked up for this exact class; without one, returnDefault still throws. A
    // null name never matches.
    if (returnDefault && DEFAULTS.containsKey(enumClass))
    {
      return DEFAULTS.get(enumClass);
    }
    throw new IllegalArgumentException("No " + enumClass.getName() + " value named " + fieldName);
  }

  /**
   * Parses an external string (see {@link #toExternalString()}). The field name is matched
   * exactly first, then ignoring case.
   *
   * @throws IllegalArgumentException when the string names no value of the class
   */
  public static BbEnum fromExternalString(String externalString, Class<?> enumClass)
      throws IllegalArgumentException
  {
    if (externalString == null)
    {
      throw new IllegalArgumentException("Null external string for " + enumClass.getName());
    }
    // Surrounding whitespace is ignored.
    String name = externalString.trim();
    List<BbEnum> list = initialize(enumClass);
    synchronized (list)
    {
      for (BbEnum value : list)
      {
        if (value._fieldName.equals(name))
        {
          return value;
        }
      }
      // The case-insensitive pass runs only after the exact pass, so when two names differ only in
      // case the exact one wins.
      for (BbEnum value : list)
      {
        if (value._fieldName.equalsIgnoreCase(name))
        {
          return value;
        }
      }
    }
    // For "A:B:SELF_ENROLLMENT" the recursion tries "SELF_ENROLLMENT"; that part has no colon, so
    // it recurses at most once, and "X:" ends with an exception.
    int colon = name.lastIndexOf(':');
    if (colon >= 0)
    {
      // Qualified form "Prefix:FIELD_NAME": the part after the last colon names the value.
      return fromExternalString(name.substring(colon + 1), enumClass);
    }
    throw new IllegalArgumentException("No " + enumClass.getName() + " value for " + externalString);
  }

  /**
   * Runs the static set-up of the class (which creates its constants) and closes its value list.
   */
  private static List<BbEnum> initialize(Class<?> enumClass)
  {
    if (!SEALED.containsKey(enumClass))
    {
      try
      {
        // Loading with initialize=true runs the class's static set-up, creating its constants
        // before the list is sealed. Lookups must not run from that set-up itself, where forName
        // returns at once and later constants would miss the list.
        Class.forName(enumClass.getName(), true, enumClass.getClassLoader());
      }
      catch (ClassNotFoundException e)
      {
        throw new IllegalArgumentException("Cannot load enum class " + enumClass.getName(), e);
      }
      SEALED.put(enumClass, Boolean.TRUE);
    }
    // A class with no values gets an empty list, so getValues returns an empty array and name
    // lookups throw.
    return VALUES.computeIfAbsent(enumClass, k -> new ArrayList<>());
  }

  /**
   * @return the field name of this value
   */
  public String toFieldName()
  {
    return _fieldName;
  }

  /**
   * @return the field name of this value
   */
  public String getFieldName()
  {
    return _fieldName;
  }

  /**
   * @return the string form that {@link #fromExternalString(String, Class)} parses back: the field
   *         name
   */
  @JsonValue
  public String toExternalString()
  {
    return _fieldName;
  }

  @Override
  public String toString()
  {
    return _fieldName;
  }

  /**
   * Orders values by field name.
   */
  @Override
  public int compareTo(Object obj)
  {
    // A null argument counts as smaller, so nulls sort first; values of different enum classes
    // compare by field name alone.
    if (obj == null)
    {
      return 1;
    }
    return _fieldName.compareTo(((BbEnum) obj)._fieldName);
  }

  /**
   * Deserialized values are replaced by the registered constant with the same field name, so
   * identity comparisons keep working.
   */
  protected Object readResolve() throws ObjectStreamException
  {
    // Deserialization does not run the BbEnum constructor, so the copy is never registered; VALUES
    // is read directly, which neither loads nor seals the class, and with no registered list the
    // copy itself is kept.
    List<BbEnum> list = VALUES.get(getClass());
    if (list != null)
    {
      synchronized (list)
      {
        for (BbEnum value : list)
        {
          if (value._fieldName.equals(_fieldName))
          {
            return value;
          }
        }
      }
    }
    return this;
  }

  /**
   * JSON deserializer for one enum class: reads the external string.
   */
  public static class Deserializer extends JsonDeserializer<BbEnum>
  {
    private final Class<?> _enumClass;

    public Deserializer(Class<?> enumClass)
    {
      _enumClass = enumClass;
    }

    @Override
    public BbEnum deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
    {
      try
      {
        return fromExternalString(jp.getText(), _enumClass);
      }
      catch (IllegalArgumentException e)
      {
        // An unknown name becomes a mapping error that points at the parser's position.
        throw JsonMappingException.from(jp, e.getMessage(), e);
      }
    }
  }

  /**
   * JSON deserializer that finds the enum class from the property being read and hands over to a
   * {@link Deserializer} for it.
   */
  public static class DeserializerFactory extends JsonDeserializer<BbEnum> implements ContextualDeserializer
  {
    @Override
    public JsonDeserializer<BbEnum> createContextual(DeserializationContext ctxt, BeanProperty property)
        throws JsonMappingException
    {
      // There is no property for a root-level value, so the contextual type is used instead.
      JavaType type = property != null ? property.getType() : ctxt.getContextualType();
      // Unwraps containers so that properties such as List<Type> or Type[] resolve to the element
      // class Type.
      while (type != null && type.getContentType() != null)
      {
        type = type.getContentType();
      }
      if (type == null)
      {
        throw JsonMappingException.from(ctxt, "Cannot determine the BbEnum class to deserialize");
      }
      return new Deserializer(type.getRawClass());
    }

    @Override
    public BbEnum deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
    {
      // Reached only when Jackson did not contextualize this deserializer.
      JavaType type = ctxt.getContextualType();
      if (type == null)
      {
        throw JsonMappingException.from(jp, "Cannot determine the BbEnum class to deserialize");
      }
      return new Deserializer(type.getRawClass()).deserialize(jp, ctxt);
    }
  }
}
