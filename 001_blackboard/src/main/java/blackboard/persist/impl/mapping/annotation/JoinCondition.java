package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Extra SQL conditions on the joined table of a {@link JoinColumn} field, such as
 * "row_status = 0".
 */
@Target( ElementType.FIELD )
@Retention( RetentionPolicy.RUNTIME )
public @interface JoinCondition
{
  /**
   * Each element is one condition, written in SQL over the joined table's columns.
   */
  String[] value();
}
