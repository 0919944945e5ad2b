package blackboard.persist.impl.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The database codes of a Java enum, one per constant in declaration order. Without it a constant
 * is stored by its name.
 */
@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
public @interface EnumValueMapping
{
  /** The code of each constant, in declaration order. */
  String[] values();

  /** True if the codes are stored in an integer column. */
  boolean integer() default false;
}
