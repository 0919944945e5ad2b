package blackboard.base;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders objects by the value of one property, read through a public no-argument getter. Strings
 * compare ignoring case; other Comparable values by their natural order; anything else by its
 * string form. Nulls come first in ascending order.
 */
public class GenericFieldComparator<T> implements Comparator<T>, Serializable
{
  private static final long serialVersionUID = 1L;

  private final boolean _ascending;
  private final String _getterName;
  private final Class<?> _class;
  /**
   * Method is not Serializable, so it is transient and looked up again in read after
   * deserialization.
   */
  private transient Method _getter;

  /**
   * Ascending order.
   */
  public GenericFieldComparator(String getterName, Class<?> elementClass)
  {
    this(true, getterName, elementClass);
  }

  /**
   * @param ascending false to reverse the order
   * @param getterName name of the public no-argument getter, e.g. "getTitle"
   * @param elementClass class of the compared objects
   * @throws IllegalArgumentException when the class has no such getter
   */
  public GenericFieldComparator(boolean ascending, String getterName, Class<?> elementClass)
  {
    _ascending = ascending;
    _getterName = getterName;
    _class = elementClass;
    // Looked up now so a wrong getter name fails at construction, not at the first comparison.
    _getter = findGetter();
  }

  private Method findGetter()
  {
    try
    {
      return _class.getMethod(_getterName);
    }
    catch (NoSuchMethodException e)
    {
      throw new IllegalArgumentException("No getter " + _getterName + " in " + _class.getName(), e);
    }
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public int compare(T o1, T o2)
  {
    Object v1 = read(o1);
    Object v2 = read(o2);
    int result;
    if (v1 == null || v2 == null)
    {
      // Null objects and null values sort first and equal each other; reversal puts them last in
      // descending order.
      result = v1 == v2 ? 0 : (v1 == null ? -1 : 1);
    }
    else if (v1 instanceof String && v2 instanceof String)
    {
      // "apple" sorts before "Banana".
      result = ((String) v1).compareToIgnoreCase((String) v2);
    }
    else if (v1 instanceof Comparable)
    {
      // v1's compareTo decides, so v2 must be of a type it accepts.
      result = ((Comparable) v1).compareTo(v2);
    }
    else
    {
      // Unlike Strings, string forms compare case-sensitively.
      result = v1.toString().compareTo(v2.toString());
    }
    return _ascending ? result : -result;
  }

  private Object read(T obj)
  {
    if (obj == null)
    {
      return null;
    }
    if (_getter == null)
    {
      // Rebuilds the transient getter after deserialization.
      _getter = findGetter();
    }
    try
    {
      return _getter.invoke(obj);
    }
    catch (IllegalAccessException | InvocationTargetException e)
    {
      // Checked reflection failures, including exceptions the getter throws, become unchecked.
      throw new IllegalStateException("Cannot read " + _getterName + " of " + obj, e);
    }
  }
}
