package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field holding the objects of another table joined on this field's {@link Column}
 * columns. The field is a List (many objects), a Supplier (one object) or the object itself.
 */
@Target( ElementType.FIELD )
@Retention( RetentionPolicy.RUNTIME )
public @interface JoinColumn
{
  /** The columns of the joined table that match the field's columns. */
  String[] value() default { "pk1" };

  /** A class with a static field MAP holding the joined table's DbObjectMap; Void for the
   *  annotation map of the field's element class. */
  Class<?> mapClass() default Void.class;
}
