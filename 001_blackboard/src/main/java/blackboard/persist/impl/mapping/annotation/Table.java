package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose {@link Column} fields are mapped to the named table.
 */
@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
@Inherited
public @interface Table
{
  /** The table name. */
  String value() default "";

  /** The default alias of the table; "" for none. */
  String alias() default "";

  /** The sequence that generates the primary key; "" for the table's default sequence. */
  String primarySequence() default "";
}
