package blackboard.util;

import blackboard.platform.validation.constraints.Length;

import java.lang.reflect.Method;

/**
 * Reads constraint annotations of data classes.
 */
public final class AnnotationUtil
{
  private AnnotationUtil()
  {
  }

  /**
   * @param clazz the data class
   * @param getterName name of a public no-argument getter, e.g. "getTitle"
   * @return the max of the getter's {@link Length} annotation, or -1 when it has none
   * @throws IllegalArgumentException when the class has no such getter
   */
  public static int getMaxLength(Class<?> clazz, String getterName)
  {
    try
    {
      // getMethod finds only public methods (inherited ones included) taking no arguments. A
      // non-public getter ends in the IllegalArgumentException below.
      Method method = clazz.getMethod(getterName);
      Length length = method.getAnnotation(Length.class);
      // -1 means no Length constraint, so callers must not use it as a length.
      return length == null ? -1 : length.max();
    }
    catch (NoSuchMethodException e)
    {
      throw new IllegalArgumentException("No getter " + getterName + " in " + clazz.getName(), e);
    }
  }
}
