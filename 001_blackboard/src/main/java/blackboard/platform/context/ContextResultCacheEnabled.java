package blackboard.platform.context;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Marks a method of an interface made by {@link ContextResultCachingFactory} whose result is cached in
 * the current context, under a key made by the {@link #strategy()}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ContextResultCacheEnabled
{
  /** How the cache key is made. */
  KeyStrategy strategy() default KeyStrategy.METHOD_WITH_PARAMS;

  /** Text added to the key, to tell apart caches of the same method. */
  String hint() default "";

  /**
   * Ways to build the cache key of a call.
   */
  enum KeyStrategy
  {
    /** The method (with its declaring class) and the values of all arguments. */
    METHOD_WITH_PARAMS
    {
      @Override
      public String getKey(String hint, Method method, Object instance, Object[] args)
      {
        // The key holds the hint, the generic method signature and the deep-printed arguments, so
        // arrays compare by their contents. The instance is not part of the key, so calls on
        // different objects with equal arguments share a key. Null args and an empty array both
        // print as [].
        return ContextResultCacheEnabled.class.getName() + ":" + hint + ":" + method.toGenericString() + ":"
               + (args == null ? "[]" : Arrays.deepToString(args));
      }
    };

    /**
     * @param hint the annotation's hint
     * @param method the method called
     * @param instance the object the method is called on
     * @param args the arguments, or null
     * @return the key under which the call's result is cached
     */
    public abstract String getKey(String hint, Method method, Object instance, Object[] args);
  }
}
