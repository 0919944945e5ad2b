package blackboard.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A {@link ListFilter} that reads one property of each element through a no-argument getter
 * (named like "getIsAvailable") and compares it with a target value.
 */
public class GenericFieldFilter extends ListFilter
{
  private final Method _getter;
  private final Object _target;
  private final Comparison _comparison;

  /**
   * @param getterName name of the public no-argument getter
   * @param elementClass class of the list elements
   * @param target value to compare with (boxed for primitives)
   * @param comparison how to compare; LESS_THAN and GREATER_THAN need Comparable values
   * @throws IllegalArgumentException when the class has no such getter
   */
  public GenericFieldFilter(String getterName, Class<?> elementClass, Object target, Comparison comparison)
  {
    try
    {
      // getMethod finds public methods only, including inherited ones.
      _getter = elementClass.getMethod(getterName);
    }
    catch (NoSuchMethodException e)
    {
      throw new IllegalArgumentException("No getter " + getterName + " in " + elementClass.getName(), e);
    }
    _target = target;
    _comparison = comparison;
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected boolean passesFilter(Object listElement)
  {
    Object value;
    try
    {
      // Reflection throws an unchecked IllegalArgumentException for elements not of the getter's
      // class and NullPointerException for a null element; neither is wrapped.
      value = _getter.invoke(listElement);
    }
    catch (IllegalAccessException | InvocationTargetException e)
    {
      throw new IllegalStateException("Cannot read " + _getter.getName() + " of " + listElement, e);
    }
    switch (_comparison)
    {
      case EQUALS:
        // Values compare after boxing, so an int getter returning 3 does not equal a target of 3L.
        return value == null ? _target == null : value.equals(_target);
      case NOT_EQUALS:
        // Exact negation of EQUALS, including for nulls.
        return value == null ? _target != null : !value.equals(_target);
      case LESS_THAN:
        // A null on either side fails both ordering comparisons.
        return value != null && _target != null && ((Comparable) value).compareTo(_target) < 0;
      case GREATER_THAN:
        return value != null && _target != null && ((Comparable) value).compareTo(_target) > 0;
      default:
        throw new IllegalStateException("Unknown comparison " + _comparison);
    }
  }
}
