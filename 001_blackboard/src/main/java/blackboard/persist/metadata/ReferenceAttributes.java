package blackboard.persist.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The reference attributes of an entity class (the container of repeated {@link ReferenceAttribute}s).
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface ReferenceAttributes
{
  /**
   * getAnnotationsByType on ReferenceAttribute unwraps this container. Callers then see one or
   * many annotations alike.
   */
  ReferenceAttribute[] value();
}
