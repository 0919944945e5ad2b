package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * With false, the annotated column field is neither read from nor written to the database.
 */
@Target( ElementType.FIELD )
@Retention( RetentionPolicy.RUNTIME )
public @interface DatabaseUse
{
  /**
   * False leaves the field out of every statement, whereas InsertUse and UpdateUse each govern
   * only one kind.
   */
  boolean value();
}
