package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The class of the object an Id field refers to; its DataType is given to the Id mapping. A class
 * named by {@link #name()} takes precedence, for classes that cannot be referred to directly.
 */
@Target( ElementType.FIELD )
@Retention( RetentionPolicy.RUNTIME )
public @interface RefersTo
{
  /**
   * Object.class, the default, means no class is given directly; name() then supplies it.
   */
  Class<?> value() default Object.class;

  /** Fully qualified name of the class; "" for none. */
  String name() default "";
}
