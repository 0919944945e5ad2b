package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the annotated column field takes part in inserts (Input when absent).
 */
@Target( ElementType.FIELD )
@Retention( RetentionPolicy.RUNTIME )
public @interface InsertUse
{
  /**
   * Output marks a value the database produces, such as a generated key.
   */
  Use value();
}
